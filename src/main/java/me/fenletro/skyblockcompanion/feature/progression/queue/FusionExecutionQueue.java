/*
 * Keeps a persisted fusion queue in step with a progression plan and with the fusions the player
 * actually performs. start and acceptRecalculatedPlan copy a plan's fusion steps and prerequisites
 * into the persisted object and reset its counters. observeFusion matches each completed fusion
 * against the current step and advances the counters, or marks the queue stale on a mismatch. The
 * manual actions (confirm, skip, rewind, recover, advance) move the same counters and status by
 * hand. Every public method is synchronized on this instance and mutates one shared config object
 * in place, and the action and mutation results built here carry a snapshot taken after the
 * change.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.fenletro.skyblockcompanion.config.FusionQueuePrerequisiteConfig;
import me.fenletro.skyblockcompanion.config.FusionQueueStepConfig;
import me.fenletro.skyblockcompanion.config.ProgressionConfig;
import me.fenletro.skyblockcompanion.config.ProgressionQueueConfig;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerAcquisition;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerFusionStep;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerPurchase;
import me.fenletro.skyblockcompanion.feature.progression.planner.ProgressionPlan;
import me.fenletro.skyblockcompanion.feature.shards.model.ResolvedFusionMutation;

/** Owns progression queue transitions while leaving storage to the configuration layer. */
public final class FusionExecutionQueue {
  /**
   * All queue state (status, fingerprints, steps, counters, timestamps and detail text) lives in
   * this object's fields, which the methods below read and write directly.
   */
  private final ProgressionQueueConfig persisted;

  public FusionExecutionQueue(ProgressionQueueConfig persisted) {
    this.persisted = Objects.requireNonNull(persisted, "persisted");
    // sanitize is run here and again before reads that index into steps (snapshot, observeFusion,
    // hasRecoverableStep, rewindOneRepetition), so those reads act on whatever normalized form it
    // leaves.
    this.persisted.sanitize();
  }

  public synchronized FusionQueueSnapshot snapshot() {
    persisted.sanitize();
    // The current step is null once the index reaches the step count, for example after the last
    // step finishes; detailFor then uses that null to choose the ACTIVE message.
    PlannerFusionStep currentStep = persisted.currentStepIndex < persisted.steps.size()
        ? persisted.steps.get(persisted.currentStepIndex).toPlannerStep()
        : null;
    List<FusionQueuePrerequisite> prerequisites = persisted.prerequisites.stream()
        .map(FusionQueuePrerequisiteConfig::toPrerequisite)
        .toList();
    // Timestamps pass through instant, so a stored zero or negative value is reported as the epoch
    // rather than as a real start or update time.
    return new FusionQueueSnapshot(
        persisted.status,
        persisted.sourcePlanFingerprint,
        persisted.currentStepIndex,
        persisted.steps.size(),
        persisted.completedRepetitions,
        persisted.completedFusionCount,
        persisted.totalFusionCount(),
        currentStep,
        prerequisites,
        instant(persisted.startedAtEpochMillis),
        instant(persisted.updatedAtEpochMillis),
        detailFor(currentStep));
  }

  /**
   * Loading a plan discards all progress, so an ACTIVE or PAUSED queue built from the same plan
   * and the same planner configuration is left as it is and reported as success without change.
   * Any other status, or a differing fingerprint, reloads from step zero.
   */
  public synchronized FusionQueueActionResult start(ProgressionPlan plan,
      ProgressionConfig plannerConfig, Instant now) {
    Objects.requireNonNull(plan, "plan");
    Objects.requireNonNull(plannerConfig, "plannerConfig");
    // Readiness and the presence of fusion steps are checked before any fingerprint is computed;
    // either failure leaves the queue untouched.
    if (!plan.ready()) {
      return result(false, false, "The current progression plan is not ready.");
    }
    if (plan.fusions().isEmpty()) {
      return result(false, false, "The current progression plan has no fusion steps.");
    }
    String planFingerprint = ProgressionPlanFingerprint.of(plan);
    String configurationFingerprint = ProgressionPlanFingerprint.configuration(plannerConfig);
    // Both fingerprints must match; a changed planner configuration with an identical plan still
    // reloads the queue.
    if ((persisted.status == FusionQueueStatus.ACTIVE || persisted.status == FusionQueueStatus.PAUSED)
        && planFingerprint.equals(persisted.sourcePlanFingerprint)
        && configurationFingerprint.equals(persisted.plannerConfigurationFingerprint)) {
      return result(true, false, "This progression plan is already loaded in the fusion queue.");
    }
    loadPlan(plan, plannerConfig, now, FusionQueueStatus.ACTIVE);
    return result(true, true, "Started the fusion queue from the current progression plan.");
  }

