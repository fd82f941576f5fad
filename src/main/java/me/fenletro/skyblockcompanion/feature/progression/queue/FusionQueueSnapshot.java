/*
 * Immutable view of the fusion queue's progress: its status, the plan fingerprint it came from,
 * its position in the step list, fusion counts, the current step and outstanding prerequisites.
 * The compact constructor replaces nulls and clamps counts, so the derived accessors and the HUD
 * map can rely on non-null, non-negative values. toHudData() flattens all of it, including the
 * current step's inputs and output, into an ordered unmodifiable map.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerFusionStep;

public record FusionQueueSnapshot(
        FusionQueueStatus status,
        String sourcePlanFingerprint,
        int currentStepIndex,
        int stepCount,
        int completedRepetitions,
        int completedFusionCount,
        int totalFusionCount,
        PlannerFusionStep currentStep,
        List<FusionQueuePrerequisite> prerequisites,
        Instant startedAt,
        Instant updatedAt,
        String detail
) {
    public FusionQueueSnapshot {
        status = Objects.requireNonNullElse(status, FusionQueueStatus.EMPTY);
        sourcePlanFingerprint = Objects.requireNonNullElse(sourcePlanFingerprint, "");
        currentStepIndex = Math.max(0, currentStepIndex);
        stepCount = Math.max(0, stepCount);
        completedRepetitions = Math.max(0, completedRepetitions);
        completedFusionCount = Math.max(0, completedFusionCount);
        // The total is raised to at least the completed count, so completed 7 with total 5 stores
        // total 7 and remaining 0.
        totalFusionCount = Math.max(completedFusionCount, totalFusionCount);
        prerequisites = List.copyOf(Objects.requireNonNullElse(prerequisites, List.of()));
        // Missing timestamps become Instant.EPOCH, which toHudData() reports as 0 epoch millis.
        startedAt = Objects.requireNonNullElse(startedAt, Instant.EPOCH);
        updatedAt = Objects.requireNonNullElse(updatedAt, Instant.EPOCH);
        detail = Objects.requireNonNullElse(detail, "");
    }

    /**
     * Has no current step, so the readiness evaluator returns an unavailable result carrying this
     * detail text.
     */
    public static FusionQueueSnapshot empty() {
        return new FusionQueueSnapshot(
                FusionQueueStatus.EMPTY,
                "",
                0,
                0,
                0,
                0,
                0,
                null,
                List.of(),
                Instant.EPOCH,
                Instant.EPOCH,
                "No fusion queue is configured."
        );
    }

    public boolean active() {
        return status == FusionQueueStatus.ACTIVE;
    }

    public boolean paused() {
        return status == FusionQueueStatus.PAUSED;
    }

    public boolean stale() {
        return status == FusionQueueStatus.STALE;
    }

    public boolean complete() {
        return status == FusionQueueStatus.COMPLETE;
    }

    /**
     * Returns a 1-based step number. With no current step it reports the last step once complete
     * (stepCount 4 gives 4) and 0 otherwise.
     */
    public int currentStepNumber() {
        if (currentStep != null) {
            return currentStepIndex + 1;
        }
        return complete() && stepCount > 0 ? stepCount : 0;
    }

    public int currentStepRepetitions() {
        return currentStep == null ? 0 : currentStep.repetitions();
    }

    public int remainingFusionCount() {
        return Math.max(0, totalFusionCount - completedFusionCount);
    }

    /**
     * Any prerequisite that is not PURCHASE counts as an acquisition, e.g. two purchases and one
     * acquisition give "2 purchase(s), 1 gameplay acquisition(s)".
     */
    public String prerequisiteSummary() {
        if (prerequisites.isEmpty()) {
            return "None";
        }
        long purchases = prerequisites.stream()
                .filter(prerequisite -> prerequisite.kind() == FusionQueuePrerequisite.Kind.PURCHASE)
                .count();
        long acquisitions = prerequisites.size() - purchases;
        if (purchases > 0 && acquisitions > 0) {
            return purchases + " purchase(s), " + acquisitions + " gameplay acquisition(s)";
        }
        return purchases > 0 ? purchases + " purchase(s)" : acquisitions + " gameplay acquisition(s)";
    }

    /**
     * Uses per-fusion amounts, e.g. "Fuse 2× A + 1× B → 1× C"; returns empty when there is no
     * current step.
     */
    public String currentInstruction() {
        if (currentStep == null) {
            return "";
        }
        return "Fuse "
                + currentStep.leftAmountPerFusion() + "× " + currentStep.leftName()
                + " + "
                + currentStep.rightAmountPerFusion() + "× " + currentStep.rightName()
                + " → "
                + currentStep.outputAmountPerFusion() + "× " + currentStep.outputName();
    }

    /**
     * Keeps insertion order for consumers and returns an unmodifiable map; the step fields fall
     * back to empty strings or 0 when there is no current step.
     */
    public Map<String, Object> toHudData() {
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("status", status.name());
        value.put("statusName", status.displayName());
        value.put("active", active());
        value.put("paused", paused());
        value.put("stale", stale());
        value.put("complete", complete());
        value.put("sourcePlanFingerprint", sourcePlanFingerprint);
        value.put("stepNumber", currentStepNumber());
        value.put("stepIndex", currentStepIndex);
        value.put("stepCount", stepCount);
        value.put("completedRepetitions", completedRepetitions);
        value.put("stepRepetitions", currentStepRepetitions());
        value.put("completedFusionCount", completedFusionCount);
        value.put("totalFusionCount", totalFusionCount);
        value.put("remainingFusionCount", remainingFusionCount());
        value.put("instruction", currentInstruction());
        value.put("prerequisiteCount", prerequisites.size());
        value.put("prerequisiteSummary", prerequisiteSummary());
        // Prerequisites go out as their rendered summary strings, not as structured entries.
        value.put("prerequisites", prerequisites.stream().map(FusionQueuePrerequisite::summary).toList());
        value.put("detail", detail);
        value.put("startedAtEpochMillis", startedAt.toEpochMilli());
        value.put("updatedAtEpochMillis", updatedAt.toEpochMilli());
        value.put("leftKey", currentStep == null ? "" : currentStep.leftKey());
        value.put("leftName", currentStep == null ? "" : currentStep.leftName());
        value.put("leftAmount", currentStep == null ? 0 : currentStep.leftAmountPerFusion());
        value.put("rightKey", currentStep == null ? "" : currentStep.rightKey());
        value.put("rightName", currentStep == null ? "" : currentStep.rightName());
        value.put("rightAmount", currentStep == null ? 0 : currentStep.rightAmountPerFusion());
        value.put("outputKey", currentStep == null ? "" : currentStep.outputKey());
        value.put("outputName", currentStep == null ? "" : currentStep.outputName());
        value.put("outputAmount", currentStep == null ? 0 : currentStep.outputAmountPerFusion());
        return Collections.unmodifiableMap(value);
    }
}
