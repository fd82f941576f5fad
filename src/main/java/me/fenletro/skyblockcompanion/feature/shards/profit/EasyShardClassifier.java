/*
 * Null-safe helpers that read a shard's base farming rate from its metadata. A null shard has no
 * rate and a rate of zero.
 */
package me.fenletro.skyblockcompanion.feature.shards.profit;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionShardMetadata;

public final class EasyShardClassifier {

    private EasyShardClassifier() {
    }

    public static double farmingRatePerHour(FusionShardMetadata shard) {
        // Negative rates clamp to zero.
        return shard == null ? 0.0D : Math.max(0.0D, shard.baseFarmingRatePerHour());
    }

    public static boolean hasFarmingRate(FusionShardMetadata shard) {
        return shard != null && shard.hasBaseFarmingRate();
    }
}