  public synchronized FusionQueueActionResult pause(Instant now) {
    // Pausing an already paused queue counts as success with changed=false, so callers can tell a
    // no-op from a real transition.
    if (persisted.status == FusionQueueStatus.PAUSED) {
      return result(true, false, "The fusion queue is already paused.");
    }
    if (persisted.status != FusionQueueStatus.ACTIVE) {
      return result(false, false, "Only an active fusion queue can be paused.");
    }
    persisted.status = FusionQueueStatus.PAUSED;
    persisted.updatedAtEpochMillis = millis(now);
    persisted.detail = "Paused by the user.";
    return result(true, true, "Paused the fusion queue.");
  }

  public synchronized FusionQueueActionResult resume(Instant now) {
    if (persisted.status == FusionQueueStatus.ACTIVE) {
      return result(true, false, "The fusion queue is already active.");
    }
    if (persisted.status != FusionQueueStatus.PAUSED) {
      return result(false, false, "Only a paused fusion queue can be resumed.");
    }
    persisted.status = FusionQueueStatus.ACTIVE;
    persisted.updatedAtEpochMillis = millis(now);
    // Clearing detail lets detailFor fall back to the default text for ACTIVE.
    persisted.detail = "";
    return result(true, true, "Resumed the fusion queue.");
  }

  public synchronized FusionQueueActionResult clear(Instant now) {
    // An EMPTY queue is a successful no-op; any other status is reset through clearAll.
    if (persisted.status == FusionQueueStatus.EMPTY) {
      return result(true, false, "The fusion queue is already empty.");
    }
    persisted.clearAll();
    persisted.updatedAtEpochMillis = millis(now);
    return result(true, true, "Cleared the fusion queue.");
  }

  public synchronized FusionQueueActionResult requestRecalculation(Instant now) {
    // Progress is discarded whatever the current status. The request time stored below lets
    // acceptRecalculatedPlan reject plans computed before this request.
    persisted.clearAll();
    persisted.status = FusionQueueStatus.WAITING_FOR_PLAN;
    persisted.recalculationRequestedAtEpochMillis = millis(now);
    persisted.updatedAtEpochMillis = persisted.recalculationRequestedAtEpochMillis;
    persisted.detail = "Waiting for the progression planner to recalculate.";
    return result(true, true, "Recalculating the plan; the queue will restart when it is ready.");
  }

  /**
   * Returns true only when the queue was changed, and does nothing unless a recalculation is
   * pending and the plan is ready.
   */
  public synchronized boolean acceptRecalculatedPlan(ProgressionPlan plan,
      ProgressionConfig plannerConfig, Instant now) {
    if (persisted.status != FusionQueueStatus.WAITING_FOR_PLAN || !plan.ready()) {
      return false;
    }
    // A negative plan time clamps to zero. For example, with a request at 1000 ms a plan
    // calculated at 900 ms is rejected as predating the request, while one calculated at 1000 ms
    // is accepted.
    long calculatedAt = Math.max(0L, plan.calculatedAt().toEpochMilli());
    if (calculatedAt < persisted.recalculationRequestedAtEpochMillis) {
      return false;
    }
    // A plan with no fusions still ends the wait: the queue becomes COMPLETE and records both
    // fingerprints rather than waiting indefinitely.
    if (plan.fusions().isEmpty()) {
      persisted.clearAll();
      persisted.status = FusionQueueStatus.COMPLETE;
      persisted.sourcePlanFingerprint = ProgressionPlanFingerprint.of(plan);
      persisted.plannerConfigurationFingerprint =
          ProgressionPlanFingerprint.configuration(plannerConfig);
      persisted.startedAtEpochMillis = millis(now);
      persisted.updatedAtEpochMillis = persisted.startedAtEpochMillis;
      persisted.detail = "The recalculated plan contains no fusion steps.";
      return true;
    }
    loadPlan(plan, plannerConfig, now, FusionQueueStatus.ACTIVE);
    // detail is set after loadPlan because loadPlan clears it.
    persisted.detail = "Restarted from the recalculated progression plan.";
    return true;
  }

