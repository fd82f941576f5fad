/*
 * Collects HUD layout elements from named provider suppliers into one deduplicated, read-only
 * list. Providers are kept in registration order, and registering an existing id replaces its
 * supplier without moving it. Both methods synchronize on the class, so a registration can't
 * interleave with a collection.
 */
package me.fenletro.skyblockcompanion.feature.hudlayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;

public final class HudLayoutRegistry {
    private static final Map<String, Supplier<List<HudLayoutElement>>> PROVIDERS = new LinkedHashMap<>();

    private HudLayoutRegistry() {
    }

    public static synchronized void register(String providerId, Supplier<List<HudLayoutElement>> provider) {
        PROVIDERS.put(providerId, provider);
    }

    public static synchronized List<HudLayoutElement> elements() {
        ArrayList<HudLayoutElement> result = new ArrayList<>();
        // Keyed by element id: a later element with the same id, from the same or a later
        // provider, replaces the earlier value but keeps the first one's position.
        LinkedHashMap<String, HudLayoutElement> unique = new LinkedHashMap<>();
        for (Map.Entry<String, Supplier<List<HudLayoutElement>>> entry : PROVIDERS.entrySet()) {
            // A provider that throws is logged and skipped, but any elements it yielded before
            // throwing stay in the result.
            try {
                List<HudLayoutElement> supplied = entry.getValue().get();
                // A null list from a provider counts as no elements.
                if (supplied == null) {
                    continue;
                }
                for (HudLayoutElement element : supplied) {
                    // Null entries are skipped because the element's id is needed as the key.
                    if (element != null) {
                        unique.put(element.id(), element);
                    }
                }
            } catch (RuntimeException error) {
                SkyBlockCompanionClient.LOGGER.warn("Failed to collect HUD layout elements from provider {}", entry.getKey(), error);
            }
        }
        result.addAll(unique.values());
        return List.copyOf(result);
    }
}
