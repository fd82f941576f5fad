/*
 * Reads the skin texture identifier from an item's profile component. getTextureHash finds the
 * "textures" property, Base64-decodes its value to JSON text, and returns the text between the
 * texture URL marker and the next quote. getDebugData prints the item, the profile name and id,
 * and every property on one line.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

final class SoulTextureReader {
    private SoulTextureReader() {
    }

    static String getTextureHash(ItemStack stack) {
        ResolvableProfile profile = stack.get(DataComponents.PROFILE);
        if (profile == null) {
            return null;
        }

        // A one-element array lets the lambda store its result; if several textures properties
        // exist, the last one visited wins.
        String[] result = new String[1];
        profile.partialProfile().properties().forEach((key, property) -> {
            if ("textures".equals(key)) {
                result[0] = extractTextureHashFromBase64(property.value());
            }
        });
        // The result is null when there is no profile, no textures property, or the value cannot
        // be parsed.
        return result[0];
    }

    static String getDebugData(ItemStack stack) {
        StringBuilder out = new StringBuilder()
                .append("item=").append(stack.getItem());

        ResolvableProfile profile = stack.get(DataComponents.PROFILE);
        if (profile == null) {
            return out.append(" | no profile").toString();
        }

        out.append(" | profileName=").append(profile.name().orElse("<none>"));
        out.append(" | profileId=")
                .append(Optional.ofNullable(profile.partialProfile().id()).map(UUID::toString).orElse("<none>"));
        out.append(" | properties=");
        profile.partialProfile().properties().forEach((key, property) ->
                out.append("[").append(key).append("=").append(property.value()).append("]"));
        return out.toString();
    }

    private static String extractTextureHashFromBase64(String base64) {
        try {
            String json = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
            String marker = "textures.minecraft.net/texture/";
            int markerIndex = json.indexOf(marker);
            if (markerIndex == -1) {
                return null;
            }

            int start = markerIndex + marker.length();
            // When no closing quote follows the marker, the rest of the text is taken.
            int end = json.indexOf('"', start);
            if (end == -1) {
                end = json.length();
            }
            return json.substring(start, end);
        } catch (Exception ignored) {
            return null;
        }
    }
}
