/*
 * Turns an ordered list of applied fusions into display nodes that show where every input came
 * from and what is left to sell. build first replays the fusions over per-shard stacks of lots:
 * owned shards form the bottom lot of each shard, each fusion consumes lots for its inputs, and
 * each fusion pushes a new lot for its output that records what fed it. Produced lots still
 * holding shards afterwards become OUTPUT roots, each expanding recursively into the fusions and
 * owned inputs behind it. Owned shards no step used go into one SELL group. Node ids come from a
 * counter kept for the builder's lifetime.
 */
package me.fenletro.skyblockcompanion.feature.shards.optimizer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;

public final class OptimizationTreeBuilder {
    /**
     * Never reset, so ids from successive builds on one instance keep increasing; for example, a
     * second call does not start again at output-1.
     */
    private final AtomicInteger idCounter = new AtomicInteger();

    public List<OptimizationNode> build(FusionCatalog catalog, List<AppliedFusion> operations) {
        // No fusions means no tree, even when shards are owned; callers get an empty list rather
        // than a sell group.
        if (operations.isEmpty()) {
            return List.of();
        }

        // Maps each shard index to a stack of lots, with the owned lot at the bottom and produced
        // lots pushed on top in step order.
        Map<Integer, Deque<Lot>> lotsByShard = new HashMap<>();
        for (FusionCatalog.Entry entry : catalog.entries()) {
            // Shards with no owned amount get no lot, so a demand for them is met from produced
            // lots or, failing that, attributed to owned shards in consume.
            if (entry.initialAmount() > 0) {
                lotsByShard.computeIfAbsent(entry.index(), ignored -> new ArrayDeque<>())
                        .addLast(new Lot(entry.index(), entry.initialAmount(), new InitialSource(entry.index())));
            }
        }

        // Steps are numbered from 1 in the order of operations; the numbers order the roots and
        // appear in node details.
        int stepNumber = 1;
        for (AppliedFusion applied : operations) {
            FusionRecipe recipe = applied.recipe();
            // Totals across all repetitions; for example, 5 repetitions of a recipe taking 2 left
            // shards need 10.
            int leftNeeded = recipe.leftAmount() * applied.repetitions();
            int rightNeeded = recipe.rightAmount() * applied.repetitions();
            List<Allocation> leftAllocations;
            List<Allocation> rightAllocations;

            if (recipe.leftIndex() == recipe.rightIndex()) {
                // Same shard on both sides: take everything at once, then split it between the slots
                List<Allocation> combined = consume(
                        lotsByShard,
                        recipe.leftIndex(),
                        leftNeeded + rightNeeded
                );
                // The first leftNeeded shards of the combined draw go to the left slot and the
                // rest go to the right. For example, left 2 and right 2 with 3 repetitions draw 12
                // shards, split 6 and 6 in draw order.
                leftAllocations = splitAllocations(combined, leftNeeded);
                rightAllocations = remainingAllocations(combined, leftNeeded);
            } else {
                // With different shards the two sides draw from separate stacks, so left and right
                // do not compete for the same lots.
                leftAllocations = consume(lotsByShard, recipe.leftIndex(), leftNeeded);
                rightAllocations = consume(lotsByShard, recipe.rightIndex(), rightNeeded);
            }

            // The source keeps its allocations, which point back at the sources that fed it, so
            // the tree can later be walked back from any output.
            OperationSource source = new OperationSource(
                    stepNumber++,
                    applied,
                    leftAllocations,
                    rightAllocations,
                    recipe.outputAmount() * applied.repetitions()
            );
            // The output lot goes on top of its shard's stack, so a later step needing that shard
            // takes it before any owned shards.
            lotsByShard.computeIfAbsent(recipe.outputIndex(), ignored -> new ArrayDeque<>())
                    .addLast(new Lot(recipe.outputIndex(), source.totalOutput(), source));
        }

        List<OptimizationNode> roots = new ArrayList<>();
        Set<OperationSource> renderedSources = new HashSet<>();
        List<Lot> finalProducedLots = new ArrayList<>();
        Map<Integer, Integer> directRemaining = new LinkedHashMap<>();

        // After all steps, any produced lot still holding shards becomes an output root. Owned
        // lots are summed per shard for the sell group.
        for (Map.Entry<Integer, Deque<Lot>> entry : lotsByShard.entrySet()) {
            for (Lot lot : entry.getValue()) {
                // Empty lots are not shown; for example, a recipe with zero output creates one.
                if (lot.remaining() <= 0) {
                    continue;
                }

                if (lot.source() instanceof OperationSource) {
                    finalProducedLots.add(lot);
                } else {
                    directRemaining.merge(lot.shardIndex(), lot.remaining(), Integer::sum);
                }
            }
        }

        // Latest steps first, then by value of the leftover output
        finalProducedLots.sort(Comparator
                .comparingInt((Lot lot) -> ((OperationSource) lot.source()).stepNumber())
                .reversed()
                .thenComparing(Comparator
                        .comparingDouble((Lot lot) -> catalog.entry(lot.shardIndex()).unitPrice() * lot.remaining())
                        .reversed())
        );

        // Each leftover lot becomes an OUTPUT root worth its unit price times the amount left.
        for (Lot lot : finalProducedLots) {
            FusionCatalog.Entry output = catalog.entry(lot.shardIndex());
            OperationSource source = (OperationSource) lot.source();
            // The shared renderedSources set means the first root to reach an operation renders it
            // in full and later roots only reference it. Sorting the latest steps first therefore
            // puts full subtrees under the final outputs.
            OptimizationNode fusion = renderOperation(
                    catalog,
                    source,
                    renderedSources,
                    "",
                    lot.remaining()
            );
            roots.add(new OptimizationNode(
                    nextId("output"),
                    OptimizationNode.Kind.OUTPUT,
                    "Sell " + output.name() + " ×" + lot.remaining(),
                    "Final fused output",
                    output.unitPrice() * lot.remaining(),
                    0.0,
                    List.of(fusion)
            ));
        }

        // Owned shards that no step consumed are grouped under one SELL root, ordered by total
        // value, highest first.
        if (!directRemaining.isEmpty()) {
            List<OptimizationNode> sellChildren = directRemaining.entrySet().stream()
                    .filter(entry -> entry.getValue() > 0)
                    .sorted(Comparator.comparingDouble((Map.Entry<Integer, Integer> entry) ->
                            catalog.entry(entry.getKey()).unitPrice() * entry.getValue()
                    ).reversed())
                    .map(entry -> sellNode(
                            catalog,
                            entry.getKey(),
                            entry.getValue(),
                            "Not used by the fusion plan"
                    ))
                    .toList();
            // The group value is the sum of its children's values, each one a unit price times an
            // amount.
            double sellValue = sellChildren.stream().mapToDouble(OptimizationNode::value).sum();
            // No group is added when no child passes the filter.
            if (!sellChildren.isEmpty()) {
                roots.add(new OptimizationNode(
                        nextId("sell-group"),
                        OptimizationNode.Kind.SELL,
                        "Sell remaining shards",
                        sellChildren.size() + (sellChildren.size() == 1 ? " shard type" : " shard types"),
                        sellValue,
                        0.0,
                        sellChildren
                ));
            }
        }

        return List.copyOf(roots);
    }

