/*
 * Lists the fusion queue's lifecycle states, each with the readable label that snapshots publish
 * as the HUD's statusName.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

public enum FusionQueueStatus {
    EMPTY("Empty"),
    WAITING_FOR_PLAN("Waiting for plan"),
    ACTIVE("Active"),
    PAUSED("Paused"),
    STALE("Stale"),
    COMPLETE("Complete");

    private final String displayName;

    FusionQueueStatus(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
