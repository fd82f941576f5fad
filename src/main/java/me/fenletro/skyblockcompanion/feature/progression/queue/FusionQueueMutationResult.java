/*
 * Bundles a queue change's outcome, whether anything changed, a message and the resulting
 * snapshot, replacing nulls with IGNORED, an empty message and a freshly built empty snapshot.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.util.Objects;

public record FusionQueueMutationResult(
        FusionQueueMutationOutcome outcome,
        boolean changed,
        String message,
        FusionQueueSnapshot snapshot
) {
    public FusionQueueMutationResult {
        outcome = Objects.requireNonNullElse(outcome, FusionQueueMutationOutcome.IGNORED);
        message = Objects.requireNonNullElse(message, "");
        snapshot = Objects.requireNonNullElseGet(snapshot, FusionQueueSnapshot::empty);
    }
}