  /**
   * Returns true only when it marks the queue STALE. Only ACTIVE and PAUSED queues are checked, so
   * a STALE, COMPLETE or waiting queue is left as it is.
   */
  public synchronized boolean reconcilePlannerConfiguration(ProgressionConfig plannerConfig,
      Instant now) {
    if (persisted.status != FusionQueueStatus.ACTIVE
        && persisted.status != FusionQueueStatus.PAUSED) {
      return false;
    }
    String currentFingerprint = ProgressionPlanFingerprint.configuration(plannerConfig);
    if (currentFingerprint.equals(persisted.plannerConfigurationFingerprint)) {
      return false;
    }
    persisted.status = FusionQueueStatus.STALE;
    persisted.updatedAtEpochMillis = millis(now);
    persisted.detail =
        "Planner targets or settings changed. Recalculate the fusion queue.";
    return true;
  }

  public synchronized FusionQueueMutationResult observeFusion(ResolvedFusionMutation mutation,
      Instant now) {
    Objects.requireNonNull(mutation, "mutation");
    persisted.sanitize();
    // The checks run in a fixed order: incomplete mutations are ignored first, then a fusion seen
    // while paused makes the queue stale, because the tracked progress may no longer match the
    // inventory.
    if (!mutation.complete()) {
      return mutationResult(FusionQueueMutationOutcome.IGNORED, false,
          "Ignored an incomplete fusion mutation.");
    }
    if (persisted.status == FusionQueueStatus.PAUSED) {
      return markStale(now, "A fusion occurred while the queue was paused. "
          + "Recalculate before resuming.");
    }
    if (persisted.status != FusionQueueStatus.ACTIVE) {
      return mutationResult(FusionQueueMutationOutcome.IGNORED, false,
          "The fusion queue is not active.");
    }
    // An ACTIVE queue whose index is already past the last step is completed without trying to
    // match the mutation.
    if (persisted.currentStepIndex >= persisted.steps.size()) {
      persisted.status = FusionQueueStatus.COMPLETE;
      persisted.completedFusionCount = persisted.totalFusionCount();
      persisted.updatedAtEpochMillis = millis(now);
      persisted.detail = "Every queued fusion step is complete.";
      return mutationResult(FusionQueueMutationOutcome.COMPLETED, true, persisted.detail);
    }

    FusionQueueStepConfig step = persisted.steps.get(persisted.currentStepIndex);
    // The match count is a multiple of the step's amounts. For example, a step of 2 left + 1 right
    // → 1 output, observed as 6 + 3 → 3, matches 3 repetitions.
    int matchedRepetitions = matchedRepetitions(step, mutation);
    if (matchedRepetitions <= 0) {
      return markStale(now, "Unexpected fusion observed. Expected "
          + instruction(step) + ", but received " + mutationDescription(mutation) + ".");
    }
    // Unlike advanceCurrentStep, an observation never spills into the next step. With 5
    // repetitions and 3 completed, 2 remain, so an observation of 3 marks the queue stale.
    int remainingRepetitions = step.repetitions - persisted.completedRepetitions;
    if (matchedRepetitions > remainingRepetitions) {
      return markStale(now, "The observed fusion completed " + matchedRepetitions
          + " repetitions, but only " + remainingRepetitions + " remained in the current queue step.");
    }

    persisted.completedRepetitions += matchedRepetitions;
    persisted.completedFusionCount = saturatedAdd(
        persisted.completedFusionCount, matchedRepetitions);
    persisted.updatedAtEpochMillis = millis(now);
    // A finished step moves the index to the next step and resets the per-step counter.
    if (persisted.completedRepetitions >= step.repetitions) {
      persisted.currentStepIndex++;
      persisted.completedRepetitions = 0;
    }
    if (persisted.currentStepIndex >= persisted.steps.size()) {
      persisted.status = FusionQueueStatus.COMPLETE;
      // The running count is replaced by the plan total so the completed count equals the total
      // once the queue is done.
      persisted.completedFusionCount = persisted.totalFusionCount();
      persisted.detail = "Every queued fusion step is complete.";
      return mutationResult(FusionQueueMutationOutcome.COMPLETED, true, persisted.detail);
    }
    persisted.detail = "";
    return mutationResult(FusionQueueMutationOutcome.ADVANCED, true,
        matchedRepetitions == 1
            ? "Advanced the fusion queue by one repetition."
            : "Advanced the fusion queue by " + matchedRepetitions + " repetitions.");
  }

