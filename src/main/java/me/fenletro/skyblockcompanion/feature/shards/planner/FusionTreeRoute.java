/*
 * Holds one fusion route toward a target shard: its identifiers, display text, estimated input
 * cost and output value, the number of unknown prices, the root optimization node and the ordered
 * instructions. The compact constructor normalizes the fields so that readers need no null checks.
 */
package me.fenletro.skyblockcompanion.feature.shards.planner;

import java.util.List;
import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.shards.optimizer.FusionInstruction;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.OptimizationNode;

/**
 * Fusion route towards a target shard, with its instructions and estimated value.
 */
public record FusionTreeRoute(String id, String targetKey, String targetName, String summary,
                              double estimatedInputCost, double estimatedOutputValue,
                              int unknownPriceCount, OptimizationNode root,
                              List<FusionInstruction> instructions) {
    public FusionTreeRoute {
        id = Objects.requireNonNullElse(id, "");
        targetKey = Objects.requireNonNullElse(targetKey, "");
        targetName = Objects.requireNonNullElse(targetName, "Unknown shard");
        summary = Objects.requireNonNullElse(summary, "");
        // A negative count is clamped to zero. The root must not be null.
        unknownPriceCount = Math.max(0, unknownPriceCount);
        root = Objects.requireNonNull(root, "root");
        // List.copyOf throws on a null list or on null elements, and later changes to the caller's
        // list do not reach the route.
        instructions = List.copyOf(instructions);
    }

    /**
     * Gain is value minus cost, for example 500 minus 320 gives 180. It is negative when the
     * inputs cost more than the output is worth.
     */
    public double estimatedGain() {
        return estimatedOutputValue - estimatedInputCost;
    }
}
