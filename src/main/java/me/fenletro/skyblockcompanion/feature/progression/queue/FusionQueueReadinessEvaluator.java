/*
 * Compares the current step of a fusion queue against a shard inventory snapshot and produces a
 * readiness report. It returns an unavailable result when there is no current step or no live
 * inventory. Otherwise it merges the step's left and right inputs by normalized key, looks up how
 * many of each are owned and summarizes the shortfall. Requirements cover a single fusion of the
 * step, not all of its repetitions.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.progression.ProgressionKeys;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerFusionStep;
import me.fenletro.skyblockcompanion.feature.shards.model.OwnedShard;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;

public final class FusionQueueReadinessEvaluator {
    private FusionQueueReadinessEvaluator() {
    }

    public static FusionQueueReadiness evaluate(FusionQueueSnapshot queue, ShardInventorySnapshot inventory) {
        Objects.requireNonNull(queue, "queue");
        Objects.requireNonNull(inventory, "inventory");
        PlannerFusionStep step = queue.currentStep();
        if (step == null) {
            return FusionQueueReadiness.unavailable(queue.detail());
        }
        // An inventory with an unavailable source, or a capture time still at Instant.EPOCH,
        // counts as never captured.
        if (!inventory.skyblockerAvailable() || inventory.capturedAt().equals(Instant.EPOCH)) {
            return FusionQueueReadiness.unavailable("A live shard inventory snapshot is not available yet.");
        }

        // Insertion order keeps the left input ahead of the right. If both sides are the same
        // shard they merge into one entry, e.g. 2 on the left plus 3 on the right gives one input
        // requiring 5.
        LinkedHashMap<String, InputRequirement> requirements = new LinkedHashMap<>();
        addRequirement(requirements, step.leftKey(), step.leftName(), step.leftAmountPerFusion());
        addRequirement(requirements, step.rightKey(), step.rightName(), step.rightAmountPerFusion());

        ArrayList<FusionQueueInputStatus> inputs = new ArrayList<>();
        for (InputRequirement requirement : requirements.values()) {
            inputs.add(new FusionQueueInputStatus(
                    requirement.key(),
                    requirement.name(),
                    ownedAmount(inventory, requirement.key()),
                    requirement.required()
            ));
        }

        // Example: owning 1 of 4 A and 0 of 2 B yields "Missing 3× A, 2× B."; the orElse text is
        // only reached on an empty list, which this branch excludes.
        List<FusionQueueInputStatus> missing = inputs.stream().filter(input -> !input.ready()).toList();
        String summary = missing.isEmpty()
                ? "Ready: all current-step inputs are available."
                : "Missing " + missing.stream()
                        .map(input -> input.missing() + "× " + input.shardName())
                        .reduce((left, right) -> left + ", " + right)
                        .orElse("required inputs") + ".";
        return new FusionQueueReadiness(true, inputs, summary);
    }

    private static void addRequirement(Map<String, InputRequirement> requirements, String key, String name, int required) {
        String normalized = ProgressionKeys.normalizeLookup(key);
        // On a key clash the first name is kept and the amounts are added with saturation.
        requirements.merge(
                normalized,
                new InputRequirement(normalized, name, Math.max(0, required)),
                (existing, added) -> new InputRequirement(
                        existing.key(),
                        existing.name(),
                        saturatedAdd(existing.required(), added.required())
                )
        );
    }

    private static int ownedAmount(ShardInventorySnapshot inventory, String key) {
        // Tries the exact key first, then scans for a shard whose normalized definition key
        // matches, taking the first in map iteration order; a shard absent from the inventory
        // counts as 0 owned.
        OwnedShard direct = inventory.shards().get(key);
        if (direct != null) {
            return direct.totalAmount();
        }
        String normalized = ProgressionKeys.normalizeLookup(key);
        return inventory.shards().values().stream()
                .filter(shard -> ProgressionKeys.normalizeLookup(shard.definition().key()).equals(normalized))
                .mapToInt(OwnedShard::totalAmount)
                .findFirst()
                .orElse(0);
    }

    /**
     * Widens to long so that adding two large counts caps at Integer.MAX_VALUE instead of wrapping
     * negative.
     */
    private static int saturatedAdd(int left, int right) {
        long sum = (long) left + right;
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    private record InputRequirement(String key, String name, int required) {
        private InputRequirement {
            key = ProgressionKeys.normalizeLookup(key);
            // A null or blank name falls back to the normalized key, so the summary never shows an
            // empty name.
            name = name == null || name.isBlank() ? key : name;
            required = Math.max(0, required);
        }
    }
}
