/*
 * Records one observed shard fusion: the internal names and amounts of both inputs and of the
 * output, plus the observation time in epoch milliseconds.
 */
package me.fenletro.skyblockcompanion.integration.skyhanni.model;

import java.util.Objects;

public record FusionMutation(
        String firstInternalName,
        int firstAmount,
        String secondInternalName,
        int secondAmount,
        String outputInternalName,
        int outputAmount,
        long observedAtMs) {

    /**
     * Null names become empty strings and negative amounts become 0, so consumers never see null
     * names or negative counts.
     */
    public FusionMutation {
        firstInternalName = Objects.requireNonNullElse(firstInternalName, "");
        secondInternalName = Objects.requireNonNullElse(secondInternalName, "");
        outputInternalName = Objects.requireNonNullElse(outputInternalName, "");
        firstAmount = Math.max(0, firstAmount);
        secondAmount = Math.max(0, secondAmount);
        outputAmount = Math.max(0, outputAmount);
    }
}
