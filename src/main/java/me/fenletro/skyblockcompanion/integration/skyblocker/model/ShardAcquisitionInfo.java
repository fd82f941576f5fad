/*
 * Immutable shard-source record whose constructor replaces null lists with empty copies and null
 * or padded text with stripped strings, so no field is null.
 */
package me.fenletro.skyblockcompanion.integration.skyblocker.model;

import java.util.List;
import java.util.Objects;

public record ShardAcquisitionInfo(
        List<String> mobNames,
        List<String> sourceLines,
        String island,
        String craftText
) {
    public ShardAcquisitionInfo {
        mobNames = List.copyOf(Objects.requireNonNullElse(mobNames, List.of()));
        sourceLines = List.copyOf(Objects.requireNonNullElse(sourceLines, List.of()));
        island = Objects.requireNonNullElse(island, "").strip();
        craftText = Objects.requireNonNullElse(craftText, "").strip();
    }

    public boolean hasRepositoryData() {
        // False only when every list is empty and both strings are blank, as unavailable()
        // produces.
        return !mobNames.isEmpty() || !sourceLines.isEmpty() || !island.isBlank() || !craftText.isBlank();
    }

    public static ShardAcquisitionInfo unavailable() {
        return new ShardAcquisitionInfo(List.of(), List.of(), "", "");
    }
}
