/*
 * Builds a ProgressionConfig that is broken in every way the test can reach, runs sanitize() once,
 * and checks each repaired field. It covers clamped numbers, null enums and lists, target and
 * override entries that are dropped, a list capped at its maximum size, and a stored fusion queue
 * whose steps and index are brought back within range.
 */
package me.fenletro.skyblockcompanion.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.fenletro.skyblockcompanion.feature.progression.planner.PlanObjective;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueStatus;

import org.junit.jupiter.api.Test;

/** What a hand-edited or older config file turns into after sanitize(). */
class ProgressionConfigTest {
    @Test
    void sanitizeRepairsRangesNullsAndTheStoredQueue() {
        ProgressionConfig config = new ProgressionConfig();
        config.refreshIntervalTicks = 0;
        config.plannerObjective = null;
        config.plannerCoinBudget = Double.NaN;
        config.plannerMaxStates = 5;
        // Holds a null entry, a blank key and "bal" at level 500; the first two are dropped, and
        // "bal" survives with its level clamped to 100.
        config.plannerTargets = new ArrayList<>(Arrays.asList(null, new ProgressionTargetConfig(" ", 3), new ProgressionTargetConfig("bal", 500)));
        // Twenty more targets push the list past MAX_PLANNER_TARGETS, so sanitize must also trim
        // it to that size.
        for (int i = 0; i < 20; i++) {
            config.plannerTargets.add(new ProgressionTargetConfig("t" + i, 1));
        }
        config.protectedShardKeys = null;
        Map<String, AttributeProgressOverrideConfig> overrides = new HashMap<>();
        // A null override is removed, while "tiger" stays with its negative syphoned count raised
        // to 0.
        overrides.put("bal", null);
        overrides.put("tiger", new AttributeProgressOverrideConfig());
        overrides.get("tiger").syphoned = -4;
        config.attributeOverrides = overrides;
        config.fusionQueue.status = null;
        // A null step is dropped, and the remaining step has repetitions 0 raised to 1 and a null
        // outputKey replaced by "".
        config.fusionQueue.steps.add(null);
        config.fusionQueue.steps.add(new FusionQueueStepConfig());
        config.fusionQueue.steps.getLast().repetitions = 0;
        config.fusionQueue.steps.getLast().outputKey = null;
        // With one step left, index 9 is clamped to 1, which equals the step count.
        config.fusionQueue.currentStepIndex = 9;

        config.sanitize();

        // refreshIntervalTicks 0 becomes 1, the NaN budget becomes 0.0, and plannerMaxStates 5
        // ends up at 100.
        assertEquals(List.of(1, 0.0, 100), List.of(config.refreshIntervalTicks, config.plannerCoinBudget, config.plannerMaxStates));
        assertEquals(PlanObjective.LOWEST_COINS, config.plannerObjective);
        assertEquals(ProgressionConfig.MAX_PLANNER_TARGETS, config.plannerTargets.size());
        assertEquals(List.of("bal", 100), List.of(config.plannerTargets.getFirst().key, config.plannerTargets.getFirst().level));
        assertEquals(List.of(), config.protectedShardKeys);
        assertEquals(List.of("tiger"), List.copyOf(config.attributeOverrides.keySet()));
        assertEquals(0, config.attributeOverrides.get("tiger").syphoned);
        assertEquals(FusionQueueStatus.EMPTY, config.fusionQueue.status);
        assertEquals(1, config.fusionQueue.steps.size());
        assertEquals(List.of(1, ""), List.of(config.fusionQueue.steps.getFirst().repetitions, config.fusionQueue.steps.getFirst().outputKey));
        assertEquals(1, config.fusionQueue.currentStepIndex);
    }
}