    /**
     * Builds the node for one fusion step and, through renderAllocations, the nodes for whatever
     * fed its left and right slots, recursing down to owned inputs. requestedAmount is how much of
     * this step's output the caller uses. It sets a reference's label and value and adds a note to
     * the full node's detail.
     */
    private OptimizationNode renderOperation(
            FusionCatalog catalog,
            OperationSource source,
            Set<OperationSource> renderedSources,
            String slotLabel,
            int requestedAmount
    ) {
        FusionRecipe recipe = source.applied().recipe();
        FusionCatalog.Entry output = catalog.entry(recipe.outputIndex());
        // Top-level calls pass an empty slot label, which gives "Create X" instead of "Left:
        // create X".
        String prefix = slotLabel.isBlank() ? "" : slotLabel + ": ";

        // An operation already shown elsewhere in the tree is only referenced
        if (!renderedSources.add(source)) {
            // The reference is valued at the requested amount, not the step's whole output; for
            // example, using 4 of an output priced 25 gives 100.
            return new OptimizationNode(
                    nextId("reference"),
                    OptimizationNode.Kind.INPUT,
                    prefix + "use " + output.name() + " ×" + requestedAmount,
                    "Produced in step " + source.stepNumber(),
                    output.unitPrice() * requestedAmount,
                    0.0,
                    List.of()
            );
        }

        // Left inputs are listed before right ones. Within a slot, produced inputs come before the
        // merged owned ones.
        List<OptimizationNode> children = new ArrayList<>();
        children.addAll(renderAllocations(catalog, source.leftAllocations(), renderedSources, "Left"));
        children.addAll(renderAllocations(catalog, source.rightAllocations(), renderedSources, "Right"));

        // Every allocation is priced at its shard's catalog price, whether it was owned or
        // produced.
        double inputValue = source.leftAllocations().stream()
                .mapToDouble(allocation -> allocationValue(catalog, allocation))
                .sum()
                + source.rightAllocations().stream()
                .mapToDouble(allocation -> allocationValue(catalog, allocation))
                .sum();
        // Gain is this step's whole output value minus its input value, even when only part of the
        // output is used; for example, 4 outputs at 30 from inputs worth 90 give 120 − 90 = 30.
        double outputValue = output.unitPrice() * source.totalOutput();
        String detail = recipe.type().displayName()
                + " · step " + source.stepNumber()
                + " · repeat " + source.applied().repetitions() + "×";
        // For example, the detail reads "use 4 of 10" when a root or a later step takes only part
        // of the output.
        if (requestedAmount < source.totalOutput()) {
            detail += " · use " + requestedAmount + " of " + source.totalOutput();
        }

        String action = slotLabel.isBlank() ? "Create " : prefix + "create ";
        return new OptimizationNode(
                nextId("fusion"),
                OptimizationNode.Kind.FUSION,
                action + output.name() + " ×" + source.totalOutput(),
                detail,
                outputValue,
                outputValue - inputValue,
                children
        );
    }

