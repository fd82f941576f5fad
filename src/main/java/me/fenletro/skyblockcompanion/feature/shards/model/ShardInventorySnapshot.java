/*
 * Captures a view of owned shards keyed by string, with two capture times, the hunting box source
 * and whether two integrations were available. Totals, sell value and a content fingerprint are
 * derived from the shard map. empty() gives the starting state: no shards, epoch times and no box
 * data.
 */
package me.fenletro.skyblockcompanion.feature.shards.model;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record ShardInventorySnapshot(
        Map<String, OwnedShard> shards,
        Instant capturedAt,
        Instant huntingBoxCapturedAt,
        HuntingBoxDataSource huntingBoxDataSource,
        boolean skyblockerAvailable,
        boolean skyHanniAvailable
) {
    public ShardInventorySnapshot {
        // The map is copied into a LinkedHashMap before being wrapped, so later changes to the
        // caller's map do not reach the snapshot, and the iteration order that contentFingerprint
        // depends on is kept.
        shards = Collections.unmodifiableMap(new LinkedHashMap<>(shards));
        // A null source is stored as NONE, so hasHuntingBoxData reports false instead of throwing.
        huntingBoxDataSource = huntingBoxDataSource == null ? HuntingBoxDataSource.NONE : huntingBoxDataSource;
    }

    public static ShardInventorySnapshot empty(boolean skyblockerAvailable, boolean skyHanniAvailable) {
        return new ShardInventorySnapshot(
                Map.of(),
                Instant.EPOCH,
                Instant.EPOCH,
                HuntingBoxDataSource.NONE,
                skyblockerAvailable,
                skyHanniAvailable
        );
    }

    public int totalShardCount() {
        return shards.values().stream().mapToInt(OwnedShard::totalAmount).sum();
    }

    /**
     * Shards without a price add 0, so the sum covers only priced shards.
     */
    public double directSellValue() {
        return shards.values().stream()
                .mapToDouble(OwnedShard::directSellValue)
                .sum();
    }

    /**
     * Hash over each shard's key, inventory and box amounts and price, in map order. Capture
     * times and the box source are left out, so a rescan with the same contents keeps it.
     */
    public long contentFingerprint() {
        // Each field is folded in with the multiply-by-31 step from a fixed seed; long overflow
        // simply wraps. An absent price folds in 7 instead of the price's bits. Because map order
        // matters, the same shards in a different order give a different value.
        long hash = 1125899906842597L;
        for (OwnedShard shard : shards.values()) {
            hash = 31 * hash + shard.definition().key().hashCode();
            hash = 31 * hash + shard.inventoryAmount();
            hash = 31 * hash + shard.huntingBoxAmount();
            hash = 31 * hash + (shard.unitPrice().isPresent()
                    ? Double.doubleToLongBits(shard.unitPrice().getAsDouble())
                    : 7L);
        }
        return hash;
    }

    /**
     * Any source other than NONE counts, including cached and profile data.
     */
    public boolean hasHuntingBoxData() {
        return huntingBoxDataSource != HuntingBoxDataSource.NONE;
    }
}
