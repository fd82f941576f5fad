package me.fenletro.skyblockcompanion.api.scoreboard;

import java.util.Objects;

import net.minecraft.client.Minecraft;

/** Minecraft services visible during a provider capture. */
public record ScoreboardCaptureContext(Minecraft minecraft, long capturedAtNanos) {
    /**
     * capturedAtNanos is unchecked, but retry and interval timing compare it across captures.
     */
    public ScoreboardCaptureContext {
        minecraft = Objects.requireNonNull(minecraft, "minecraft");
    }
}
