/*
 * Describes one step of a fusion plan in display form: both input shards, the output, per-fusion
 * amounts, the repetition count and the input and output values. from() resolves a recipe's
 * catalog indices into keys, names and unit prices. Totals and gain are then derived from the
 * stored per-fusion amounts and values. recipeKey rebuilds a key from the three shard keys.
 */
package me.fenletro.skyblockcompanion.feature.shards.optimizer;

import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionType;

public record FusionInstruction(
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
        int repetitions,
        double inputValue,
        double outputValue
) {
    /**
     * Nulls and out-of-range numbers are normalised so every instance can be displayed: step and
     * repetitions at least 1, amounts at least 0, a missing type becomes ID, missing keys become
     * empty and missing names become "Unknown shard".
     */
    public FusionInstruction {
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

    public static FusionInstruction from(FusionCatalog catalog, AppliedFusion applied, int stepNumber) {
        FusionRecipe recipe = applied.recipe();
        FusionCatalog.Entry left = catalog.entry(recipe.leftIndex());
        FusionCatalog.Entry right = catalog.entry(recipe.rightIndex());
        FusionCatalog.Entry output = catalog.entry(recipe.outputIndex());
        int repetitions = applied.repetitions();
        // Values cover all repetitions. For example, 3 repetitions of 2 left shards at 10 plus 1
        // right shard at 40 give 3 × (20 + 40) = 180.
        double inputValue = repetitions * (
                left.unitPrice() * recipe.leftAmount()
                        + right.unitPrice() * recipe.rightAmount()
        );
        // Continuing the example, 1 output at 100 per fusion gives 3 × 100 = 300, so gain()
        // returns 120.
        double outputValue = repetitions * output.unitPrice() * recipe.outputAmount();

        return new FusionInstruction(
                stepNumber,
                recipe.type(),
                left.key(),
                left.name(),
                recipe.leftAmount(),
                right.key(),
                right.name(),
                recipe.rightAmount(),
                output.key(),
                output.name(),
                recipe.outputAmount(),
                repetitions,
                inputValue,
                outputValue
        );
    }

    public int totalLeftAmount() {
        return leftAmountPerFusion * repetitions;
    }

    public int totalRightAmount() {
        return rightAmountPerFusion * repetitions;
    }

    public int totalOutputAmount() {
        return outputAmountPerFusion * repetitions;
    }

    /**
     * Positive when the fused output is worth more than selling the inputs at the catalog prices.
     */
    public double gain() {
        return outputValue - inputValue;
    }

    /**
     * True when both slots hold the same shard key, which includes the case where both keys are
     * empty.
     */
    public boolean usesSameInputShard() {
        return leftKey.equals(rightKey);
    }

    public FusionRecipeKey recipeKey() {
        return new FusionRecipeKey(leftKey, rightKey, outputKey);
    }
}
