/*
 * Tests the fusion queue's state changes without a running client. Each test starts a fresh queue
 * on a two-step plan for target d at tier 1. It then feeds in observed fusions, recovery, manual
 * moves or recalculation, and reads back the outcome, message and snapshot. config carries the
 * planner settings the queue compares against, so changing its budget or targets changes how
 * recovery and reconciliation respond.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import me.fenletro.skyblockcompanion.config.ProgressionConfig;
import me.fenletro.skyblockcompanion.config.ProgressionQueueConfig;
import me.fenletro.skyblockcompanion.config.ProgressionTargetConfig;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlanObjective;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerFusionStep;
import me.fenletro.skyblockcompanion.feature.progression.planner.ProgressionPlan;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionType;
import me.fenletro.skyblockcompanion.feature.shards.model.ResolvedFusionMutation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The fusion queue's transitions: matching observed fusions, staleness, recovery and manual moves. */
class FusionQueueRulesTest {
    static final Instant NOW = Instant.ofEpochMilli(1_000);
    /**
     * JUnit makes a new instance for each test, so config, stored and queue start fresh every
     * time.
     */
    final ProgressionConfig config = new ProgressionConfig();
    final ProgressionQueueConfig stored = new ProgressionQueueConfig();
    final FusionExecutionQueue queue = new FusionExecutionQueue(stored);

    /** Step 1: 2 A + 3 B → 1 C, three times; step 2: 5 C + 5 C → 1 D, once. */
    static ProgressionPlan plan(Instant calculatedAt) {
        // Only calculatedAt varies. The recalculation test uses it to make a plan older than the
        // request, or equal to it.
        return new ProgressionPlan(ProgressionPlan.Status.READY, PlanObjective.LOWEST_COINS, "d", "D", "D", 0, 1, 1, 0,
                Map.of(), List.of(), List.of(), List.of(
                new PlannerFusionStep(1, FusionType.ID, "A", "A", 2, "B", "B", 3, "C", "C", 1, 3),
                new PlannerFusionStep(2, FusionType.ID, "C", "C", 5, "C", "C", 5, "D", "D", 1, 1)),
                0, 0, true, 1, "", "", List.of(), calculatedAt);
    }

    static ResolvedFusionMutation fusion(String first, int firstAmount, String second, int secondAmount, String output, int outputAmount) {
        return new ResolvedFusionMutation(first, firstAmount, second, secondAmount, output, outputAmount, 1L);
    }

    @BeforeEach
    void start() {
        // The queue records these targets at start, and a later change to them makes it stale.
        config.plannerTargets.add(new ProgressionTargetConfig("d", 1));
        assertTrue(queue.start(plan(NOW), config, NOW).changed());
    }

    @Test
    void observedFusionsAdvanceByWholeMultiplesInEitherInputOrder() {
        // Swapped inputs, doubled amounts: two repetitions.
        FusionQueueMutationResult twice = queue.observeFusion(fusion("B", 6, "A", 4, "C", 2), NOW);
        // Step 1 doubled, with its inputs swapped: A 4/2 = 2, B 6/3 = 2 and C 2/1 = 2, so two
        // repetitions are counted.
        assertEquals(FusionQueueMutationOutcome.ADVANCED, twice.outcome());
        assertEquals(2, twice.snapshot().completedRepetitions());
        // A third repetition finishes step 1 and moves the queue to step 2.
        queue.observeFusion(fusion("A", 2, "B", 3, "C", 1), NOW);
        assertEquals(2, queue.snapshot().currentStepNumber());
        assertEquals(FusionQueueMutationOutcome.COMPLETED, queue.observeFusion(fusion("C", 5, "C", 5, "D", 1), NOW).outcome());
        // Completed fusions add up the repetitions across steps: 3 + 1 = 4.
        assertEquals(4, queue.snapshot().completedFusionCount());
    }