  /**
   * Manually confirms one repetition of the current step. A queue that was
   * paused or stale before the confirmation is left paused so the next input
   * can be verified before automation continues.
   */
  public synchronized FusionQueueActionResult confirmCurrentRepetition(
      ProgressionConfig plannerConfig, Instant now) {
    if (!hasRecoverableStep()) {
      return result(false, false, "There is no current fusion step to confirm.");
    }
    // A blank or differing stored configuration fingerprint rejects the confirmation before the
    // status is inspected.
    if (!plannerConfigurationMatches(plannerConfig)) {
      return plannerConfigurationMismatch();
    }
    FusionQueueStatus originalStatus = persisted.status;
    if (originalStatus != FusionQueueStatus.ACTIVE
        && originalStatus != FusionQueueStatus.PAUSED
        && originalStatus != FusionQueueStatus.STALE) {
      return result(false, false, "The current queue state cannot be manually confirmed.");
    }
    // The status is forced to ACTIVE because advanceCurrentStep refuses any other status. It is
    // restored below when the original status was not ACTIVE.
    persisted.status = FusionQueueStatus.ACTIVE;
    FusionQueueActionResult advanced = advanceCurrentStep(1, now);
    if (!advanced.success()) {
      return result(false, advanced.changed(), advanced.message());
    }
    if (persisted.status == FusionQueueStatus.COMPLETE) {
      return result(true, true,
          "Manually confirmed the final repetition; the fusion queue is complete.");
    }
    // An originally PAUSED or STALE queue ends up PAUSED, not STALE, so the next step is verified
    // before automation continues.
    if (originalStatus != FusionQueueStatus.ACTIVE) {
      persisted.status = FusionQueueStatus.PAUSED;
      persisted.detail =
          "One repetition was manually confirmed. Verify the next step, then resume.";
    } else {
      persisted.detail = "One repetition was manually confirmed.";
    }
    return result(true, true, persisted.detail);
  }

