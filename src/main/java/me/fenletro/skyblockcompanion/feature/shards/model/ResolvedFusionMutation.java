/*
 * Holds one fusion as shard keys and amounts. The compact constructor turns null keys into empty
 * strings and clamps amounts and the timestamp at zero, so complete() can treat a blank key or a
 * zero amount as missing data.
 */
package me.fenletro.skyblockcompanion.feature.shards.model;

import java.util.Objects;

public record ResolvedFusionMutation(String firstKey, int firstAmount, String secondKey, int secondAmount,
                                     String outputKey, int outputAmount, long observedAtMs) {
    public ResolvedFusionMutation {
        firstKey = Objects.requireNonNullElse(firstKey, "");
        secondKey = Objects.requireNonNullElse(secondKey, "");
        outputKey = Objects.requireNonNullElse(outputKey, "");
        firstAmount = Math.max(0, firstAmount);
        secondAmount = Math.max(0, secondAmount);
        outputAmount = Math.max(0, outputAmount);
        observedAtMs = Math.max(0L, observedAtMs);
    }

    public boolean complete() {
        return !firstKey.isBlank() && !secondKey.isBlank() && !outputKey.isBlank()
                && firstAmount > 0 && secondAmount > 0 && outputAmount > 0;
    }
}
