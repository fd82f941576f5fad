/*
 * Suggests profitable fusions that use one chosen shard as an input, valuing both inputs and the
 * output at catalog unit prices. findSuggestions resolves the shard key to its catalog index and
 * enumerates all recipes. It keeps the unblocked recipes that have the shard on either side, and
 * createSuggestion turns each into a suggestion. createSuggestion also works out how many runs the
 * catalog's initial counts allow. Suggestions above a small profit threshold are sorted and cut to
 * the limit, with easy mode putting the partner's farming rate first.
 */
package me.fenletro.skyblockcompanion.feature.shards.profit;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeEnumerator;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;

public final class OwnedFusionAdvisor {

    private static final double MINIMUM_PROFIT = 0.01D;

    public List<OwnedFusionSuggestion> findSuggestions(
            FusionCatalog catalog,
            String selectedShardKey,
            boolean easyMode,
            Set<FusionRecipeKey> blockedRecipes,
            int limit
    ) {
        // The first entry with a matching key wins. A key that matches no entry gives -1 and an
        // empty result.
        int selectedIndex = catalog.entries().stream()
                .filter(entry -> entry.key().equals(selectedShardKey))
                .mapToInt(FusionCatalog.Entry::index)
                .findFirst()
                .orElse(-1);
        if (selectedIndex < 0) {
            return List.of();
        }

        // Counts are read once and shared by every suggestion's repetition count.
        int[] counts = catalog.initialCounts();
        FusionCatalog.Entry selected = catalog.entry(selectedIndex);
        Set<FusionRecipeKey> blocked = blockedRecipes == null ? Set.of() : blockedRecipes;

        Comparator<OwnedFusionSuggestion> comparator;
        // Reversing a boolean comparison puts true before false. Easy mode therefore orders by
        // partner farming rate from highest down, then puts actionable suggestions first.
        // Otherwise actionable suggestions lead.
        if (easyMode) {
            comparator = Comparator.comparingDouble(OwnedFusionSuggestion::partnerFarmingRatePerHour).reversed()
                    .thenComparing(Comparator.comparing(OwnedFusionSuggestion::actionable).reversed());
        } else {
            comparator = Comparator.comparing(OwnedFusionSuggestion::actionable).reversed();
        }
        // Ties are broken by profit, then by margin (both descending), then by partner name
        // ignoring case.
        comparator = comparator.thenComparing(
                        Comparator.comparingDouble(OwnedFusionSuggestion::profit).reversed())
                .thenComparing(Comparator.comparingDouble(OwnedFusionSuggestion::marginPercent).reversed())
                .thenComparing(suggestion -> suggestion.partner().name(),
                        String.CASE_INSENSITIVE_ORDER);

        // A limit of zero or less still returns up to one suggestion.
        return FusionRecipeEnumerator.enumerateAll(catalog).stream()
                .filter(recipe -> recipe.leftIndex() == selectedIndex || recipe.rightIndex() == selectedIndex)
                .filter(recipe -> !blocked.contains(FusionRecipeKey.from(catalog, recipe)))
                .map(recipe -> createSuggestion(catalog, selected, selectedIndex, counts, recipe))
                .filter(suggestion -> suggestion != null && suggestion.profit() > MINIMUM_PROFIT)
                .sorted(comparator)
                .limit(Math.max(1, limit))
                .toList();
    }

    private static OwnedFusionSuggestion createSuggestion(
            FusionCatalog catalog,
            FusionCatalog.Entry selected,
            int selectedIndex,
            int[] counts,
            FusionRecipe recipe
    ) {
        FusionCatalog.Entry left = catalog.entry(recipe.leftIndex());
        FusionCatalog.Entry right = catalog.entry(recipe.rightIndex());
        FusionCatalog.Entry output = catalog.entry(recipe.outputIndex());
        // All three entries must carry a known catalog price. A price of zero is not rejected
        // here.
        if (!left.priceKnown() || !right.priceKnown() || !output.priceKnown()) {
            return null;
        }

        FusionCatalog.Entry partner;
        // The partner is the other side of the recipe. When the selected shard fills both sides,
        // the partner is the selected shard itself.
        if (recipe.leftIndex() == selectedIndex && recipe.rightIndex() != selectedIndex) {
            partner = right;
        } else if (recipe.rightIndex() == selectedIndex && recipe.leftIndex() != selectedIndex) {
            partner = left;
        } else {
            partner = selected;
        }

        // For example, 2 inputs at 100 plus 1 at 300 give an input value of 500. One output at 650
        // gives a profit of 150.
        double inputValue = recipe.leftAmount() * left.unitPrice()
                + recipe.rightAmount() * right.unitPrice();
        double outputValue = recipe.outputAmount() * output.unitPrice();
        // maxRepetitions uses the shared counts to give how many runs are possible now. The
        // farming rate is 0 when the partner has no metadata.
        return new OwnedFusionSuggestion(
                recipe,
                selected,
                partner,
                output,
                recipe.maxRepetitions(counts),
                inputValue,
                outputValue,
                outputValue - inputValue,
                EasyShardClassifier.farmingRatePerHour(partner.metadata())
        );
    }
}
