/*
 * Turns category text from the fusion data into a fixed set of values, mapping anything
 * unrecognised to UNKNOWN instead of failing.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.util.Locale;

/**
 * Shard categories of the fusion dataset; UNKNOWN stands for a missing or unrecognised value.
 */
public enum FusionCategory {
    FOREST,
    WATER,
    COMBAT,
    UNKNOWN;

    /**
     * Case and surrounding spaces are ignored, so "Water" gives WATER. Anything else is UNKNOWN.
     */
    public static FusionCategory parse(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // The root locale keeps upper-casing identical whatever the system locale is.
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (FusionCategory category : values()) {
            if (category != UNKNOWN && category.name().equals(normalized)) {
                return category;
            }
        }
        return UNKNOWN;
    }
}