  /**
   * Counts the remaining repetitions of the current step as done and moves on.
   * Unless the queue is then complete, it is paused so inventory can be
   * verified before continuing.
   */
  public synchronized FusionQueueActionResult skipCurrentStep(
      ProgressionConfig plannerConfig, Instant now) {
    if (!hasRecoverableStep()) {
      return result(false, false, "There is no current fusion step to skip.");
    }
    if (!plannerConfigurationMatches(plannerConfig)) {
      return plannerConfigurationMismatch();
    }
    if (persisted.status != FusionQueueStatus.ACTIVE
        && persisted.status != FusionQueueStatus.PAUSED
        && persisted.status != FusionQueueStatus.STALE) {
      return result(false, false, "The current queue state cannot skip a fusion step.");
    }
    FusionQueueStepConfig step = persisted.steps.get(persisted.currentStepIndex);
    // The floor of 1 keeps the count positive for advanceCurrentStep. For example, with 4
    // repetitions and 1 completed, 3 are applied; if the step is already full, 1 is passed.
    int remaining = Math.max(1, step.repetitions - persisted.completedRepetitions);
    persisted.status = FusionQueueStatus.ACTIVE;
    FusionQueueActionResult advanced = advanceCurrentStep(remaining, now);
    if (persisted.status == FusionQueueStatus.COMPLETE) {
      return result(true, true,
          "Skipped the final queue step and marked the queue complete.");
    }
    // The queue is paused here even if it started ACTIVE, since skipped repetitions may not match
    // the real inventory.
    persisted.status = FusionQueueStatus.PAUSED;
    persisted.detail = "The remaining repetitions in the previous step were skipped. "
        + "Verify inventory before resuming.";
    return result(advanced.success(), true, persisted.detail);
  }

  /**
   * Moves one repetition back in the queue. Counters never go below zero. The
   * queue is paused so the user can verify inventory before deliberately
   * continuing.
   */
  public synchronized FusionQueueActionResult rewindOneRepetition(
      ProgressionConfig plannerConfig, Instant now) {
    persisted.sanitize();
    // A zero completed-fusion count means no progress was recorded, so there is nothing to undo;
    // this check runs before the configuration check.
    if (persisted.steps.isEmpty() || persisted.completedFusionCount <= 0) {
      return result(false, false, "The fusion queue is already at its starting position.");
    }
    if (!plannerConfigurationMatches(plannerConfig)) {
      return plannerConfigurationMismatch();
    }
    // STALE, COMPLETE, ACTIVE and PAUSED queues can all be rewound.
    if (persisted.status == FusionQueueStatus.WAITING_FOR_PLAN
        || persisted.status == FusionQueueStatus.EMPTY) {
      return result(false, false, "The current queue state cannot be rewound.");
    }
    // A queue past its end goes back to the last step with all but one repetition done. For
    // example, a last step of 3 repetitions leaves 2 completed.
    if (persisted.currentStepIndex >= persisted.steps.size()) {
      persisted.currentStepIndex = persisted.steps.size() - 1;
      FusionQueueStepConfig previous = persisted.steps.get(persisted.currentStepIndex);
      persisted.completedRepetitions = Math.max(0, previous.repetitions - 1);
    } else if (persisted.completedRepetitions > 0) {
      persisted.completedRepetitions--;
    } else {
      // At the first step with no repetitions completed, the rewind fails without changing any
      // field.
      if (persisted.currentStepIndex <= 0) {
        return result(false, false, "The fusion queue is already at its starting position.");
      }
      // Stepping back lands on the previous step with only its final repetition undone.
      persisted.currentStepIndex--;
      FusionQueueStepConfig previous = persisted.steps.get(persisted.currentStepIndex);
      persisted.completedRepetitions = Math.max(0, previous.repetitions - 1);
    }
    // Each rewind removes exactly one fusion from the running count, never going below zero.
    persisted.completedFusionCount = Math.max(0, persisted.completedFusionCount - 1);
    // The status is always set to PAUSED after a rewind, even from COMPLETE.
    persisted.status = FusionQueueStatus.PAUSED;
    persisted.updatedAtEpochMillis = millis(now);
    persisted.detail = "Rewound one repetition. Verify inventory before resuming.";
    return result(true, true, persisted.detail);
  }

