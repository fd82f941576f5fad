/*
 * Describes one numbered fusion in a plan: two input shards and one output, each with a per-fusion
 * amount, repeated some number of times. The constructor clamps the step number and repetitions to
 * at least 1 and the amounts to at least 0. It also replaces nulls with empty keys, placeholder
 * names and FusionType.ID, so the totals are never negative.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionType;

public record PlannerFusionStep(
        int stepNumber,
        FusionType type,
        String leftKey,
        String leftName,
        int leftAmountPerFusion,
        String rightKey,
        String rightName,
        int rightAmountPerFusion,
        String outputKey,
        String outputName,
        int outputAmountPerFusion,
        int repetitions
) {
    public PlannerFusionStep {
        stepNumber = Math.max(1, stepNumber);
        type = Objects.requireNonNullElse(type, FusionType.ID);
        leftKey = Objects.requireNonNullElse(leftKey, "");
        leftName = Objects.requireNonNullElse(leftName, "Unknown shard");
        leftAmountPerFusion = Math.max(0, leftAmountPerFusion);
        rightKey = Objects.requireNonNullElse(rightKey, "");
        rightName = Objects.requireNonNullElse(rightName, "Unknown shard");
        rightAmountPerFusion = Math.max(0, rightAmountPerFusion);
        outputKey = Objects.requireNonNullElse(outputKey, "");
        outputName = Objects.requireNonNullElse(outputName, "Unknown shard");
        outputAmountPerFusion = Math.max(0, outputAmountPerFusion);
        repetitions = Math.max(1, repetitions);
    }

    /**
     * Each total is the per-fusion amount times repetitions; for example, 2 left shards per fusion
     * over 5 repetitions needs 10.
     */
    public int totalLeftAmount() { return saturatedMultiply(leftAmountPerFusion, repetitions); }
    public int totalRightAmount() { return saturatedMultiply(rightAmountPerFusion, repetitions); }
    public int totalOutputAmount() { return saturatedMultiply(outputAmountPerFusion, repetitions); }

    /**
     * Multiplies in long and caps at Integer.MAX_VALUE; both operands are non-negative after
     * construction, so only the upper cap can be reached.
     */
    private static int saturatedMultiply(int left, int right) {
        long product = (long) left * (long) right;
        return product >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) product;
    }
}
