/*
 * Lists the objectives a plan can be ranked by, each with a label available as plain text or as a
 * Minecraft text component.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum PlanObjective {
    LOWEST_COINS("Lowest coins"),
    LOWEST_TIME("Lowest estimated time"),
    FEWEST_FUSIONS("Fewest fusions"),
    BALANCED("Balanced cost and time");

    private final String displayName;

    PlanObjective(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public Component displayNameComponent() {
        return Component.literal(displayName);
    }

    /**
     * Matching ignores surrounding whitespace and letter case, so " balanced " gives BALANCED.
     * Null, blank or unknown text falls back to LOWEST_COINS instead of throwing.
     */
    public static PlanObjective parse(String value) {
        if (value == null || value.isBlank()) {
            return LOWEST_COINS;
        }
        try {
            return PlanObjective.valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return LOWEST_COINS;
        }
    }
}