  /**
   * Recovers a stale queue without discarding its persisted progress. Recovery
   * is allowed only while the current planner configuration matches the one
   * the queue was built from. When the required inputs are ready, the queue
   * becomes active; otherwise it stays paused with the readiness summary.
   */
  public synchronized FusionQueueActionResult recover(ProgressionConfig plannerConfig,
      boolean currentInputsReady, String readinessSummary, Instant now) {
    if (persisted.status != FusionQueueStatus.STALE) {
      return result(false, false, "Only a stale fusion queue needs recovery.");
    }
    if (!plannerConfigurationMatches(plannerConfig)) {
      return plannerConfigurationMismatch();
    }
    if (!hasRecoverableStep()) {
      return result(false, false, "The stale queue has no recoverable fusion step.");
    }
    // The caller decides whether the inputs are ready; ready gives ACTIVE, otherwise the queue
    // stays PAUSED with the saved counters unchanged.
    persisted.status = currentInputsReady
        ? FusionQueueStatus.ACTIVE : FusionQueueStatus.PAUSED;
    persisted.updatedAtEpochMillis = millis(now);
    // A null summary becomes "verify inventory". After stripping, one trailing period is dropped
    // so the sentence below does not end in "..". For example, "Need 3 shards." becomes "Recovered
    // in paused state: Need 3 shards."
    String normalizedSummary = Objects.requireNonNullElse(readinessSummary, "verify inventory")
        .strip();
    if (normalizedSummary.endsWith(".")) {
      normalizedSummary = normalizedSummary.substring(0, normalizedSummary.length() - 1);
    }
    persisted.detail = currentInputsReady
        ? "Recovered the stale queue. Current inputs are ready."
        : "Recovered in paused state: " + normalizedSummary + ".";
    return result(true, true, persisted.detail);
  }

  /** Advances an active queue by the given number of repetitions, across steps as needed. */
  public synchronized FusionQueueActionResult advanceCurrentStep(int repetitions, Instant now) {
    if (repetitions <= 0) {
      return result(false, false, "The completed repetition count must be positive.");
    }
    if (persisted.status != FusionQueueStatus.ACTIVE) {
      return result(false, false, "Only an active fusion queue can advance.");
    }

    int remaining = repetitions;
    // Repetitions spill across steps. With step sizes [2, 3], index 0 and 1 completed, advancing
    // by 3 applies 1 to step 0, moves to step 1, then applies 2 there.
    while (remaining > 0 && persisted.currentStepIndex < persisted.steps.size()) {
      FusionQueueStepConfig step = persisted.steps.get(persisted.currentStepIndex);
      int available = step.repetitions - persisted.completedRepetitions;
      int applied = Math.min(remaining, available);
      persisted.completedRepetitions += applied;
      persisted.completedFusionCount = saturatedAdd(persisted.completedFusionCount, applied);
      remaining -= applied;
      if (persisted.completedRepetitions >= step.repetitions) {
        persisted.currentStepIndex++;
        persisted.completedRepetitions = 0;
      }
    }
    persisted.updatedAtEpochMillis = millis(now);
    // Reaching the end completes the queue and sets the count to the plan total.
    if (persisted.currentStepIndex >= persisted.steps.size()) {
      persisted.status = FusionQueueStatus.COMPLETE;
      persisted.completedFusionCount = persisted.totalFusionCount();
      persisted.detail = "Every queued fusion step is complete.";
    } else {
      persisted.detail = "";
    }
    return result(true, true,
        remaining > 0 ? "Completed the fusion queue; extra repetitions were ignored."
            : "Advanced the fusion queue.");
  }


  private boolean hasRecoverableStep() {
    // sanitize runs before the bounds check so the check sees the normalized step list and index.
    persisted.sanitize();
    return !persisted.steps.isEmpty()
        && persisted.currentStepIndex < persisted.steps.size();
  }

  /**
   * A blank stored fingerprint never matches, so a queue without a recorded configuration cannot
   * be confirmed, skipped, rewound or recovered. A null config throws.
   */
  private boolean plannerConfigurationMatches(ProgressionConfig plannerConfig) {
    Objects.requireNonNull(plannerConfig, "plannerConfig");
    return !persisted.plannerConfigurationFingerprint.isBlank()
        && persisted.plannerConfigurationFingerprint.equals(
        ProgressionPlanFingerprint.configuration(plannerConfig));
  }

  private FusionQueueActionResult plannerConfigurationMismatch() {
    return result(false, false,
        "Planner targets or settings changed. Recalculate the queue instead of recovering the old plan.");
  }

