package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.util.Objects;

/** Result of a user-requested transition in the execution queue. */
public record FusionQueueActionResult(
    boolean success,
    boolean changed,
    String message,
    FusionQueueSnapshot snapshot) {
  /**
   * A null message becomes empty, and a null snapshot becomes the empty snapshot.
   */
  public FusionQueueActionResult {
    message = Objects.requireNonNullElse(message, "");
    snapshot = Objects.requireNonNullElseGet(snapshot, FusionQueueSnapshot::empty);
  }
}
