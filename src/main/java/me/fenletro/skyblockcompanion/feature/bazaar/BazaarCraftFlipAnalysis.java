/*
 * Immutable record of the result of one craft-flip analysis.
 */
package me.fenletro.skyblockcompanion.feature.bazaar;

import java.util.List;

/**
 * The profitable suggestions, best first, and how many recipes could be priced: in total and by
 * the market their output sells on.
 */
public record BazaarCraftFlipAnalysis(
        List<BazaarCraftFlipSuggestion> suggestions,
        int pricedRecipes,
        int totalRecipes,
        int bazaarOutputRecipes,
        int auctionHouseOutputRecipes
) {
    public BazaarCraftFlipAnalysis {
        // List.copyOf makes an unmodifiable copy and throws on a null list or a null entry, so
        // later edits to the caller's list never show up here.
        suggestions = List.copyOf(suggestions);
    }
}
