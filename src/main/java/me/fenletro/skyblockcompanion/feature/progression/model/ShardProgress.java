/*
 * Records how many copies of one shard sit in the inventory and in the hunting box, plus a
 * protectedFromPlanning flag, a source and a capture time. Counts are clamped to zero or more, and
 * a null source or time defaults to NONE or the epoch.
 */
package me.fenletro.skyblockcompanion.feature.progression.model;

import java.time.Instant;
import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;

public record ShardProgress(
        String key,
        ShardDefinition shard,
        int inventoryAmount,
        int huntingBoxAmount,
        boolean protectedFromPlanning,
        ProgressionDataSource source,
        Instant capturedAt
) {
    public ShardProgress {
        key = Objects.requireNonNullElse(key, "attribute");
        shard = Objects.requireNonNull(shard, "shard");
        inventoryAmount = Math.max(0, inventoryAmount);
        huntingBoxAmount = Math.max(0, huntingBoxAmount);
        source = Objects.requireNonNullElse(source, ProgressionDataSource.NONE);
        capturedAt = Objects.requireNonNullElse(capturedAt, Instant.EPOCH);
    }

    /**
     * Adds in long so two large counts cannot wrap negative, then caps at Integer.MAX_VALUE; for
     * example, 2,000,000,000 + 500,000,000 returns 2,147,483,647.
     */
    public int totalAmount() {
        long total = (long) inventoryAmount + huntingBoxAmount;
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }
}
