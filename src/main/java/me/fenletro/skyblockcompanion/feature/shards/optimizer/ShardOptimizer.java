/*
 * Finds the sequence of shard fusions that raises the catalog value of a shard inventory the most,
 * using a best-first branch-and-bound search over count vectors. Before searching, each shard gets
 * an optimistic "potential" unit value by propagating output values back to recipe inputs. Search
 * nodes are ordered by the upper bound those potentials give and pruned once that bound cannot
 * beat the best value found by more than EPSILON. Each expansion builds candidate ID, special and
 * chameleon recipes from the shards on hand and applies the best-scoring ones at several
 * repetition counts. Stopping early for depth, state, time or interrupt limits marks the result
 * incomplete; the best node's parent chain is turned into a merged list of fusions.
 */
package me.fenletro.skyblockcompanion.feature.shards.optimizer;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionType;

public final class ShardOptimizer {
    /**
     * Tolerance used everywhere a value must beat another: an improvement only counts if it
     * exceeds the other value by more than 0.01.
     */
    private static final double EPSILON = 0.01;
    private static final int DEFAULT_MAX_DEPTH = 16;
    private static final int DEFAULT_MAX_STATES = 150_000;
    private static final Duration DEFAULT_TIME_LIMIT = Duration.ofMillis(2_000);
    /**
     * Candidates arrive sorted by potential gain, descending, so this cap drops the least
     * promising recipes of a state.
     */
    private static final int MAX_CANDIDATE_RECIPES_PER_STATE = 128;

    /**
     * Uses the defaults of 16 fusion steps, 150,000 polled states, two seconds and no blocked
     * recipes.
     */
    public SearchResult optimize(FusionCatalog catalog) {
        return optimize(catalog, DEFAULT_MAX_DEPTH, DEFAULT_MAX_STATES, DEFAULT_TIME_LIMIT, Set.of());
    }

    public SearchResult optimize(FusionCatalog catalog, int maxDepth, int maxStates, Duration timeLimit) {
        return optimize(catalog, maxDepth, maxStates, timeLimit, Set.of());
    }

