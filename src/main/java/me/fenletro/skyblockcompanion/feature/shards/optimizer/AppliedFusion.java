/*
 * Pairs a fusion recipe with how many times to run it; a count below one, including zero or a
 * negative, is raised to one.
 */
package me.fenletro.skyblockcompanion.feature.shards.optimizer;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;

public record AppliedFusion(FusionRecipe recipe, int repetitions) {
    public AppliedFusion {
        repetitions = Math.max(1, repetitions);
    }
}
