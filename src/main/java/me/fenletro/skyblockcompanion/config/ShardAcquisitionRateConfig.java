/*
 * Holds a fixed shard rate per hour that can be switched on or off. The constructor that takes a
 * rate, and sanitize(), force the rate to a finite value within 0–1,000,000.
 */
package me.fenletro.skyblockcompanion.config;

/**
 * Manual fixed shard acquisition rate.
 */
public final class ShardAcquisitionRateConfig {
    public static final double MAX_SHARDS_PER_HOUR = 1_000_000.0;

    public boolean enabled = true;
    /**
     * Fixed acquisition rate in shards per hour.
     */
    public double shardsPerHour;

    public ShardAcquisitionRateConfig() {
    }

    /**
     * Sanitizes immediately. NaN becomes 0, and 2,000,000 becomes 1,000,000.
     */
    public ShardAcquisitionRateConfig(double shardsPerHour) {
        this.shardsPerHour = shardsPerHour;
        sanitize();
    }

    public void sanitize() {
        if (!Double.isFinite(shardsPerHour)) {
            shardsPerHour = 0.0;
        }
        shardsPerHour = Math.clamp(shardsPerHour, 0.0, MAX_SHARDS_PER_HOUR);
    }

    /**
     * Copies both fields as they are, without calling sanitize().
     */
    public ShardAcquisitionRateConfig copy() {
        var copy = new ShardAcquisitionRateConfig();
        copy.enabled = enabled;
        copy.shardsPerHour = shardsPerHour;
        return copy;
    }
}