  /**
   * Replaces the steps and prerequisites with ones built from the plan and resets every counter
   * and timestamp. Purchases become PURCHASE prerequisites with their cost, zero seconds and the
   * "Bazaar" source. Acquisitions follow as ACQUIRE prerequisites with zero cost and their
   * estimated seconds and source.
   */
  private void loadPlan(ProgressionPlan plan, ProgressionConfig plannerConfig, Instant now,
      FusionQueueStatus status) {
    ArrayList<FusionQueueStepConfig> steps = new ArrayList<>(plan.fusions().size());
    for (PlannerFusionStep step : plan.fusions()) {
      steps.add(new FusionQueueStepConfig(step));
    }
    ArrayList<FusionQueuePrerequisiteConfig> prerequisites = new ArrayList<>();
    for (PlannerPurchase purchase : plan.purchases()) {
      prerequisites.add(new FusionQueuePrerequisiteConfig(new FusionQueuePrerequisite(
          FusionQueuePrerequisite.Kind.PURCHASE, purchase.shardKey(), purchase.shardName(),
          purchase.amount(), purchase.totalCost(), 0.0D, "Bazaar")));
    }
    for (PlannerAcquisition acquisition : plan.acquisitions()) {
      prerequisites.add(new FusionQueuePrerequisiteConfig(new FusionQueuePrerequisite(
          FusionQueuePrerequisite.Kind.ACQUIRE, acquisition.shardKey(), acquisition.shardName(),
          acquisition.amount(), 0.0D, acquisition.estimatedSeconds(), acquisition.source())));
    }

    persisted.version = 2;
    persisted.status = status;
    persisted.sourcePlanFingerprint = ProgressionPlanFingerprint.of(plan);
    persisted.plannerConfigurationFingerprint = ProgressionPlanFingerprint.configuration(plannerConfig);
    persisted.steps = steps;
    persisted.prerequisites = prerequisites;
    persisted.currentStepIndex = 0;
    persisted.completedRepetitions = 0;
    persisted.completedFusionCount = 0;
    persisted.startedAtEpochMillis = millis(now);
    persisted.updatedAtEpochMillis = persisted.startedAtEpochMillis;
    // A zero request time clears any pending recalculation threshold.
    persisted.recalculationRequestedAtEpochMillis = 0L;
    persisted.detail = "";
    persisted.sanitize();
  }

  /**
   * Only the status, time and detail change, so the step index and counters survive for recover to
   * reuse.
   */
  private FusionQueueMutationResult markStale(Instant now, String detail) {
    persisted.status = FusionQueueStatus.STALE;
    persisted.updatedAtEpochMillis = millis(now);
    persisted.detail = detail;
    return mutationResult(FusionQueueMutationOutcome.STALE, true, detail);
  }

  private FusionQueueMutationResult mutationResult(FusionQueueMutationOutcome outcome,
      boolean changed, String message) {
    // The snapshot is taken when the result is built, after the caller has applied its changes, so
    // it reflects the new state.
    return new FusionQueueMutationResult(outcome, changed, message, snapshot());
  }

  /**
   * The output key must match first. The inputs are then tried in the observed order and, failing
   * that, swapped, so a mutation that reports its two inputs in the opposite order to the step's
   * left and right still matches.
   */
  private static int matchedRepetitions(FusionQueueStepConfig step,
      ResolvedFusionMutation mutation) {
    if (!step.outputKey.equals(mutation.outputKey())) {
      return 0;
    }
    int direct = repetitionMultiplier(
        step.leftKey, step.leftAmountPerFusion, mutation.firstKey(), mutation.firstAmount(),
        step.rightKey, step.rightAmountPerFusion, mutation.secondKey(), mutation.secondAmount(),
        step.outputAmountPerFusion, mutation.outputAmount());
    if (direct > 0) {
      return direct;
    }
    return repetitionMultiplier(
        step.leftKey, step.leftAmountPerFusion, mutation.secondKey(), mutation.secondAmount(),
        step.rightKey, step.rightAmountPerFusion, mutation.firstKey(), mutation.firstAmount(),
        step.outputAmountPerFusion, mutation.outputAmount());
  }

