/*
 * Immutable result of checking a fusion recommendation against the fusion menu: a status, a
 * message, the expected output name, the output names seen, when they were seen, and a count of
 * blocked recipes.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record FusionValidationSnapshot(
        Status status,
        String message,
        String expectedOutputName,
        List<String> observedOutputNames,
        Instant observedAt,
        int blockedRecipeCount
) {
    /**
     * Nulls are replaced so readers never see them: status becomes INACTIVE, strings become empty,
     * the list becomes an empty unmodifiable copy, and the time becomes the epoch. A negative
     * count becomes 0.
     */
    public FusionValidationSnapshot {
        status = Objects.requireNonNullElse(status, Status.INACTIVE);
        message = Objects.requireNonNullElse(message, "");
        expectedOutputName = Objects.requireNonNullElse(expectedOutputName, "");
        observedOutputNames = List.copyOf(Objects.requireNonNullElse(observedOutputNames, List.of()));
        observedAt = Objects.requireNonNullElse(observedAt, Instant.EPOCH);
        blockedRecipeCount = Math.max(0, blockedRecipeCount);
    }

    public static FusionValidationSnapshot inactive(int blockedRecipeCount) {
        return new FusionValidationSnapshot(
                Status.INACTIVE,
                "Open Shard Fusion or Confirm Fusion to verify the recommendation.",
                "",
                List.of(),
                Instant.EPOCH,
                blockedRecipeCount);
    }

    public enum Status {
        INACTIVE,
        WAITING_FOR_RECOMMENDATION,
        WAITING_FOR_INPUTS,
        WAITING_FOR_OUTPUTS,
        CHECKING,
        VERIFIED,
        DIFFERENT_OUTPUT_SELECTED,
        REJECTED
    }
}
