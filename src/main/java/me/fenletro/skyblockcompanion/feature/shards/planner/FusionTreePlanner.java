/*
 * Plans ranked routes to one target shard, where each route is one recipe producing the target
 * with both of its inputs planned recursively. Each input is covered first by owned stock not yet
 * claimed elsewhere in the route; the rest is priced as a direct buy. Then the first twelve
 * recipes producing that input are tried, up to four levels deep. The plan kept is the one with
 * the fewest unknown prices, then the lowest cost, then the fewest fusions. Claimed stock flows
 * left to right through each tree in reservedOwned, a path set prunes cycles, and a per-call cache
 * reuses plans.
 */
package me.fenletro.skyblockcompanion.feature.shards.planner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeEnumerator;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.AppliedFusion;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.FusionInstruction;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.OptimizationNode;

/// Builds fusion trees for one selected target shard, using owned amounts before acquiring the rest.
public final class FusionTreePlanner {
    /**
     * Counts recipe levels below the root recipe; at zero an item can only be acquired directly.
     */
    private static final int DEFAULT_MAX_DEPTH = 4;
    /**
     * Only this many recipes per output are explored. Because indexByOutput sorts each list, these
     * are the ones with the fewest unknown-price inputs and the cheapest direct inputs.
     */
    private static final int MAX_RECURSIVE_CANDIDATES = 12;

