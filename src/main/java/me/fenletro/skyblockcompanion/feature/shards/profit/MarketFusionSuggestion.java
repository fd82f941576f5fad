/*
 * Immutable result of one buy, fuse and sell evaluation. It carries the recipe, the three catalog
 * entries, unit prices, itemized costs, gross and net revenue, the tax rate applied and the
 * resulting profit.
 */
package me.fenletro.skyblockcompanion.feature.shards.profit;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;

public record MarketFusionSuggestion(
        FusionRecipe recipe,
        FusionCatalog.Entry left,
        FusionCatalog.Entry right,
        FusionCatalog.Entry output,
        double leftUnitPurchasePrice,
        double rightUnitPurchasePrice,
        double outputUnitSalePrice,
        double leftPurchaseCost,
        double rightPurchaseCost,
        double purchaseCost,
        double grossSaleRevenue,
        double bazaarTaxRatePercent,
        double netSaleRevenue,
        double profit
) {

    /**
     * Tax is the gap between gross and net revenue, floored at zero.
     */
    public double taxAmount() {
        return Math.max(0.0D, grossSaleRevenue - netSaleRevenue);
    }

    /**
     * Margin is profit relative to purchase cost, so 143.75 on 350 is about 41.07. A zero cost
     * yields 0 instead of a division by zero.
     */
    public double marginPercent() {
        return purchaseCost <= 0.0D ? 0.0D : (profit / purchaseCost) * 100.0D;
    }
}