  /**
   * Both keys must match, and the two input multipliers and the output multiplier must all be
   * equal and positive. For example, expected 2 + 1 → 1 against observed 4 + 2 → 2 gives 2, while
   * 4 + 1 → 2 gives 0.
   */
  private static int repetitionMultiplier(String expectedFirstKey, int expectedFirstAmount,
      String observedFirstKey, int observedFirstAmount, String expectedSecondKey,
      int expectedSecondAmount, String observedSecondKey, int observedSecondAmount,
      int expectedOutputAmount, int observedOutputAmount) {
    if (!expectedFirstKey.equals(observedFirstKey)
        || !expectedSecondKey.equals(observedSecondKey)) {
      return 0;
    }
    int firstMultiplier = exactMultiplier(observedFirstAmount, expectedFirstAmount);
    int secondMultiplier = exactMultiplier(observedSecondAmount, expectedSecondAmount);
    int outputMultiplier = exactMultiplier(observedOutputAmount, expectedOutputAmount);
    return firstMultiplier > 0
        && firstMultiplier == secondMultiplier
        && firstMultiplier == outputMultiplier
        ? firstMultiplier : 0;
  }

  /**
   * Only whole multiples count. For example, 7 against 2 gives 0, and a non-positive expected or
   * observed amount also gives 0.
   */
  private static int exactMultiplier(int observedAmount, int expectedAmount) {
    return expectedAmount > 0
        && observedAmount > 0
        && observedAmount % expectedAmount == 0
        ? observedAmount / expectedAmount
        : 0;
  }

  private static String instruction(FusionQueueStepConfig step) {
    // The expected side is written with display names, while mutationDescription uses keys because
    // the mutation exposes only keys.
    return step.leftAmountPerFusion + "× " + step.leftName + " + "
        + step.rightAmountPerFusion + "× " + step.rightName + " → "
        + step.outputAmountPerFusion + "× " + step.outputName;
  }

  private static String mutationDescription(ResolvedFusionMutation mutation) {
    return mutation.firstAmount() + "× " + mutation.firstKey() + " + "
        + mutation.secondAmount() + "× " + mutation.secondKey() + " → "
        + mutation.outputAmount() + "× " + mutation.outputKey();
  }

  private FusionQueueActionResult result(boolean success, boolean changed, String message) {
    return new FusionQueueActionResult(success, changed, message, snapshot());
  }

  private String detailFor(PlannerFusionStep currentStep) {
    // A stored detail message takes priority; the status defaults apply only when it is empty.
    if (!persisted.detail.isEmpty()) {
      return persisted.detail;
    }
    return switch (persisted.status) {
      case EMPTY -> "No fusion queue is configured.";
      case WAITING_FOR_PLAN -> "Waiting for the progression planner to recalculate.";
      case ACTIVE -> currentStep == null
          ? "No current fusion step." : "Execute the current fusion step.";
      case PAUSED -> "The fusion queue is paused.";
      case STALE -> "The fusion queue no longer matches the planner configuration.";
      case COMPLETE -> "Every queued fusion step is complete.";
    };
  }

  private static long millis(Instant instant) {
    // A null instant falls back to the current time, and a negative epoch value is clamped to
    // zero.
    return Math.max(0L, Objects.requireNonNullElse(instant, Instant.now()).toEpochMilli());
  }

  private static Instant instant(long epochMillis) {
    // Non-positive values map to the epoch, matching the zero clamp used when storing.
    return epochMillis <= 0L ? Instant.EPOCH : Instant.ofEpochMilli(epochMillis);
  }

  private static int saturatedAdd(int left, int right) {
    // The sum is widened to long so it cannot wrap, and it is capped at Integer.MAX_VALUE.
    long sum = (long) left + right;
    return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
  }
}