    public SearchResult optimize(FusionCatalog catalog, int maxDepth, int maxStates, Duration timeLimit,
                                 Set<FusionRecipeKey> blockedRecipes) {
        // A null blocked set becomes empty, and the set is copied into an immutable snapshot for
        // the whole search.
        Set<FusionRecipeKey> blocked = Set.copyOf(blockedRecipes == null ? Set.of() : blockedRecipes);
        int[] initialCounts = catalog.initialCounts();
        double directValue = catalog.value(initialCounts);
        // With no catalog entries or no shards there is nothing to fuse, so the start value is
        // returned as both values with zero visits and complete set to true.
        if (catalog.size() == 0 || Arrays.stream(initialCounts).sum() == 0) {
            return new SearchResult(directValue, directValue, initialCounts, List.of(), true, 0);
        }

        // Computed once per call and shared by every upper-bound calculation and candidate score
        // below.
        double[] potentialUnitValues = calculatePotentialUnitValues(catalog);
        Instant deadline = Instant.now().plus(timeLimit);
        // Highest upper bound is polled first; equal bounds are broken by the higher current
        // value.
        PriorityQueue<SearchNode> queue = new PriorityQueue<>(Comparator
                .comparingDouble(SearchNode::upperBound).reversed()
                .thenComparing(Comparator.comparingDouble(SearchNode::value).reversed()));
        // Records the shallowest depth at which each count vector was enqueued; reaching the same
        // vector again at that depth or deeper is skipped, because it offers no shorter path.
        Map<StateKey, Integer> shallowestDepthByState = new HashMap<>();

        SearchNode start = new SearchNode(initialCounts, directValue,
                upperBound(catalog, initialCounts, potentialUnitValues), 0, null, null);
        queue.add(start);
        shallowestDepthByState.put(new StateKey(initialCounts), 0);

        // The unfused start is the fallback answer, so an empty operation list means no fusion
        // beat the inventory's current value.
        SearchNode best = start;
        int visitedStates = 0;
        boolean complete = true;

        while (!queue.isEmpty()) {
            if (Thread.currentThread().isInterrupted()) {
                complete = false;
                break;
            }
            // maxStates counts every polled node, including those pruned straight away on the next
            // check.
            if (visitedStates >= maxStates || Instant.now().isAfter(deadline)) {
                complete = false;
                break;
            }

            SearchNode current = queue.poll();
            visitedStates++;
            // Re-checked on poll because best may have improved after this node was enqueued.
            if (current.upperBound() <= best.value() + EPSILON) {
                continue;
            }
            if (current.value() > best.value() + EPSILON) {
                best = current;
            }
            // A node at the depth limit can still be the best answer but is not expanded; since
            // deeper paths went unexplored the search is no longer complete.
            if (current.depth() >= maxDepth) {
                complete = false;
                continue;
            }

            List<ScoredRecipe> candidates = generateCandidates(catalog, current.counts(),
                    potentialUnitValues, blocked);
            int candidateLimit = Math.min(MAX_CANDIDATE_RECIPES_PER_STATE, candidates.size());
            for (int candidateIndex = 0; candidateIndex < candidateLimit; candidateIndex++) {
                FusionRecipe recipe = candidates.get(candidateIndex).recipe();
                int maxRepetitions = recipe.maxRepetitions(current.counts());
                for (int repetitions : repetitionOptions(maxRepetitions)) {
                    int[] nextCounts = apply(current.counts(), recipe, repetitions);
                    double nextValue = catalog.value(nextCounts);
                    double nextUpperBound = upperBound(catalog, nextCounts, potentialUnitValues);
                    // Pruned children are not written to the depth map, so the same state can
                    // still be enqueued later through another path.
                    if (nextUpperBound <= best.value() + EPSILON) {
                        continue;
                    }

                    int nextDepth = current.depth() + 1;
                    StateKey stateKey = new StateKey(nextCounts);
                    Integer knownDepth = shallowestDepthByState.get(stateKey);
                    if (knownDepth != null && knownDepth <= nextDepth) {
                        continue;
                    }
                    shallowestDepthByState.put(stateKey, nextDepth);

                    SearchNode next = new SearchNode(nextCounts, nextValue, nextUpperBound, nextDepth, current,
                            new AppliedFusion(recipe, repetitions));
                    // Best is updated when a child is generated, not only when polled, so later
                    // pruning tightens sooner.
                    if (nextValue > best.value() + EPSILON) {
                        best = next;
                    }
                    queue.add(next);
                }
            }
        }

        // Leftover nodes mean a limit stopped the search before every branch was settled.
        if (!queue.isEmpty()) {
            complete = false;
        }
        List<AppliedFusion> operations = reconstruct(best);
        return new SearchResult(directValue, best.value(), best.counts().clone(),
                mergeConsecutive(operations), complete, visitedStates);
    }