    @Test
    void unexpectedOvershootingOrPausedFusionsMakeTheQueueStale() {
        // A 4 with B 3 gives 2 and 1 repetitions, which do not agree, so the fusion is unexpected
        // and the queue goes stale.
        assertEquals(FusionQueueMutationOutcome.STALE, queue.observeFusion(fusion("A", 4, "B", 3, "C", 2), NOW).outcome());
        assertTrue(queue.snapshot().detail().startsWith("Unexpected fusion observed. Expected 2× A + 3× B → 1× C"));
        // Recovering with true and an empty reason returns the queue to its place, so the next
        // observation is matched again.
        queue.recover(config, true, "", NOW);
        // 8 A + 12 B → 4 C is four whole repetitions, but only three remain, so it is refused.
        assertEquals("The observed fusion completed 4 repetitions, but only 3 remained in the current queue step.",
                queue.observeFusion(fusion("A", 8, "B", 12, "C", 4), NOW).message());
        queue.recover(config, true, "", NOW);
        // A matching fusion seen while paused is not counted and makes the queue stale.
        queue.pause(NOW);
        assertEquals(FusionQueueStatus.STALE, queue.observeFusion(fusion("A", 2, "B", 3, "C", 1), NOW).snapshot().status());
        // An incomplete mutation is never counted.
        assertEquals(FusionQueueMutationOutcome.IGNORED, queue.observeFusion(fusion("", 0, "B", 3, "C", 1), NOW).outcome());
    }

    @Test
    void recoveryNeedsTheSamePlannerSettingsAndPausesWhenInputsAreMissing() {
        // A fusion that matches nothing makes the queue stale before recovery is tried.
        queue.observeFusion(fusion("X", 1, "Y", 1, "Z", 1), NOW);
        // A coin budget that differs from the one the queue started with blocks recovery;
        // restoring 0 allows it.
        config.plannerCoinBudget = 5;
        assertFalse(queue.recover(config, true, "", NOW).success());
        config.plannerCoinBudget = 0;
        // Passing false with a reason recovers into PAUSED and quotes the reason.
        FusionQueueActionResult recovered = queue.recover(config, false, "Missing 2 A.", NOW);
        assertEquals("Recovered in paused state: Missing 2 A.", recovered.message());
        assertEquals(FusionQueueStatus.PAUSED, recovered.snapshot().status());

        // A changed target list turns an active or paused queue stale.
        config.plannerTargets.add(new ProgressionTargetConfig("e", 2));
        assertTrue(queue.reconcilePlannerConfiguration(config, NOW));
        assertEquals(FusionQueueStatus.STALE, queue.snapshot().status());
    }

    @Test
    void skipRewindAndConfirmMoveOneRepetitionAndPause() {
        // At step 1 with no repetitions done, rewind refuses to move.
        assertEquals("The fusion queue is already at its starting position.", queue.rewindOneRepetition(config, NOW).message());
        // Skipping counts step 1's three repetitions as done and pauses at step 2.
        queue.skipCurrentStep(config, NOW);
        FusionQueueSnapshot skipped = queue.snapshot();
        assertEquals(FusionQueueStatus.PAUSED, skipped.status());
        assertEquals(2, skipped.currentStepNumber());
        assertEquals(3, skipped.completedFusionCount());
        // Rewinding from the start of step 2 re-enters step 1 one repetition short.
        queue.rewindOneRepetition(config, NOW);
        assertEquals(1, queue.snapshot().currentStepNumber());
        assertEquals(2, queue.snapshot().completedRepetitions());
        // Confirming the repetition that the rewind undid completes step 1 again and moves to step
        // 2.
        assertEquals("One repetition was manually confirmed. Verify the next step, then resume.",
                queue.confirmCurrentRepetition(config, NOW).message());
        assertEquals(2, queue.snapshot().currentStepNumber());
    }

    @Test
    void recalculationWaitsForAPlanCalculatedAfterTheRequest() {
        // After the request, a plan calculated 100 ms earlier is rejected and the queue keeps
        // waiting. A plan stamped at the same instant is accepted, so equal times pass.
        queue.requestRecalculation(NOW);
        assertFalse(queue.acceptRecalculatedPlan(plan(NOW.minusMillis(100)), config, NOW));
        assertEquals(FusionQueueStatus.WAITING_FOR_PLAN, queue.snapshot().status());
        assertTrue(queue.acceptRecalculatedPlan(plan(NOW), config, NOW));
        assertEquals(FusionQueueStatus.ACTIVE, queue.snapshot().status());
        // Starting again with an equal plan is refused with this message.
        assertEquals("This progression plan is already loaded in the fusion queue.", queue.start(plan(NOW), config, NOW).message());
    }
}
