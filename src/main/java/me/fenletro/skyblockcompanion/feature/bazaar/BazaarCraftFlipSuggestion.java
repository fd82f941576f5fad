/*
 * Holds one priced craft-flip result as an immutable record. The purchase and sale figures are
 * stored as given, and only the tax amount and the margin are worked out from them when asked for.
 */
package me.fenletro.skyblockcompanion.feature.bazaar;

import java.util.List;

import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingIngredient;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingRecipe;

/**
 * One crafting recipe priced in the chosen modes: every ingredient bought, the output sold on
 * {@link #saleMarket()}. Tax is taken only from Bazaar sales.
 */
public record BazaarCraftFlipSuggestion(
        SkyblockCraftingRecipe recipe,
        List<PricedIngredient> inputs,
        double purchaseCost,
        double outputUnitSalePrice,
        double grossSaleRevenue,
        double bazaarTaxRatePercent,
        double netSaleRevenue,
        double profit,
        SaleMarket saleMarket
) {
    /**
     * Copies the inputs into an unmodifiable list, so later changes to the caller's list never
     * reach the record; a null list or null element throws here.
     */
    public BazaarCraftFlipSuggestion {
        inputs = List.copyOf(inputs);
    }

    /**
     * Gross minus net, never below zero: gross 1,000 and net 988.75 give 11.25, and a net above
     * gross gives 0.
     */
    public double taxAmount() {
        return Math.max(0.0D, grossSaleRevenue - netSaleRevenue);
    }

    /**
     * Profit relative to purchase cost; 0 when the cost is not positive.
     */
    public double marginPercent() {
        return purchaseCost <= 0.0D ? 0.0D : (profit / purchaseCost) * 100.0D;
    }

    public record PricedIngredient(SkyblockCraftingIngredient ingredient, double unitPurchasePrice, double totalPurchasePrice) {
    }

    public enum SaleMarket {
        BAZAAR,
        AUCTION_HOUSE
    }
}
