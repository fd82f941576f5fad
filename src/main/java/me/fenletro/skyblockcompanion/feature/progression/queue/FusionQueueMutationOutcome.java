/*
 * Enumerates the possible results of a change to the fusion queue.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

public enum FusionQueueMutationOutcome {
    IGNORED,
    ADVANCED,
    COMPLETED,
    STALE
}