    /**
     * Expands one slot's allocations. Each produced allocation becomes a nested fusion node. Owned
     * allocations are merged per shard into one INPUT node, so owned draws of 3 and 2 of one shard
     * show as a single ×5 node.
     */
    private List<OptimizationNode> renderAllocations(
            FusionCatalog catalog,
            List<Allocation> allocations,
            Set<OperationSource> renderedSources,
            String slotLabel
    ) {
        List<OptimizationNode> nodes = new ArrayList<>();
        Map<Integer, Integer> initialAmounts = new LinkedHashMap<>();

        for (Allocation allocation : allocations) {
            if (allocation.source() instanceof OperationSource operationSource) {
                nodes.add(renderOperation(
                        catalog,
                        operationSource,
                        renderedSources,
                        slotLabel,
                        allocation.amount()
                ));
            } else {
                initialAmounts.merge(allocation.shardIndex(), allocation.amount(), Integer::sum);
            }
        }

        for (Map.Entry<Integer, Integer> initial : initialAmounts.entrySet()) {
            FusionCatalog.Entry entry = catalog.entry(initial.getKey());
            nodes.add(new OptimizationNode(
                    nextId("input"),
                    OptimizationNode.Kind.INPUT,
                    slotLabel + ": " + entry.name() + " ×" + initial.getValue(),
                    "Owned shard input",
                    entry.unitPrice() * initial.getValue(),
                    0.0,
                    List.of()
            ));
        }

        return nodes;
    }

    /**
     * A leaf SELL node valued at the unit price times the amount.
     */
    private OptimizationNode sellNode(
            FusionCatalog catalog,
            int shardIndex,
            int amount,
            String detail
    ) {
        FusionCatalog.Entry entry = catalog.entry(shardIndex);
        return new OptimizationNode(
                nextId("sell"),
                OptimizationNode.Kind.SELL,
                "Sell " + entry.name() + " ×" + amount,
                detail,
                entry.unitPrice() * amount,
                0.0,
                List.of()
        );
    }

    private static double allocationValue(FusionCatalog catalog, Allocation allocation) {
        return catalog.entry(allocation.shardIndex()).unitPrice() * allocation.amount();
    }

    // Takes from the most recently added lots first; any shortfall is attributed to owned shards
    private static List<Allocation> consume(
            Map<Integer, Deque<Lot>> lotsByShard,
            int shardIndex,
            int amount
    ) {
        // A zero or negative request consumes nothing, which covers a recipe side with amount 0.
        if (amount <= 0) {
            return List.of();
        }

        // Creates the stack if the shard had none, so the loop below simply finds it empty.
        Deque<Lot> lots = lotsByShard.computeIfAbsent(shardIndex, ignored -> new ArrayDeque<>());
        List<Allocation> allocations = new ArrayList<>();
        int remaining = amount;

        // Always draws from the top lot. For example, with an owned lot of 5 under a produced lot
        // of 3, a request for 6 takes 3 produced and then 3 owned, leaving 2 owned.
        while (remaining > 0 && !lots.isEmpty()) {
            Lot lot = lots.peekLast();
            // Discards a drained lot still on the stack, such as an empty output lot.
            if (lot.remaining() <= 0) {
                lots.removeLast();
                continue;
            }

            int consumed = Math.min(remaining, lot.remaining());
            allocations.add(new Allocation(shardIndex, consumed, lot.source()));
            // Mutates the shared lot, so later steps and the leftover pass see the reduced amount.
            lot.consume(consumed);
            remaining -= consumed;

            if (lot.remaining() == 0) {
                lots.removeLast();
            }
        }

        // Demand beyond every lot is attributed to owned shards through a fresh source that no lot
        // holds. It shows as owned input but never lowers any leftover.
        if (remaining > 0) {
            allocations.add(new Allocation(shardIndex, remaining, new InitialSource(shardIndex)));
        }
        return List.copyOf(allocations);
    }

