/*
 * Keeps one HUD data snapshot and reuses it for repeated reads within the same game tick.
 * `capture` builds a cache key from the level's game time, or from a 50 ms wall-clock slice when
 * no level is loaded, and calls `HudDataCapture` only when that key differs from the one stored at
 * the last capture. `current` returns the stored snapshot, or null before the first capture.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.model;

import java.util.concurrent.atomic.AtomicReference;

import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.Minecraft;

public final class HudDataService {
    private final HudDataCapture capture;
    private final AtomicReference<HudDataSnapshot> current = new AtomicReference<>();
    private long lastCapturedGameTick = Long.MIN_VALUE;
    private long lastCapturedFallbackSlice = Long.MIN_VALUE;

    public HudDataService(IntegrationRegistry integrations) {
        this.capture = new HudDataCapture(integrations);
    }

    /** Reuses the last snapshot within the same game tick, or the same 50 ms slice when no level is loaded. */
    public HudDataSnapshot capture(Minecraft client) {
        // With a level, `fallbackSlice` is fixed at `Long.MIN_VALUE`, so only the tick decides.
        // Without one, `gameTick` is fixed at `Long.MIN_VALUE` and the slice changes every 50 ms.
        long gameTick = client.level == null ? Long.MIN_VALUE : client.level.getGameTime();
        long fallbackSlice = gameTick == Long.MIN_VALUE ? System.nanoTime() / 50_000_000L : Long.MIN_VALUE;
        HudDataSnapshot existing = current.get();
        // The null check forces the first capture even when both keys equal their `Long.MIN_VALUE`
        // starting values.
        if (existing != null && gameTick == lastCapturedGameTick && fallbackSlice == lastCapturedFallbackSlice) {
            return existing;
        }

        HudDataSnapshot captured = capture.capture(client);
        current.set(captured);
        lastCapturedGameTick = gameTick;
        lastCapturedFallbackSlice = fallbackSlice;
        return captured;
    }

    public HudDataSnapshot current() {
        return current.get();
    }
}
