/*
 * Mirrors a PlannerFusionStep as twelve public fields for the config file. The record constructor
 * and toPlannerStep convert in both directions through the private set method. sanitize repairs
 * the fields by sending them through a PlannerFusionStep and copying the result back.
 */
package me.fenletro.skyblockcompanion.config;

import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerFusionStep;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionType;

/**
 * One stored fusion queue step, kept as plain fields so it survives a restart.
 */
public final class FusionQueueStepConfig {
    /**
     * Step numbering and the repetition count both default to 1.
     */
    public int stepNumber = 1;
    public FusionType type = FusionType.ID;
    public String leftKey = "";
    public String leftName = "";
    public int leftAmountPerFusion;
    public String rightKey = "";
    public String rightName = "";
    public int rightAmountPerFusion;
    public String outputKey = "";
    public String outputName = "";
    public int outputAmountPerFusion;
    public int repetitions = 1;

    public FusionQueueStepConfig() {
    }

    /**
     * Delegates to set so this constructor and sanitize copy the same fields.
     */
    public FusionQueueStepConfig(PlannerFusionStep step) {
        set(step);
    }

    /**
     * Overwrites every field from the step; sanitize relies on it covering all twelve.
     */
    private void set(PlannerFusionStep step) {
        stepNumber = step.stepNumber();
        type = step.type();
        leftKey = step.leftKey();
        leftName = step.leftName();
        leftAmountPerFusion = step.leftAmountPerFusion();
        rightKey = step.rightKey();
        rightName = step.rightName();
        rightAmountPerFusion = step.rightAmountPerFusion();
        outputKey = step.outputKey();
        outputName = step.outputName();
        outputAmountPerFusion = step.outputAmountPerFusion();
        repetitions = step.repetitions();
    }

    /**
     * Arguments follow PlannerFusionStep's constructor order; a field added here must also be
     * passed here and copied in set.
     */
    public PlannerFusionStep toPlannerStep() {
        return new PlannerFusionStep(stepNumber, type, leftKey, leftName, leftAmountPerFusion,
                rightKey, rightName, rightAmountPerFusion, outputKey, outputName, outputAmountPerFusion,
                repetitions);
    }

    /** Repairs the fields the way PlannerFusionStep does: no nulls, amounts at least 0, repetitions at least 1. */
    public void sanitize() {
        set(toPlannerStep());
    }
}