    /**
     * Returns an empty list for an unknown key or an interrupted thread. A null blocked set blocks
     * nothing, and a limit below 1 still allows one route.
     */
    public List<FusionTreeRoute> findRoutes(FusionCatalog catalog, String selectedShardKey,
                                            Set<FusionRecipeKey> blockedRecipes, int limit) {
        int selectedIndex = catalog.entries().stream()
                .filter(entry -> entry.key().equals(selectedShardKey))
                .mapToInt(FusionCatalog.Entry::index)
                .findFirst()
                .orElse(-1);
        if (selectedIndex < 0) {
            return List.of();
        }
        Set<FusionRecipeKey> blocked = blockedRecipes == null ? Set.of() : blockedRecipes;
        // Blocked recipes are removed before indexing, so they can appear neither as a root nor
        // anywhere inside a subtree.
        List<FusionRecipe> recipes = FusionRecipeEnumerator.enumerateAll(catalog).stream()
                .filter(recipe -> !blocked.contains(FusionRecipeKey.from(catalog, recipe)))
                .toList();
        Map<Integer, List<FusionRecipe>> recipesByOutput = indexByOutput(catalog, recipes);
        // The cache lives for this call only and is shared across all root recipes, so a subtree
        // planned for one root is reused by later roots when the keys match.
        Map<PlanKey, AcquisitionPlan> cache = new HashMap<>();

        List<FusionTreeRoute> routes = new ArrayList<>();
        for (FusionRecipe rootRecipe : recipesByOutput.getOrDefault(selectedIndex, List.of())) {
            // On interruption, routes already built are dropped and an empty list is returned, so
            // a cancelling caller never sees a partial ranking.
            if (Thread.currentThread().isInterrupted()) {
                return List.of();
            }
            AcquisitionPlan root = planRootRecipe(catalog, rootRecipe, recipesByOutput, cache, "route-" + rootRecipe.identity());
            // A root recipe that takes the target itself as an input is dropped, because the path
            // starts with the target and planItem rejects any item already on the path.
            if (root == null) {
                continue;
            }
            List<FusionInstruction> instructions = new ArrayList<>();
            // Steps are numbered from 1 in plan order: left subtree, right subtree, then the final
            // fusion. Every step's inputs are therefore produced before the step itself.
            for (int index = 0; index < root.appliedFusions().size(); index++) {
                instructions.add(FusionInstruction.from(catalog, root.appliedFusions().get(index), index + 1));
            }
            FusionCatalog.Entry left = catalog.entry(rootRecipe.leftIndex());
            FusionCatalog.Entry right = catalog.entry(rootRecipe.rightIndex());
            FusionCatalog.Entry output = catalog.entry(rootRecipe.outputIndex());
            String summary = rootRecipe.leftAmount() + "× " + left.name() + " + "
                    + rootRecipe.rightAmount() + "× " + right.name() + " → "
                    + rootRecipe.outputAmount() + "× " + output.name();
            // An unpriced output contributes no value and adds one to the route's unknown-price
            // count on the next line.
            double outputValue = output.priceKnown() ? output.unitPrice() * rootRecipe.outputAmount() : 0D;
            routes.add(new FusionTreeRoute("fusion-tree:" + rootRecipe.identity(), output.key(), output.name(),
                    summary, root.cost(), outputValue, root.unknownPrices() + (output.priceKnown() ? 0 : 1),
                    root.node(), instructions));
        }

        // Sorts by fewest unknown prices, then lowest input cost, then fewest steps, then summary
        // ignoring case, so routes that tie on everything else still come out in a fixed order.
        return routes.stream()
                .sorted(Comparator.comparingInt(FusionTreeRoute::unknownPriceCount)
                        .thenComparingDouble(FusionTreeRoute::estimatedInputCost)
                        .thenComparingInt(route -> route.instructions().size())
                        .thenComparing(FusionTreeRoute::summary, String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(1, limit))
                .toList();
    }

    private static AcquisitionPlan planRootRecipe(FusionCatalog catalog, FusionRecipe recipe,
                                                  Map<Integer, List<FusionRecipe>> recipesByOutput,
                                                  Map<PlanKey, AcquisitionPlan> cache, String nodePrefix) {
        // Seeding the path with the target stops any subtree from crafting the target again.
        Set<Integer> path = new HashSet<>();
        path.add(recipe.outputIndex());
        AcquisitionPlan left = planItem(catalog, recipe.leftIndex(), recipe.leftAmount(), recipesByOutput,
                DEFAULT_MAX_DEPTH, path, Map.of(), cache, nodePrefix + ":left");
        // The right input may only use the owned stock that the left subtree leaves over.
        AcquisitionPlan right = left == null ? null : planItem(catalog, recipe.rightIndex(), recipe.rightAmount(),
                recipesByOutput, DEFAULT_MAX_DEPTH, path, left.reservedOwned(), cache, nodePrefix + ":right");
        if (left == null || right == null) {
            return null;
        }
        FusionCatalog.Entry output = catalog.entry(recipe.outputIndex());
        double outputValue = output.priceKnown() ? output.unitPrice() * recipe.outputAmount() : 0D;
        double inputCost = left.cost() + right.cost();
        List<AppliedFusion> fusions = new ArrayList<>(left.appliedFusions());
        fusions.addAll(right.appliedFusions());
        // The root fusion always runs once, whatever its output amount.
        fusions.add(new AppliedFusion(recipe, 1));
        // The gain is output value minus input cost. The returned claims are the right side's,
        // which already include the left side's because the right side started from them.
        return new AcquisitionPlan(inputCost, left.unknownPrices() + right.unknownPrices(),
                new OptimizationNode(nodePrefix, OptimizationNode.Kind.FUSION,
                        "Fuse into " + recipe.outputAmount() + "× " + output.name(),
                        recipe.type().displayName() + " · final fusion",
                        outputValue, outputValue - inputCost, List.of(left.node(), right.node())),
                List.copyOf(fusions), right.reservedOwned());
    }

    private static AcquisitionPlan planItem(FusionCatalog catalog, int itemIndex, int amount,
                                            Map<Integer, List<FusionRecipe>> recipesByOutput,
                                            int depth, Set<Integer> path, Map<Integer, Integer> reservedOwned,
                                            Map<PlanKey, AcquisitionPlan> cache, String nodePrefix) {
        // Null means the item is already being crafted higher up in this branch. The caller then
        // abandons the whole recipe instead of looping.
        if (path.contains(itemIndex)) {
            return null;
        }
        // The key includes the path because cycle pruning depends on it, and the owned stock that
        // other branches already use. The same item and amount under another path or stock can
        // plan differently.
        PlanKey key = new PlanKey(itemIndex, amount, depth, Set.copyOf(path), Map.copyOf(reservedOwned));
        AcquisitionPlan cached = cache.get(key);
        if (cached != null) {
            // A cached plan is stored with placeholder ids and renamed under this branch's prefix,
            // so nodes in different parts of one tree keep distinct ids.
            return cached.withNodeIds(nodePrefix);
        }
        FusionCatalog.Entry item = catalog.entry(itemIndex);
        // Owned stock that other branches of the route do not already use covers the need first,
        // and only the remainder is priced. For example, needing 5 while owning 2 at 100 each
        // leaves 3 missing, for a direct cost of 300.
        int owned = Math.min(amount, Math.max(0, item.initialAmount() - reservedOwned.getOrDefault(itemIndex, 0)));
        int missing = Math.max(0, amount - owned);
        // Claims are copied before adding this item's share, so the caller's map and sibling
        // branches are not changed.
        Map<Integer, Integer> reserved = new HashMap<>(reservedOwned);
        if (owned > 0) {
            reserved.merge(itemIndex, owned, Integer::sum);
        }
        double directCost = item.priceKnown() ? item.unitPrice() * missing : 0D;
        String detail;
        if (missing == 0) {
            detail = "Use " + owned + " owned";
        } else if (owned > 0) {
            detail = "Use " + owned + " owned; acquire " + missing + " more";
        } else {
            detail = item.priceKnown() ? "Bazaar, hunting, or another source" : "Hunt or obtain directly";
        }
        // The direct plan counts an unknown price only when something must be bought without a
        // known price. It is the baseline that every recipe candidate has to beat.
        AcquisitionPlan best = new AcquisitionPlan(directCost, missing == 0 || item.priceKnown() ? 0 : 1,
                new OptimizationNode(nodePrefix + ":direct:" + itemIndex, OptimizationNode.Kind.INPUT,
                        "Acquire " + amount + "× " + item.name(), detail, directCost, 0D, List.of()),
                List.of(), Map.copyOf(reserved));
        if (depth <= 0) {
            return best;
        }

        // Each item gets its own path copy, so sibling branches do not see each other's ancestors.
        Set<Integer> nextPath = new HashSet<>(path);
        nextPath.add(itemIndex);
        List<FusionRecipe> candidates = recipesByOutput.getOrDefault(itemIndex, List.of());
        int candidateCount = Math.min(MAX_RECURSIVE_CANDIDATES, candidates.size());
        for (int candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
            if (Thread.currentThread().isInterrupted()) {
                return best;
            }
            FusionRecipe recipe = candidates.get(candidateIndex);
            // A recipe that consumes the very item it produces is skipped.
            if (recipe.leftIndex() == itemIndex || recipe.rightIndex() == itemIndex) {
                continue;
            }
            // Round up so the crafts cover the full missing amount
            int repetitions = (missing + recipe.outputAmount() - 1) / recipe.outputAmount();
            // Missing 5 with an output of 2 per craft gives 3 crafts, which make 6. When nothing
            // is missing, the count is 0: the candidate costs nothing but carries a fusion, so the
            // direct plan wins on fusion count.
            AcquisitionPlan candidate = planRecipe(catalog, recipe, repetitions, recipesByOutput,
                    depth - 1, nextPath, reserved, cache, nodePrefix + ":recipe:" + recipe.identity());
            // The strict comparison keeps the earlier plan on a full tie, so the direct plan beats
            // any equal recipe.
            if (candidate != null && compare(candidate, best) < 0) {
                best = candidate;
            }
        }
        // An interrupted search returns before this line, so partial results are never cached; the
        // stored copy gets placeholder ids that each cache hit replaces.
        cache.put(key, best.withNodeIds("cached:" + itemIndex + ":" + amount + ":" + depth));
        return best;
    }

    private static AcquisitionPlan planRecipe(FusionCatalog catalog, FusionRecipe recipe, int repetitions,
                                              Map<Integer, List<FusionRecipe>> recipesByOutput,
                                              int depth, Set<Integer> path, Map<Integer, Integer> reservedOwned,
                                              Map<PlanKey, AcquisitionPlan> cache, String nodePrefix) {
        // Input amounts scale with repetitions: 2 left per craft times 3 crafts needs 6.
        int leftAmount = recipe.leftAmount() * repetitions;
        int rightAmount = recipe.rightAmount() * repetitions;
        AcquisitionPlan left = planItem(catalog, recipe.leftIndex(), leftAmount, recipesByOutput,
                depth, path, reservedOwned, cache, nodePrefix + ":left");
        AcquisitionPlan right = left == null ? null : planItem(catalog, recipe.rightIndex(), rightAmount,
                recipesByOutput, depth, path, left.reservedOwned(), cache, nodePrefix + ":right");
        if (left == null || right == null) {
            return null;
        }
        FusionCatalog.Entry output = catalog.entry(recipe.outputIndex());
        // The value covers everything crafted, including any surplus from rounding the craft count
        // up.
        double outputValue = output.priceKnown() ? output.unitPrice() * recipe.outputAmount() * repetitions : 0D;
        double inputCost = left.cost() + right.cost();
        List<AppliedFusion> fusions = new ArrayList<>(left.appliedFusions());
        fusions.addAll(right.appliedFusions());
        fusions.add(new AppliedFusion(recipe, repetitions));
        String label = "Fuse into " + recipe.outputAmount() * repetitions + "× " + output.name();
        String detail = recipe.type().displayName() + " · " + repetitions + " craft"
                + (repetitions == 1 ? "" : "s");
        return new AcquisitionPlan(inputCost, left.unknownPrices() + right.unknownPrices(),
                new OptimizationNode(nodePrefix, OptimizationNode.Kind.FUSION, label, detail,
                        outputValue, outputValue - inputCost, List.of(left.node(), right.node())),
                List.copyOf(fusions), right.reservedOwned());
    }

    /**
     * Uses the same order as route sorting without the summary; a negative result means the left
     * plan is preferred.
     */
    private static int compare(AcquisitionPlan left, AcquisitionPlan right) {
        int unknownComparison = Integer.compare(left.unknownPrices(), right.unknownPrices());
        if (unknownComparison != 0) {
            return unknownComparison;
        }
        int costComparison = Double.compare(left.cost(), right.cost());
        if (costComparison != 0) {
            return costComparison;
        }
        return Integer.compare(left.appliedFusions().size(), right.appliedFusions().size());
    }

    /**
     * Groups recipes by output index, then sorts each group by unknown-price inputs, then
     * one-craft input cost, then identity. Ownership and sub-recipes are ignored here, and the
     * identity tie-break makes the order deterministic.
     */
    private static Map<Integer, List<FusionRecipe>> indexByOutput(FusionCatalog catalog, List<FusionRecipe> recipes) {
        Map<Integer, List<FusionRecipe>> result = new LinkedHashMap<>();
        for (FusionRecipe recipe : recipes) {
            result.computeIfAbsent(recipe.outputIndex(), ignored -> new ArrayList<>()).add(recipe);
        }
        Comparator<FusionRecipe> comparator = Comparator
                .comparingInt((FusionRecipe recipe) -> directUnknownPriceCount(catalog, recipe))
                .thenComparingDouble(recipe -> directInputCost(catalog, recipe))
                .thenComparing(FusionRecipe::identity);
        for (List<FusionRecipe> outputRecipes : result.values()) {
            outputRecipes.sort(comparator);
        }
        return result;
    }

    private static int directUnknownPriceCount(FusionCatalog catalog, FusionRecipe recipe) {
        int unknown = catalog.entry(recipe.leftIndex()).priceKnown() ? 0 : 1;
        if (!catalog.entry(recipe.rightIndex()).priceKnown()) {
            unknown++;
        }
        return unknown;
    }

    private static double directInputCost(FusionCatalog catalog, FusionRecipe recipe) {
        FusionCatalog.Entry left = catalog.entry(recipe.leftIndex());
        FusionCatalog.Entry right = catalog.entry(recipe.rightIndex());
        // The cost of buying both inputs for one craft at unit price; it only orders candidates
        // and never enters a plan's cost.
        return left.unitPrice() * recipe.leftAmount() + right.unitPrice() * recipe.rightAmount();
    }

    /**
     * The path and stock are stored as immutable copies, so later edits to the caller's
     * collections cannot alter cached keys.
     */
    private record PlanKey(int itemIndex, int amount, int depth, Set<Integer> path, Map<Integer, Integer> reservedOwned) {
    }

    /** reservedOwned holds the owned units by entry index that the route uses up to and including this plan. */
    private record AcquisitionPlan(double cost, int unknownPrices, OptimizationNode node,
                                   List<AppliedFusion> appliedFusions, Map<Integer, Integer> reservedOwned) {
        /**
         * Only node ids change; cost, unknown count, fusions and reserved stock carry over unchanged.
         */
        private AcquisitionPlan withNodeIds(String prefix) {
            return new AcquisitionPlan(cost, unknownPrices, copyNode(node, prefix), appliedFusions, reservedOwned);
        }

        private static OptimizationNode copyNode(OptimizationNode source, String id) {
            // Rebuilds the whole tree with ids derived from the prefix, so the cached original is
            // left unchanged. Under "p", children become "p:0" and "p:1", and grandchildren become
            // "p:0:0".
            List<OptimizationNode> children = new ArrayList<>();
            for (int index = 0; index < source.children().size(); index++) {
                children.add(copyNode(source.children().get(index), id + ":" + index));
            }
            return new OptimizationNode(id, source.kind(), source.label(), source.detail(),
                    source.value(), source.gain(), children);
        }
    }
}
