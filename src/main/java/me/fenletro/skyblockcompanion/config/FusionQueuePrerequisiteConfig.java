/*
 * Mirrors a FusionQueuePrerequisite record as public mutable fields that the config file can
 * store, and converts in both directions.
 */
package me.fenletro.skyblockcompanion.config;

import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueuePrerequisite;

/**
 * One stored purchase or acquisition that the queued fusions need first.
 */
public final class FusionQueuePrerequisiteConfig {
    /**
     * Defaults let a no-argument instance start as an ACQUIRE entry with empty text.
     */
    public FusionQueuePrerequisite.Kind kind = FusionQueuePrerequisite.Kind.ACQUIRE;
    public String shardKey = "";
    public String shardName = "";
    public int amount;
    public double estimatedCost;
    public double estimatedSeconds;
    public String source = "";

    public FusionQueuePrerequisiteConfig() {
    }

    /**
     * Copies each record component as is.
     */
    public FusionQueuePrerequisiteConfig(FusionQueuePrerequisite prerequisite) {
        kind = prerequisite.kind();
        shardKey = prerequisite.shardKey();
        shardName = prerequisite.shardName();
        amount = prerequisite.amount();
        estimatedCost = prerequisite.estimatedCost();
        estimatedSeconds = prerequisite.estimatedSeconds();
        source = prerequisite.source();
    }

    /**
     * Builds a new record from the current field values on each call.
     */
    public FusionQueuePrerequisite toPrerequisite() {
        return new FusionQueuePrerequisite(kind, shardKey, shardName, amount, estimatedCost,
                estimatedSeconds, source);
    }
}
