/*
 * Immutable evaluation of one fusion involving the selected shard. It holds the partner, the
 * output, the owned repetition count, the values, the profit and the partner's farming rate, which
 * easy mode uses for ordering.
 */
package me.fenletro.skyblockcompanion.feature.shards.profit;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;

public record OwnedFusionSuggestion(
        FusionRecipe recipe,
        FusionCatalog.Entry selected,
        FusionCatalog.Entry partner,
        FusionCatalog.Entry output,
        int ownedRepetitions,
        double inputValue,
        double outputValue,
        double profit,
        double partnerFarmingRatePerHour
) {

    /**
     * True when the counts allow at least one run.
     */
    public boolean actionable() {
        return ownedRepetitions > 0;
    }

    /**
     * Margin is profit relative to input value, so 150 on 500 gives 30. A zero input value gives
     * 0.
     */
    public double marginPercent() {
        return inputValue <= 0.0D ? 0.0D : (profit / inputValue) * 100.0D;
    }

    public boolean partnerHasFarmingRate() {
        return partnerFarmingRatePerHour > 0.0D;
    }
}
