/*
 * Checks BazaarCraftFlipAnalyzer's profit arithmetic against fixed Bazaar and lowest-BIN prices,
 * which are placed in the Skyblocker static price tables before any test runs. Each analyze call
 * takes the recipes, the integration, four mode flags, a tax percentage and a result limit. From
 * these tests, the flags are: buy inputs by buy order, require Bazaar prices for inputs, sell by
 * sell offer, and require a Bazaar output. analyzePinned takes a set of recipe ids in place of the
 * limit and also returns recipes that lose money.
 */
package me.fenletro.skyblockcompanion.feature.bazaar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import de.hysky.skyblocker.skyblock.item.tooltip.info.TooltipInfoType;
import de.hysky.skyblocker.utils.BazaarProduct;
import me.fenletro.skyblockcompanion.feature.bazaar.BazaarCraftFlipSuggestion.SaleMarket;
import me.fenletro.skyblockcompanion.integration.skyblocker.SkyblockerIntegration;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingIngredient;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingRecipe;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BazaarCraftFlipAnalyzerTest {
    static final SkyblockerIntegration SKYBLOCKER = new SkyblockerIntegration();
    static final BazaarCraftFlipAnalyzer ANALYZER = new BazaarCraftFlipAnalyzer();
    // 2 GEM (Bazaar: buy 10, sell 8) -> 1 BLOCK (Bazaar: buy 30, sell 25)
    static final SkyblockCraftingRecipe BLOCK = recipe("block_1", "BLOCK", 1, "GEM", 2);
    // 1 RUNE (lowest BIN 5, no Bazaar) -> 1 SWORD (lowest BIN 100, no Bazaar)
    static final SkyblockCraftingRecipe SWORD = recipe("sword_1", "SWORD", 1, "RUNE", 1);
    // 4 GEM -> 1 DUST (Bazaar: buy 20, sell 12): a loss in every mode
    static final SkyblockCraftingRecipe DUST = recipe("dust_1", "DUST", 1, "GEM", 4);
    // 1 GHOST (no price anywhere) -> 1 BLOCK
    static final SkyblockCraftingRecipe GHOSTLY = recipe("ghost_1", "BLOCK", 1, "GHOST", 1);

    /**
     * Writes global static tables, so every test in this class, and any other code that reads
     * them, sees these prices.
     */
    @BeforeAll
    static void prices() {
        TooltipInfoType.BAZAAR.data = Map.of(
                "GEM", product("GEM", 10, 8), "BLOCK", product("BLOCK", 30, 25), "DUST", product("DUST", 20, 12));
        TooltipInfoType.LOWEST_BINS.data = Map.of("RUNE", 5.0, "SWORD", 100.0);
    }

    /**
     * The buy price comes before the sell price; the trailing 1, 1 are fixed and are not checked
     * here.
     */
    static BazaarProduct product(String id, double buy, double sell) {
        return new BazaarProduct(id, id, OptionalDouble.of(buy), OptionalDouble.of(sell), 1, 1);
    }

    static SkyblockCraftingRecipe recipe(String id, String output, double outputAmount, String input, double inputAmount) {
        return new SkyblockCraftingRecipe(id, List.of(new SkyblockCraftingIngredient(input, input, inputAmount)),
                new SkyblockCraftingIngredient(output, output, outputAmount));
    }

    /**
     * Analyzes BLOCK alone with both input and output restricted to the Bazaar, a 1.25% tax and a
     * limit of 10, and expects exactly one suggestion.
     */
    static BazaarCraftFlipSuggestion only(boolean buyOrder, boolean sellOffer) {
        BazaarCraftFlipAnalysis analysis = ANALYZER.analyze(List.of(BLOCK), SKYBLOCKER, buyOrder, true, sellOffer, true, 1.25, 10);
        assertEquals(1, analysis.suggestions().size());
        return analysis.suggestions().getFirst();
    }

    @Test
    void buyOrdersPayTheSellPriceAndSellOffersGetTheBuyPriceLessTax() {
        BazaarCraftFlipSuggestion orders = only(true, true);
        // With buy orders, 2 GEM are bought at the sell price 8, costing 16; with a sell offer,
        // BLOCK sells at the buy price 30, the tax is 30 × 1.25% = 0.375, and the profit is 30 −
        // 0.375 − 16 = 13.625.
        assertEquals(16.0, orders.purchaseCost());
        assertEquals(8.0, orders.inputs().getFirst().unitPurchasePrice());
        assertEquals(30.0, orders.grossSaleRevenue());
        assertEquals(0.375, orders.taxAmount(), 1e-9);
        assertEquals(13.625, orders.profit(), 1e-9);
        assertEquals(SaleMarket.BAZAAR, orders.saleMarket());

        BazaarCraftFlipSuggestion instant = only(false, false);
        // Instant buying pays the buy price (2 × 10 = 20), and instant selling gets the sell price
        // 25 less 0.3125 tax, for a profit of 4.6875; the margin is that profit as a percentage of
        // the 20 cost.
        assertEquals(20.0, instant.purchaseCost());
        assertEquals(25.0 - 0.3125 - 20.0, instant.profit(), 1e-9);
        assertEquals(instant.profit() / 20.0 * 100.0, instant.marginPercent(), 1e-9);
    }

    @Test
    void auctionHouseOutputsSellAtLowestBinWithoutTaxOnlyWhenAllowed() {
        // SWORD has no Bazaar output price, so with the Bazaar-only output flag it is not even
        // counted as priced.
        BazaarCraftFlipAnalysis bazaarOnly = ANALYZER.analyze(List.of(SWORD), SKYBLOCKER, true, false, true, true, 1.25, 10);
        assertEquals(List.of(), bazaarOnly.suggestions());
        assertEquals(0, bazaarOnly.pricedRecipes());

        BazaarCraftFlipAnalysis withAh = ANALYZER.analyze(List.of(SWORD, BLOCK), SKYBLOCKER, true, false, true, false, 1.25, 10);
        BazaarCraftFlipSuggestion sword = withAh.suggestions().getFirst();
        assertEquals(SaleMarket.AUCTION_HOUSE, sword.saleMarket());
        assertEquals(0.0, sword.taxAmount());
        // Selling on the auction house uses the lowest BIN of 100 with no tax, less the 5 RUNE
        // cost, for a profit of 95.
        assertEquals(95.0, sword.profit());
        assertEquals(List.of(2, 2, 1, 1), List.of(withAh.totalRecipes(), withAh.pricedRecipes(),
                withAh.bazaarOutputRecipes(), withAh.auctionHouseOutputRecipes()));
    }

    @Test
    void ingredientsOffTheBazaarNeedFallbackPricesAndUnpricedOnesDropTheRecipe() {
        // RUNE has only a lowest-BIN price, so requiring Bazaar input prices leaves SWORD
        // unpriced; without that flag the BIN price 5 becomes the cost.
        assertEquals(0, ANALYZER.analyze(List.of(SWORD), SKYBLOCKER, true, true, true, false, 1.25, 10).pricedRecipes());
        assertEquals(5.0, ANALYZER.analyze(List.of(SWORD), SKYBLOCKER, true, false, true, false, 1.25, 10)
                .suggestions().getFirst().purchaseCost());
        BazaarCraftFlipAnalysis ghost = ANALYZER.analyze(List.of(GHOSTLY), SKYBLOCKER, true, false, true, false, 1.25, 10);
        // GHOST has no price anywhere, so the recipe counts toward the total but not toward the
        // priced recipes.
        assertEquals(List.of(1, 0), List.of(ghost.totalRecipes(), ghost.pricedRecipes()));
    }

    @Test
    void onlyProfitableBestFirstUpToTheLimitWhilePinnedKeepLosses() {
        // DUST loses 32 − 19.75 = 12.25 and is filtered out; with a limit of 1, only SWORD (95)
        // beats BLOCK (13.625), yet pricedRecipes still counts all three.
        BazaarCraftFlipAnalysis analysis = ANALYZER.analyze(List.of(BLOCK, DUST, SWORD), SKYBLOCKER, true, false, true, false, 1.25, 1);
        assertEquals(List.of("sword_1"), analysis.suggestions().stream().map(s -> s.recipe().id()).toList());
        assertEquals(3, analysis.pricedRecipes());

        List<BazaarCraftFlipSuggestion> pinned = ANALYZER.analyzePinned(List.of(BLOCK, DUST, SWORD, GHOSTLY), SKYBLOCKER,
                true, false, true, true, 1.25, Set.of("dust_1", "sword_1", "ghost_1"));
        // Pinned ids are kept even when they lose money, but the Bazaar-only output flag drops
        // SWORD, and GHOSTLY has no prices, leaving only DUST.
        assertEquals(List.of("dust_1"), pinned.stream().map(s -> s.recipe().id()).toList());
        assertEquals(32.0 - 20.0 * 0.9875, -pinned.getFirst().profit(), 1e-9);
    }
}
