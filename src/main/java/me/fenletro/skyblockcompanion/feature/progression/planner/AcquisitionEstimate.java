/*
 * Pairs a positive shard-per-hour rate with a label and converts shard counts into seconds.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import java.util.Objects;

/** Estimated acquisition rate for one shard source. */
public record AcquisitionEstimate(double shardsPerHour, String source) {
    public AcquisitionEstimate {
        if (!Double.isFinite(shardsPerHour) || shardsPerHour <= 0.0)
            throw new IllegalArgumentException("shardsPerHour must be finite and positive");
        source = Objects.requireNonNullElse(source, "Manual estimate");
    }

    /**
     * Zero or negative amounts take no time; otherwise seconds = amount × 3600 / rate, so 30
     * shards at 60 per hour gives 1800.
     */
    public double secondsFor(int amount) {
        if (amount <= 0) return 0.0;
        return amount * 3600.0 / shardsPerHour;
    }
}
