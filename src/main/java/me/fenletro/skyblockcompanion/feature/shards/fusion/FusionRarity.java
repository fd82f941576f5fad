/*
 * Turns rarity text into ranked values and compares them by declaration order, keeping UNKNOWN out
 * of every comparison.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.util.Locale;

/**
 * Shard rarities from lowest to highest; UNKNOWN stands for a missing or unrecognised value.
 */
public enum FusionRarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY,
    UNKNOWN;

    /**
     * Case and surrounding spaces are ignored, so " rare " gives RARE. Anything else is UNKNOWN.
     */
    public static FusionRarity parse(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (FusionRarity rarity : values()) {
            if (rarity != UNKNOWN && rarity.name().equals(normalized)) {
                return rarity;
            }
        }
        return UNKNOWN;
    }

    /**
     * UNKNOWN is never at least anything, and nothing is at least UNKNOWN.
     */
    public boolean isAtLeast(FusionRarity minimum) {
        // UNKNOWN is declared last, so without these checks it would rank above LEGENDARY;
        // otherwise ordinals decide, e.g. EPIC (3) is at least RARE (2).
        return this != UNKNOWN && minimum != UNKNOWN && ordinal() >= minimum.ordinal();
    }
}
