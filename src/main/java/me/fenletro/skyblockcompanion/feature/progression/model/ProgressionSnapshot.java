/*
 * Holds one captured progression state and flattens it into nested string-keyed maps for display.
 * The compact constructor replaces null inputs with defaults and copies the maps and the list, so
 * later edits to the caller's collections do not reach the snapshot. The LinkedHashMap copies keep
 * the caller's iteration order, and the attribute display maps reproduce that order. When display
 * data is built, attribute entries are joined to shard entries by the same key. Staleness is
 * judged against the capture time each time the display map is built.
 */
package me.fenletro.skyblockcompanion.feature.progression.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable view used by HUD code. */
public record ProgressionSnapshot(
        String profile,
        boolean onSkyBlock,
        boolean skyblockerAvailable,
        boolean skyHanniAvailable,
        Instant capturedAt,
        Map<String, AttributeProgress> attributes,
        Map<String, ShardProgress> shards,
        List<String> warnings,
        long contentFingerprint
) {
    public ProgressionSnapshot {
        profile = Objects.requireNonNullElse(profile, "");
        capturedAt = Objects.requireNonNullElse(capturedAt, Instant.EPOCH);
        // Copy first, then wrap: a wrapper alone would still show later edits to the caller's map,
        // and the LinkedHashMap copy keeps insertion order.
        attributes = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNullElse(attributes, Map.of())));
        shards = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNullElse(shards, Map.of())));
        warnings = List.copyOf(Objects.requireNonNullElse(warnings, List.of()));
    }

    /**
     * Placeholder used before any capture: the epoch timestamp makes isStale report true, the
     * empty attribute map makes available report false, and the fingerprint is 0.
     */
    public static ProgressionSnapshot empty(boolean skyblockerAvailable, boolean skyHanniAvailable) {
        return new ProgressionSnapshot("", false, skyblockerAvailable, skyHanniAvailable, Instant.EPOCH,
                Map.of(), Map.of(), List.of("Progression data has not been captured yet."), 0L);
    }

    public boolean available() {
        return !attributes.isEmpty();
    }

    /**
     * The epoch is the never-captured sentinel, so it counts as stale whatever maximumAge is. A
     * null now falls back to the current clock. A capture time in the future gives a negative age
     * and also counts as stale. For example, a snapshot 600 seconds old with a 300 second limit is
     * stale.
     */
    public boolean isStale(Instant now, Duration maximumAge) {
        if (capturedAt.equals(Instant.EPOCH)) return true;
        Duration age = Duration.between(capturedAt, Objects.requireNonNullElseGet(now, Instant::now));
        return age.isNegative() || age.compareTo(maximumAge) > 0;
    }

    public Map<String, Object> toHudData(Duration maximumAge) {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        root.put("available", available());
        root.put("onSkyBlock", onSkyBlock);
        // Uses the wall clock at call time, so the same snapshot can become stale between two
        // calls.
        root.put("stale", isStale(Instant.now(), maximumAge));
        root.put("profile", profile);
        root.put("capturedAtMillis", capturedAt.toEpochMilli());
        root.put("attributeCount", attributes.size());
        // Counts every shard entry flagged protectedFromPlanning, not only the entries that back
        // an attribute.
        root.put("protectedCount", shards.values().stream().filter(ShardProgress::protectedFromPlanning).count());
        root.put("warnings", warnings);

        LinkedHashMap<String, Object> attributeValues = new LinkedHashMap<>();
        attributes.forEach((key, progress) -> {
            // Ownership is looked up by the attribute key; an attribute with no matching shard
            // entry reports zero owned and not protected.
            ShardProgress owned = shards.get(key);
            LinkedHashMap<String, Object> value = new LinkedHashMap<>();
            value.put("name", progress.shard().abilityName());
            value.put("shardName", progress.shard().shardName());
            value.put("level", progress.level());
            value.put("nextLevel", progress.nextLevel());
            value.put("syphoned", progress.syphoned());
            value.put("remainingToNext", progress.remainingToNext());
            value.put("remainingToMax", progress.remainingToMax());
            value.put("active", progress.active());
            value.put("maxed", progress.maxed());
            value.put("manual", progress.manual());
            value.put("source", progress.source().name());
            value.put("sourceName", progress.source().displayName());
            value.put("owned", owned == null ? 0 : owned.totalAmount());
            value.put("inventoryOwned", owned == null ? 0 : owned.inventoryAmount());
            value.put("huntingBoxOwned", owned == null ? 0 : owned.huntingBoxAmount());
            value.put("protected", owned != null && owned.protectedFromPlanning());
            attributeValues.put(key, Collections.unmodifiableMap(value));
        });
        root.put("attributes", Collections.unmodifiableMap(attributeValues));

        LinkedHashMap<String, Object> shardValues = new LinkedHashMap<>();
        // Map.ofEntries builds an immutable map whose iteration order is unspecified, unlike the
        // insertion-ordered LinkedHashMap used for attribute entries.
        shards.forEach((key, progress) -> shardValues.put(key, Map.ofEntries(
                Map.entry("name", progress.shard().shardName()),
                Map.entry("abilityName", progress.shard().abilityName()),
                Map.entry("owned", progress.totalAmount()),
                Map.entry("inventory", progress.inventoryAmount()),
                Map.entry("huntingBox", progress.huntingBoxAmount()),
                Map.entry("protected", progress.protectedFromPlanning()),
                Map.entry("source", progress.source().name()),
                Map.entry("sourceName", progress.source().displayName()))));
        root.put("shards", Collections.unmodifiableMap(shardValues));
        return Collections.unmodifiableMap(root);
    }
}