    /**
     * Collects recipes usable with the current counts, keyed by recipe identity so each one
     * appears once with its highest gain, then sorts them by potential gain, highest first.
     */
    private static List<ScoredRecipe> generateCandidates(FusionCatalog catalog, int[] counts,
                                                         double[] potentialUnitValues,
                                                         Set<FusionRecipeKey> blockedRecipes) {
        List<Integer> present = new ArrayList<>();
        for (FusionCatalog.Entry entry : catalog.entries()) {
            if (counts[entry.index()] > 0) {
                present.add(entry.index());
            }
        }
        Map<String, ScoredRecipe> unique = new HashMap<>();

        for (int leftIndex : present) {
            FusionCatalog.Entry left = catalog.entry(leftIndex);
            // ID fusion turns the left shard into the shard named by its idResult; it is skipped
            // when that name has no catalog entry or the left count is below its required amount.
            // The right side may be any present shard, the left one included.
            int outputIndex = catalog.indexOfName(left.metadata().idResult());
            if (outputIndex < 0 || counts[leftIndex] < left.requiredInputAmount()) {
                continue;
            }
            for (int rightIndex : present) {
                FusionCatalog.Entry right = catalog.entry(rightIndex);
                FusionRecipe recipe = new FusionRecipe(FusionType.ID, leftIndex,
                        left.requiredInputAmount(), rightIndex, right.requiredInputAmount(), outputIndex, 1);
                addCandidate(catalog, counts, potentialUnitValues, blockedRecipes, unique, recipe);
            }
        }

        // Special targets accept any present pair matching both input patterns and yield two
        // output shards.
        for (FusionCatalog.SpecialTarget target : catalog.specialTargets()) {
            for (int leftIndex : present) {
                FusionCatalog.Entry left = catalog.entry(leftIndex);
                if (!target.input1().matches(left.metadata())) {
                    continue;
                }
                for (int rightIndex : present) {
                    FusionCatalog.Entry right = catalog.entry(rightIndex);
                    if (!target.input2().matches(right.metadata())) {
                        continue;
                    }
                    FusionRecipe recipe = new FusionRecipe(FusionType.SPECIAL, leftIndex,
                            left.requiredInputAmount(), rightIndex, right.requiredInputAmount(),
                            target.outputIndex(), 2);
                    addCandidate(catalog, counts, potentialUnitValues, blockedRecipes, unique, recipe);
                }
            }
        }

        // Chameleon fusion needs at least one chameleon on hand; negative output indices returned
        // for a second shard are skipped.
        int chameleonIndex = catalog.chameleonIndex();
        if (chameleonIndex >= 0 && counts[chameleonIndex] > 0) {
            FusionCatalog.Entry chameleon = catalog.entry(chameleonIndex);
            for (int secondIndex : present) {
                FusionCatalog.Entry second = catalog.entry(secondIndex);
                for (int outputIndex : catalog.chameleonOutputs(secondIndex)) {
                    if (outputIndex < 0) {
                        continue;
                    }
                    FusionRecipe recipe = new FusionRecipe(FusionType.CHAMELEON, chameleonIndex,
                            chameleon.requiredInputAmount(), secondIndex, second.requiredInputAmount(),
                            outputIndex, 1);
                    addCandidate(catalog, counts, potentialUnitValues, blockedRecipes, unique, recipe);
                }
            }
        }

        return unique.values().stream()
                .sorted(Comparator.comparingDouble(ScoredRecipe::potentialGain).reversed())
                .toList();
    }

    /**
     * Drops recipes that are blocked, cannot run even once, or involve an unpriced shard. Gain
     * compares inputs at market price with output at potential value: for example 5 × 10 + 5 × 10
     * = 100 of input against 1 × 120 of output gives a gain of 20 and is kept, while a gain of
     * 0.01 or less is dropped.
     */
    private static void addCandidate(FusionCatalog catalog, int[] counts, double[] potentialUnitValues,
                                     Set<FusionRecipeKey> blockedRecipes,
                                     Map<String, ScoredRecipe> unique, FusionRecipe recipe) {
        if (blockedRecipes.contains(FusionRecipeKey.from(catalog, recipe)) ||
                recipe.maxRepetitions(counts) <= 0) {
            return;
        }
        FusionCatalog.Entry left = catalog.entry(recipe.leftIndex());
        FusionCatalog.Entry right = catalog.entry(recipe.rightIndex());
        FusionCatalog.Entry output = catalog.entry(recipe.outputIndex());
        if (!left.priceKnown() || !right.priceKnown() || !output.priceKnown()) {
            return;
        }
        double inputValue = recipe.leftAmount() * left.unitPrice()
                + recipe.rightAmount() * right.unitPrice();
        double potentialOutputValue = recipe.outputAmount() * potentialUnitValues[recipe.outputIndex()];
        double potentialGain = potentialOutputValue - inputValue;
        if (potentialGain <= EPSILON) {
            return;
        }
        ScoredRecipe scored = new ScoredRecipe(recipe, potentialGain);
        // When two families build the same recipe identity, the entry with the larger gain is
        // kept.
        unique.merge(recipe.identity(), scored, (current, replacement) ->
                replacement.potentialGain() > current.potentialGain() ? replacement : current);
    }

