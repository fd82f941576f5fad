/*
 * Turns crafting recipes into priced flip suggestions. Both public methods pass each recipe to
 * price(), which looks up every ingredient and then the output through the Skyblocker integration.
 * price() falls back to lowest-BIN prices when the mode flags allow it and returns null for
 * anything it cannot price. analyze() counts the priced recipes by sale market and keeps the
 * profitable ones, ranked and cut to a limit; analyzePinned() keeps every priced pinned recipe in
 * input order. The class has no fields, so one instance can serve any number of calls.
 */
package me.fenletro.skyblockcompanion.feature.bazaar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;

import me.fenletro.skyblockcompanion.integration.skyblocker.SkyblockerIntegration;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingIngredient;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingRecipe;

/**
 * Prices crafting recipes from Skyblocker's data. Ingredients are bought on the Bazaar (buy
 * order: its sell price; instantly: its buy price) or, when non-Bazaar inputs are allowed, at the
 * lowest BIN. The output sells on the Bazaar (sell offer: its buy price; instantly: its sell
 * price, less the Bazaar tax) or, when Auction House outputs are allowed and the item is no
 * priced Bazaar product, at its lowest BIN without tax. A recipe with any unpriced part is left
 * out.
 */
public final class BazaarCraftFlipAnalyzer {

