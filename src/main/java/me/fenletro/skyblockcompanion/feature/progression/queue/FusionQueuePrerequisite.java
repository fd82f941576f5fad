/*
 * Describes one shard the player must buy or gather before the queue can proceed; the constructor
 * normalizes bad input and summary() renders it as one line.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.util.Locale;
import java.util.Objects;

public record FusionQueuePrerequisite(
        Kind kind,
        String shardKey,
        String shardName,
        int amount,
        double estimatedCost,
        double estimatedSeconds,
        String source
) {
    public FusionQueuePrerequisite {
        kind = Objects.requireNonNullElse(kind, Kind.ACQUIRE);
        shardKey = Objects.requireNonNullElse(shardKey, "");
        shardName = Objects.requireNonNullElse(shardName, "Unknown shard");
        amount = Math.max(0, amount);
        // Non-finite or non-positive estimates become 0, which summary() treats as unknown by
        // leaving out the coin suffix.
        estimatedCost = Double.isFinite(estimatedCost) && estimatedCost > 0 ? estimatedCost : 0D;
        estimatedSeconds = Double.isFinite(estimatedSeconds) && estimatedSeconds > 0 ? estimatedSeconds : 0D;
        source = Objects.requireNonNullElse(source, "");
    }

    public String summary() {
        return switch (kind) {
            // Locale.ROOT with %,.0f rounds and groups digits the same way on every machine, e.g.
            // 12345.6 becomes "12,346".
            case PURCHASE -> "Buy " + amount + "× " + shardName + (estimatedCost > 0
                    ? " (about " + String.format(Locale.ROOT, "%,.0f", estimatedCost) + " coins)"
                    : "");
            case ACQUIRE -> "Acquire " + amount + "× " + shardName + (source.isBlank()
                    ? " through gameplay"
                    : " through " + source);
        };
    }

    public enum Kind {
        PURCHASE,
        ACQUIRE
    }
}