    /**
     * Takes allocations in order until firstAmount is covered, cutting the last one short; for
     * example, allocations of 4 and 8 with firstAmount 6 give 4 and 2.
     */
    private static List<Allocation> splitAllocations(List<Allocation> allocations, int firstAmount) {
        List<Allocation> result = new ArrayList<>();
        int remaining = firstAmount;

        for (Allocation allocation : allocations) {
            if (remaining <= 0) {
                break;
            }

            int used = Math.min(remaining, allocation.amount());
            result.add(new Allocation(allocation.shardIndex(), used, allocation.source()));
            remaining -= used;
        }
        return List.copyOf(result);
    }

    /**
     * Counterpart of splitAllocations: skips the first skippedAmount units and keeps the rest. For
     * allocations of 4 and 8 with skippedAmount 6, it returns 6 from the second one.
     */
    private static List<Allocation> remainingAllocations(List<Allocation> allocations, int skippedAmount) {
        List<Allocation> result = new ArrayList<>();
        int remainingSkip = skippedAmount;

        for (Allocation allocation : allocations) {
            if (remainingSkip >= allocation.amount()) {
                remainingSkip -= allocation.amount();
                continue;
            }

            int amount = allocation.amount() - remainingSkip;
            remainingSkip = 0;
            result.add(new Allocation(allocation.shardIndex(), amount, allocation.source()));
        }
        return List.copyOf(result);
    }

    /**
     * Gives ids such as "fusion-7"; the number is shared across all prefixes.
     */
    private String nextId(String prefix) {
        return prefix + "-" + idCounter.incrementAndGet();
    }

    /**
     * Marks shards as either owned or made by a fusion step. OperationSource does not override
     * equals, so renderedSources tracks steps by identity, and two steps never merge.
     */
    private sealed interface Source
            permits InitialSource, OperationSource {
    }

    private record InitialSource(int shardIndex) implements Source {
    }

    /**
     * One replayed fusion step: the allocations that fed each slot and the total output across all
     * repetitions.
     */
    private static final class OperationSource implements Source {
        private final int stepNumber;
        private final AppliedFusion applied;
        private final List<Allocation> leftAllocations;
        private final List<Allocation> rightAllocations;
        private final int totalOutput;

        private OperationSource(
                int stepNumber,
                AppliedFusion applied,
                List<Allocation> leftAllocations,
                List<Allocation> rightAllocations,
                int totalOutput
        ) {
            this.stepNumber = stepNumber;
            this.applied = applied;
            // The allocation lists are copied into immutable lists, so later changes to the
            // caller's lists do not affect the step.
            this.leftAllocations = List.copyOf(leftAllocations);
            this.rightAllocations = List.copyOf(rightAllocations);
            this.totalOutput = totalOutput;
        }

        int stepNumber() {
            return stepNumber;
        }

        AppliedFusion applied() {
            return applied;
        }

        List<Allocation> leftAllocations() {
            return leftAllocations;
        }

        List<Allocation> rightAllocations() {
            return rightAllocations;
        }

        int totalOutput() {
            return totalOutput;
        }
    }

    /**
     * An amount of one shard taken from one source for one slot of a step.
     */
    private record Allocation(int shardIndex, int amount, Source source) {
    }

    /**
     * A quantity of one shard from one source; remaining drops as later steps consume from it.
     */
    private static final class Lot {
        private final int shardIndex;
        private final Source source;
        private int remaining;

        private Lot(int shardIndex, int remaining, Source source) {
            this.shardIndex = shardIndex;
            this.remaining = remaining;
            this.source = source;
        }

        int shardIndex() {
            return shardIndex;
        }

        int remaining() {
            return remaining;
        }

        Source source() {
            return source;
        }

        void consume(int amount) {
            // Clamps at zero, so asking for more than remains empties the lot instead of going
            // negative.
            remaining = Math.max(0, remaining - amount);
        }
    }
}
