/*
 * Describes one planned gathering of a shard: how many to obtain, at what hourly rate, and the
 * estimated seconds, with a source label.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import java.util.Objects;

public record PlannerAcquisition(
        String shardKey,
        String shardName,
        int amount,
        double shardsPerHour,
        double estimatedSeconds,
        String source
) {
    public PlannerAcquisition {
        shardKey = Objects.requireNonNullElse(shardKey, "");
        shardName = Objects.requireNonNullElse(shardName, "Unknown shard");
        amount = Math.max(0, amount);
        // Negative or non-finite values become 0.0 rather than throwing, unlike
        // AcquisitionEstimate, so a zero rate can appear here.
        if (!Double.isFinite(shardsPerHour) || shardsPerHour < 0.0) shardsPerHour = 0.0;
        if (!Double.isFinite(estimatedSeconds) || estimatedSeconds < 0.0) estimatedSeconds = 0.0;
        source = Objects.requireNonNullElse(source, "Manual estimate");
    }
}