    /**
     * totalRecipes is recipes.size(), which also counts recipes that price() rejected, so
     * pricedRecipes is never larger than totalRecipes.
     */
    public BazaarCraftFlipAnalysis analyze(
            List<SkyblockCraftingRecipe> recipes,
            SkyblockerIntegration skyblocker,
            boolean buyOrderMode,
            boolean bazaarOnlyInputs,
            boolean sellOfferMode,
            boolean bazaarOnlyOutputs,
            double taxRatePercent,
            int limit
    ) {
        int priced = 0;
        int bazaarOutputs = 0;
        int auctionHouseOutputs = 0;
        List<BazaarCraftFlipSuggestion> profitable = new ArrayList<>();
        for (SkyblockCraftingRecipe recipe : recipes) {
            BazaarCraftFlipSuggestion suggestion = price(recipe, skyblocker, buyOrderMode, bazaarOnlyInputs,
                    sellOfferMode, bazaarOnlyOutputs, taxRatePercent);
            if (suggestion == null) {
                continue;
            }
            priced++;
            if (suggestion.saleMarket() == BazaarCraftFlipSuggestion.SaleMarket.BAZAAR) {
                bazaarOutputs++;
            } else {
                auctionHouseOutputs++;
            }
            // A zero or negative profit still counts as priced; only the ranked list leaves it
            // out.
            if (suggestion.profit() > 0.0D) {
                profitable.add(suggestion);
            }
        }
        // Ranked by profit and then by margin, both descending, then by output name ignoring case.
        // For example, of two recipes at 10,000 profit with margins of 20% and 35%, the 35% one
        // comes first. A negative limit counts as 0 and gives an empty list.
        List<BazaarCraftFlipSuggestion> best = profitable.stream()
                .sorted(Comparator.comparingDouble(BazaarCraftFlipSuggestion::profit).reversed()
                        .thenComparing(Comparator.comparingDouble(BazaarCraftFlipSuggestion::marginPercent).reversed())
                        .thenComparing(suggestion -> suggestion.recipe().output().name(), String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(0, limit))
                .toList();
        return new BazaarCraftFlipAnalysis(best, priced, recipes.size(), bazaarOutputs, auctionHouseOutputs);
    }

    /**
     * The pinned recipes priced in the current modes, whatever their profit; pinned recipes that
     * cannot be priced in these modes are left out.
     */
    public List<BazaarCraftFlipSuggestion> analyzePinned(
            List<SkyblockCraftingRecipe> recipes,
            SkyblockerIntegration skyblocker,
            boolean buyOrderMode,
            boolean bazaarOnlyInputs,
            boolean sellOfferMode,
            boolean bazaarOnlyOutputs,
            double taxRatePercent,
            Set<String> pinnedIds
    ) {
        List<BazaarCraftFlipSuggestion> result = new ArrayList<>();
        for (SkyblockCraftingRecipe recipe : recipes) {
            // Ids are matched exactly against recipe.id(), and the result follows the order of
            // recipes, not of pinnedIds.
            if (!pinnedIds.contains(recipe.id())) {
                continue;
            }
            BazaarCraftFlipSuggestion suggestion = price(recipe, skyblocker, buyOrderMode, bazaarOnlyInputs,
                    sellOfferMode, bazaarOnlyOutputs, taxRatePercent);
            if (suggestion != null) {
                result.add(suggestion);
            }
        }
        return List.copyOf(result);
    }

    private static BazaarCraftFlipSuggestion price(
            SkyblockCraftingRecipe recipe,
            SkyblockerIntegration skyblocker,
            boolean buyOrderMode,
            boolean bazaarOnlyInputs,
            boolean sellOfferMode,
            boolean bazaarOnlyOutputs,
            double taxRatePercent
    ) {
        // A recipe with no inputs or with an output amount of 0 or less returns null and so counts
        // as unpriced.
        if (recipe.inputs().isEmpty() || recipe.output().amount() <= 0.0D) {
            return null;
        }
        List<BazaarCraftFlipSuggestion.PricedIngredient> inputs = new ArrayList<>();
        double purchaseCost = 0.0D;
        for (SkyblockCraftingIngredient ingredient : recipe.inputs()) {
            // The Bazaar is tried first for every ingredient; the lowest BIN is used only as a
            // fallback when non-Bazaar inputs are allowed.
            OptionalDouble unit = positive(skyblocker.getBazaarPurchasePrice(ingredient.itemId(), buyOrderMode));
            if (unit.isEmpty() && !bazaarOnlyInputs) {
                unit = positive(skyblocker.getLowestBinPrice(ingredient.itemId()));
            }
            // One unpriced ingredient drops the whole recipe, so a partial cost never reaches a
            // suggestion.
            if (unit.isEmpty()) {
                return null;
            }
            // For example, 64 of an ingredient at 2.5 each cost 160.
            double total = unit.getAsDouble() * ingredient.amount();
            inputs.add(new BazaarCraftFlipSuggestion.PricedIngredient(ingredient, unit.getAsDouble(), total));
            purchaseCost += total;
        }

        String outputId = recipe.output().itemId();
        OptionalDouble sale = positive(skyblocker.getBazaarSalePrice(outputId, sellOfferMode));
        BazaarCraftFlipSuggestion.SaleMarket market = BazaarCraftFlipSuggestion.SaleMarket.BAZAAR;
        // The market becomes AUCTION_HOUSE whenever the fallback is tried; if that lookup also
        // fails, the recipe is dropped just below.
        if (sale.isEmpty() && !bazaarOnlyOutputs) {
            sale = positive(skyblocker.getLowestBinPrice(outputId));
            market = BazaarCraftFlipSuggestion.SaleMarket.AUCTION_HOUSE;
        }
        if (sale.isEmpty()) {
            return null;
        }
        double gross = sale.getAsDouble() * recipe.output().amount();
        // Tax applies only to Bazaar sales, and a NaN, infinite or negative rate counts as 0.
        double taxRate = market == BazaarCraftFlipSuggestion.SaleMarket.BAZAAR && Double.isFinite(taxRatePercent)
                ? Math.max(0.0D, taxRatePercent)
                : 0.0D;
        // For example, an output of 10 at 1,000 each gives a gross of 10,000; with 1.25% tax the
        // net is 9,875, and with a purchase cost of 9,000 the profit is 875.
        double net = gross - gross * taxRate / 100.0D;
        return new BazaarCraftFlipSuggestion(recipe, inputs, purchaseCost, sale.getAsDouble(), gross, taxRate, net,
                net - purchaseCost, market);
    }

    /**
     * A price of 0 or less buys or sells nothing, so only positive prices count.
     */
    private static OptionalDouble positive(OptionalDouble price) {
        // NaN also fails the greater-than-zero test, so it is dropped.
        return price.isPresent() && price.getAsDouble() > 0.0D ? price : OptionalDouble.empty();
    }
}
