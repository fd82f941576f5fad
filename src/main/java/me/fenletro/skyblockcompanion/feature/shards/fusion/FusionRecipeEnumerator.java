/*
 * Builds a de-duplicated list of fusion recipes from a catalogue, using either every entry or only
 * the entries with a positive count. Three passes run in order over the chosen input indices. The
 * first makes ID fusions, where the left input's metadata names the output. The second makes
 * special fusions, where both input matchers of a target accept. The third makes chameleon
 * fusions, which pair the chameleon entry with each input. Recipes are keyed by identity in an
 * insertion-ordered map, so an earlier pass wins on a clash and the result keeps first-seen order.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Enumerates valid fusion recipes from a catalogue and optional inventory snapshot. */
public final class FusionRecipeEnumerator {
    private FusionRecipeEnumerator() {
    }

    /** Enumerates recipes for planning even when the player does not yet own enough inputs. */
    public static List<FusionRecipe> enumerateAll(FusionCatalog catalog) {
        // Passing null counts turns off every quantity check in enumerate, so planning sees all
        // pairs regardless of what is owned.
        List<Integer> inputs = catalog.entries().stream()
                .map(FusionCatalog.Entry::index)
                .toList();
        return enumerate(catalog, inputs, null);
    }

    /** Enumerates currently executable recipes; the caller supplies an exact count by entry index. */
    public static List<FusionRecipe> enumerateAvailable(FusionCatalog catalog, int[] counts) {
        List<Integer> inputs = new ArrayList<>();
        for (FusionCatalog.Entry entry : catalog.entries()) {
            if (counts[entry.index()] > 0) {
                inputs.add(entry.index());
            }
        }
        return enumerate(catalog, inputs, counts);
    }

    private static List<FusionRecipe> enumerate(FusionCatalog catalog, List<Integer> inputs, int[] counts) {
        Map<String, FusionRecipe> unique = new LinkedHashMap<>();

        for (int leftIndex : inputs) {
            FusionCatalog.Entry left = catalog.entry(leftIndex);
            int outputIndex = catalog.indexOfName(left.metadata().idResult());
            // A left input is skipped when its result name is not in the catalogue or, with counts
            // given, when fewer than its required amount are held. For example, holding 3 with 5
            // required skips it. The right side only needs to be in inputs.
            if (outputIndex < 0 || (counts != null && counts[leftIndex] < left.requiredInputAmount())) {
                continue;
            }
            // Right ranges over every input, including the left one, so an entry can pair with
            // itself; each ID fusion yields one output.
            for (int rightIndex : inputs) {
                FusionCatalog.Entry right = catalog.entry(rightIndex);
                add(unique, new FusionRecipe(FusionType.ID, leftIndex, left.requiredInputAmount(),
                                rightIndex, right.requiredInputAmount(), outputIndex, 1));
            }
        }

        // Special fusions take their output index from the target and yield 2 outputs per craft.
        for (FusionCatalog.SpecialTarget target : catalog.specialTargets()) {
            for (int leftIndex : inputs) {
                FusionCatalog.Entry left = catalog.entry(leftIndex);
                if (!target.input1().matches(left.metadata())) {
                    continue;
                }
                for (int rightIndex : inputs) {
                    FusionCatalog.Entry right = catalog.entry(rightIndex);
                    if (target.input2().matches(right.metadata())) {
                        add(unique, new FusionRecipe(FusionType.SPECIAL, leftIndex, left.requiredInputAmount(),
                                rightIndex, right.requiredInputAmount(), target.outputIndex(), 2));
                    }
                }
            }
        }

        int chameleonIndex = catalog.chameleonIndex();
        // When planning (null counts), the chameleon is usable whenever the catalogue has one;
        // otherwise at least one must be held.
        boolean chameleonAvailable = chameleonIndex >= 0 && (counts == null || counts[chameleonIndex] > 0);
        if (chameleonAvailable) {
            FusionCatalog.Entry chameleon = catalog.entry(chameleonIndex);
            for (int secondIndex : inputs) {
                FusionCatalog.Entry second = catalog.entry(secondIndex);
                // Negative indices in the chameleon outputs mark unusable results and are skipped.
                for (int outputIndex : catalog.chameleonOutputs(secondIndex)) {
                    if (outputIndex >= 0) {
                        add(unique, new FusionRecipe(FusionType.CHAMELEON, chameleonIndex, chameleon.requiredInputAmount(),
                                secondIndex, second.requiredInputAmount(), outputIndex, 1));
                    }
                }
            }
        }

        // Returns an unmodifiable copy in first-seen order.
        return List.copyOf(unique.values());
    }

    private static void add(Map<String, FusionRecipe> recipes, FusionRecipe recipe) {
        // putIfAbsent keeps the first recipe seen for an identity and silently drops later
        // duplicates.
        recipes.putIfAbsent(recipe.identity(), recipe);
    }
}
