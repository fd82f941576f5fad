/*
 * Stores a fusion queue as a flat record of plan steps, prerequisites, progress counters and
 * millisecond timestamps. clearAll() returns every field except version to its empty state.
 * sanitize() repairs values read from storage. totalFusionCount() works out the plan's size from
 * the steps' repetitions, and that size can be set against completedFusionCount to show progress.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueStatus;

/**
 * The stored fusion queue: the loaded plan's steps and prerequisites and the position reached.
 * FusionExecutionQueue owns the transitions; this class only holds and repairs the values.
 */
public final class ProgressionQueueConfig {
    /**
     * Neither clearAll() nor sanitize() changes this field.
     */
    public int version = 2;
    public FusionQueueStatus status = FusionQueueStatus.EMPTY;
    public String sourcePlanFingerprint = "";
    public String plannerConfigurationFingerprint = "";
    public List<FusionQueueStepConfig> steps = new ArrayList<>();
    public List<FusionQueuePrerequisiteConfig> prerequisites = new ArrayList<>();
    public int currentStepIndex;
    public int completedRepetitions;
    public int completedFusionCount;
    public long startedAtEpochMillis;
    public long updatedAtEpochMillis;
    public long recalculationRequestedAtEpochMillis;
    public String detail = "";

    /** The repetitions of every step added up, saturating at Integer.MAX_VALUE. */
    public int totalFusionCount() {
        // Summed in a long so that large counts cannot wrap; for example, two steps of
        // Integer.MAX_VALUE add up to 4,294,967,294, which is capped to 2,147,483,647. A null list
        // or a null step would throw here, and sanitize() removes both.
        long total = 0L;
        for (FusionQueueStepConfig step : steps) {
            total += step.repetitions;
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Forgets the loaded plan and its progress; the queue becomes EMPTY. */
    public void clearAll() {
        status = FusionQueueStatus.EMPTY;
        sourcePlanFingerprint = "";
        plannerConfigurationFingerprint = "";
        // Fresh lists are assigned instead of calling clear(), so a list that was handed out
        // earlier keeps its contents.
        steps = new ArrayList<>();
        prerequisites = new ArrayList<>();
        currentStepIndex = 0;
        completedRepetitions = 0;
        completedFusionCount = 0;
        startedAtEpochMillis = 0L;
        updatedAtEpochMillis = 0L;
        recalculationRequestedAtEpochMillis = 0L;
        detail = "";
    }

    /**
     * Replaces nulls, drops null steps and prerequisites, repairs each step, keeps counters and
     * times non-negative and the step index within 0..steps.size() (the size means "past the last step").
     */
    public void sanitize() {
        status = Objects.requireNonNullElse(status, FusionQueueStatus.EMPTY);
        sourcePlanFingerprint = Objects.requireNonNullElse(sourcePlanFingerprint, "");
        plannerConfigurationFingerprint = Objects.requireNonNullElse(plannerConfigurationFingerprint, "");
        detail = Objects.requireNonNullElse(detail, "");
        steps = steps == null ? new ArrayList<>() : steps;
        // Nulls are removed before the per-step sanitize on the next line, which would otherwise
        // throw on a null element.
        steps.removeIf(Objects::isNull);
        steps.forEach(FusionQueueStepConfig::sanitize);
        prerequisites = prerequisites == null ? new ArrayList<>() : prerequisites;
        prerequisites.removeIf(Objects::isNull);
        // The clamp runs after null steps are removed, so the bound uses the real count; for
        // example, index 7 with 5 steps left becomes 5.
        currentStepIndex = Math.clamp(currentStepIndex, 0, steps.size());
        // The counters are not checked against the steps; only negative values are pulled to 0.
        completedRepetitions = Math.max(0, completedRepetitions);
        completedFusionCount = Math.max(0, completedFusionCount);
        startedAtEpochMillis = Math.max(0L, startedAtEpochMillis);
        updatedAtEpochMillis = Math.max(0L, updatedAtEpochMillis);
        recalculationRequestedAtEpochMillis = Math.max(0L, recalculationRequestedAtEpochMillis);
    }
}
