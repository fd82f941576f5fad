/*
 * Ranks fusions that buy both inputs at given purchase prices and sell the output at the catalog's
 * unit price after bazaar tax. findSuggestions turns the price map into arrays indexed by catalog
 * entry index and clamps the tax rate. It then enumerates every catalog recipe, drops blocked ones
 * and builds one suggestion per recipe through createSuggestion. Only suggestions whose profit is
 * above a small threshold are kept. They are sorted by profit, then by margin, then by output name
 * ignoring case, and cut to the limit.
 */
package me.fenletro.skyblockcompanion.feature.shards.profit;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeEnumerator;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;

public final class MarketFusionAnalyzer {

    /**
     * Profit must exceed this, so break-even and rounding-level gains are dropped.
     */
    private static final double MINIMUM_PROFIT = 0.01D;

    public List<MarketFusionSuggestion> findSuggestions(
            FusionCatalog saleCatalog,
            Map<String, Double> purchasePriceByShardKey,
            double bazaarTaxRatePercent,
            Set<FusionRecipeKey> blockedRecipes,
            int limit
    ) {
        // Entry indices are used as array positions, so they must lie between 0 and size minus 1.
        // The arrays let createSuggestion look up prices without a map access per recipe.
        double[] purchasePrices = new double[saleCatalog.size()];
        boolean[] purchasePriceKnown = new boolean[saleCatalog.size()];
        for (FusionCatalog.Entry entry : saleCatalog.entries()) {
            Double price = purchasePriceByShardKey.get(entry.key());
            // A missing, NaN, infinite, zero or negative price leaves the entry unknown. Every
            // recipe that uses that entry as an input is then rejected.
            if (price != null && Double.isFinite(price) && price > 0.0D) {
                purchasePrices[entry.index()] = price;
                purchasePriceKnown[entry.index()] = true;
            }
        }

        // A non-finite rate becomes 0. Otherwise the rate is clamped to 0 through 99.99, so 150
        // becomes 99.99 and -5 becomes 0, which keeps the net revenue factor positive.
        double sanitizedTaxRate = Double.isFinite(bazaarTaxRatePercent)
                ? Math.max(0.0D, Math.min(99.99D, bazaarTaxRatePercent))
                : 0.0D;
        // A null blocked set is treated as empty.
        Set<FusionRecipeKey> blocked = blockedRecipes == null ? Set.of() : blockedRecipes;
        // Because of Math.max, a limit of zero or less still returns up to one suggestion.
        return FusionRecipeEnumerator.enumerateAll(saleCatalog).stream()
                .filter(recipe -> !blocked.contains(FusionRecipeKey.from(saleCatalog, recipe)))
                .map(recipe -> createSuggestion(
                        saleCatalog,
                        purchasePrices,
                        purchasePriceKnown,
                        sanitizedTaxRate,
                        recipe
                ))
                .filter(suggestion -> suggestion != null && suggestion.profit() > MINIMUM_PROFIT)
                .sorted(Comparator.comparingDouble(MarketFusionSuggestion::profit).reversed()
                        .thenComparing(Comparator.comparingDouble(MarketFusionSuggestion::marginPercent).reversed())
                        .thenComparing(suggestion -> suggestion.output().name(),
                                String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(1, limit))
                .toList();
    }

    private static MarketFusionSuggestion createSuggestion(
            FusionCatalog catalog,
            double[] purchasePrices,
            boolean[] purchasePriceKnown,
            double bazaarTaxRatePercent,
            FusionRecipe recipe
    ) {
        // Both inputs need a known purchase price from the map, otherwise the recipe yields no
        // suggestion.
        if (!purchasePriceKnown[recipe.leftIndex()] || !purchasePriceKnown[recipe.rightIndex()]) {
            return null;
        }
        FusionCatalog.Entry left = catalog.entry(recipe.leftIndex());
        FusionCatalog.Entry right = catalog.entry(recipe.rightIndex());
        FusionCatalog.Entry output = catalog.entry(recipe.outputIndex());
        // The output needs a known catalog sale price above zero.
        if (!output.priceKnown() || output.unitPrice() <= 0.0D) {
            return null;
        }

        double leftUnitPurchasePrice = purchasePrices[recipe.leftIndex()];
        double rightUnitPurchasePrice = purchasePrices[recipe.rightIndex()];
        double leftPurchaseCost = recipe.leftAmount() * leftUnitPurchasePrice;
        double rightPurchaseCost = recipe.rightAmount() * rightUnitPurchasePrice;
        double purchaseCost = leftPurchaseCost + rightPurchaseCost;
        double grossSaleRevenue = recipe.outputAmount() * output.unitPrice();
        // For example, 2 left inputs at 100 and 3 right inputs at 50 cost 350. One output at 500
        // with 1.25 percent tax nets 493.75, so the profit is 143.75.
        double netSaleRevenue = grossSaleRevenue * (1.0D - bazaarTaxRatePercent / 100.0D);
        return new MarketFusionSuggestion(
                recipe,
                left,
                right,
                output,
                leftUnitPurchasePrice,
                rightUnitPurchasePrice,
                output.unitPrice(),
                leftPurchaseCost,
                rightPurchaseCost,
                purchaseCost,
                grossSaleRevenue,
                bazaarTaxRatePercent,
                netSaleRevenue,
                netSaleRevenue - purchaseCost
        );
    }
}
