/*
 * Attribute progress snapshot; the constructor floors level and syphoned at zero.
 */
package me.fenletro.skyblockcompanion.integration.skyhanni.model;

public record SkyHanniAttributeProgress(
        int level,
        int syphoned,
        int remainingToNext,
        int remainingToMax,
        boolean active,
        boolean maxed
) {
    public SkyHanniAttributeProgress {
        level = Math.max(0, level);
        syphoned = Math.max(0, syphoned);
        // The remaining counts floor at -1 instead, so -5 becomes -1 and 0 stays 0.
        remainingToNext = Math.max(-1, remainingToNext);
        remainingToMax = Math.max(-1, remainingToMax);
    }
}