    /**
     * Works on a copy so the parent node's counts stay unchanged; when left and right are the same
     * shard, both subtractions hit the same slot.
     */
    private static int[] apply(int[] counts, FusionRecipe recipe, int repetitions) {
        int[] result = counts.clone();
        result[recipe.leftIndex()] -= recipe.leftAmount() * repetitions;
        result[recipe.rightIndex()] -= recipe.rightAmount() * repetitions;
        result[recipe.outputIndex()] += recipe.outputAmount() * repetitions;
        return result;
    }

    /**
     * Up to 12 repetitions every count is tried; above that only a sampled set is tried. For 20
     * that is 1, 2, 3, 4, 6, 8, 5, 10, 19 and 20, and duplicates collapse, so 13 gives 1, 2, 3, 4,
     * 6, 8, 12 and 13.
     */
    private static List<Integer> repetitionOptions(int maxRepetitions) {
        if (maxRepetitions <= 0) {
            return List.of();
        }
        if (maxRepetitions <= 12) {
            List<Integer> all = new ArrayList<>(maxRepetitions);
            for (int value = 1; value <= maxRepetitions; value++) {
                all.add(value);
            }
            return all;
        }
        Set<Integer> options = new LinkedHashSet<>();
        options.add(1);
        options.add(2);
        options.add(3);
        options.add(4);
        options.add(6);
        options.add(8);
        options.add(maxRepetitions / 4);
        options.add(maxRepetitions / 2);
        options.add(maxRepetitions - 1);
        options.add(maxRepetitions);
        options.removeIf(value -> value <= 0 || value > maxRepetitions);
        return List.copyOf(options);
    }

    /**
     * Starts each shard at its market unit price and, for at most 10 rounds, raises an input's
     * value to what its output is worth per input shard. For example an output worth 100 reached
     * from 4 inputs lifts an input priced 20 to 25. Stops early once a round changes nothing
     * beyond EPSILON.
     */
    private static double[] calculatePotentialUnitValues(FusionCatalog catalog) {
        double[] potential = new double[catalog.size()];
        for (FusionCatalog.Entry entry : catalog.entries()) {
            potential[entry.index()] = entry.unitPrice();
        }

        for (int iteration = 0; iteration < 10; iteration++) {
            boolean changed = false;
            for (FusionCatalog.Entry left : catalog.entries()) {
                int output = catalog.indexOfName(left.metadata().idResult());
                if (output >= 0) {
                    // Math.max(1, ...) keeps the division defined when the required amount is zero
                    // or negative.
                    double candidate = potential[output] / Math.max(1, left.requiredInputAmount());
                    if (candidate > potential[left.index()] + EPSILON) {
                        potential[left.index()] = candidate;
                        changed = true;
                    }
                }
            }

            for (FusionCatalog.SpecialTarget target : catalog.specialTargets()) {
                // Doubled because a special fusion yields two output shards.
                double outputValue = potential[target.outputIndex()] * 2D;
                for (FusionCatalog.Entry entry : catalog.entries()) {
                    if (target.input1().matches(entry.metadata()) ||
                            target.input2().matches(entry.metadata())) {
                        double candidate = outputValue / Math.max(1, entry.requiredInputAmount());
                        if (candidate > potential[entry.index()] + EPSILON) {
                            potential[entry.index()] = candidate;
                            changed = true;
                        }
                    }
                }
            }

            int chameleonIndex = catalog.chameleonIndex();
            if (chameleonIndex >= 0) {
                for (FusionCatalog.Entry second : catalog.entries()) {
                    for (int output : catalog.chameleonOutputs(second.index())) {
                        if (output < 0) {
                            continue;
                        }
                        double secondCandidate = potential[output] / Math.max(1, second.requiredInputAmount());
                        if (secondCandidate > potential[second.index()] + EPSILON) {
                            potential[second.index()] = secondCandidate;
                            changed = true;
                        }
                        // A chameleon is worth as much as its most valuable reachable output,
                        // since it is the fixed partner in every chameleon recipe.
                        if (potential[output] > potential[chameleonIndex] + EPSILON) {
                            potential[chameleonIndex] = potential[output];
                            changed = true;
                        }
                    }
                }
            }

            if (!changed) {
                break;
            }
        }
        return potential;
    }

