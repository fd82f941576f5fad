package me.fenletro.skyblockcompanion.api.scoreboard;

import net.minecraft.resources.Identifier;

/** Diagnostics of one registered scoreboard data provider. */
public record ScoreboardProviderStatus(
    Identifier id,
    String root,
    boolean registered,
    boolean available,
    boolean stale,
    boolean invalidated,
    long successfulCaptureCount,
    long failureCount,
    long lastAttemptMillis,
    long lastSuccessMillis,
    long lastCaptureDurationMicros,
    String lastError
) {
}
