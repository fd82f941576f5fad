/*
 * A mutable pair of key and level; ProgressionConfig.sanitize() drops entries with a blank key and
 * clamps the level to 0..100.
 */
package me.fenletro.skyblockcompanion.config;

/**
 * One planner target: the attribute key and the tier to reach.
 */
public final class ProgressionTargetConfig {
    public String key = "";
    public int level;

    public ProgressionTargetConfig() {
    }

    public ProgressionTargetConfig(String key, int level) {
        this.key = key;
        this.level = level;
    }
}