    /**
     * Values every held shard at the larger of its market and potential price. Negative counts add
     * nothing, and the search prunes any node whose estimate cannot beat the best value.
     */
    private static double upperBound(FusionCatalog catalog, int[] counts, double[] potentialUnitValues) {
        double value = 0D;
        for (FusionCatalog.Entry entry : catalog.entries()) {
            value += Math.max(0, counts[entry.index()]) * Math.max(entry.unitPrice(),
                    potentialUnitValues[entry.index()]);
        }
        return value;
    }

    /**
     * Walks parent links from the chosen node back to the root, whose operation is null,
     * prepending each step so the list runs from the first fusion to the last.
     */
    private static List<AppliedFusion> reconstruct(SearchNode node) {
        ArrayDeque<AppliedFusion> reversed = new ArrayDeque<>();
        SearchNode current = node;
        while (current != null && current.operation() != null) {
            reversed.addFirst(current.operation());
            current = current.parent();
        }
        return List.copyOf(reversed);
    }

    /**
     * Adjacent steps with the same recipe identity are summed into one, so A×3, A×2, B×1 becomes
     * A×5, B×1; steps of the same recipe that are not adjacent stay separate.
     */
    private static List<AppliedFusion> mergeConsecutive(List<AppliedFusion> operations) {
        if (operations.isEmpty()) {
            return List.of();
        }
        List<AppliedFusion> merged = new ArrayList<>();
        for (AppliedFusion operation : operations) {
            if (!merged.isEmpty()) {
                AppliedFusion previous = merged.getLast();
                if (previous.recipe().identity().equals(operation.recipe().identity())) {
                    merged.set(merged.size() - 1,
                            new AppliedFusion(previous.recipe(), previous.repetitions() + operation.repetitions()));
                    continue;
                }
            }
            merged.add(operation);
        }
        return List.copyOf(merged);
    }

    /**
     * The compact constructor and the finalCounts accessor both copy, so callers cannot change the
     * stored counts or operations.
     */
    public record SearchResult(double directValue, double optimizedValue, int[] finalCounts,
                               List<AppliedFusion> operations, boolean complete, int visitedStates) {
        public SearchResult {
            finalCounts = finalCounts.clone();
            operations = List.copyOf(operations);
        }

        @Override
        public int[] finalCounts() {
            return finalCounts.clone();
        }

        /**
         * Needs a gain above EPSILON and at least one fusion, so a result equal to the starting
         * value is never profitable.
         */
        public boolean profitable() {
            return optimizedValue > directValue + EPSILON && !operations.isEmpty();
        }
    }

    private record ScoredRecipe(FusionRecipe recipe, double potentialGain) {
    }

    /**
     * Parent and operation link each node to the step that produced it; the root has neither.
     * Counts arrays are created fresh by apply and never written afterwards.
     */
    private record SearchNode(int[] counts, double value, double upperBound, int depth, SearchNode parent,
                              AppliedFusion operation) {
    }

    /**
     * Wraps a count vector so that it can serve as a HashMap key, because arrays compare by
     * identity. It copies the counts and computes the hash once at construction.
     */
    private static final class StateKey {
        private final int[] counts;
        private final int hashCode;

        private StateKey(int[] counts) {
            this.counts = counts.clone();
            this.hashCode = Arrays.hashCode(this.counts);
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof StateKey other && Arrays.equals(counts, other.counts);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
