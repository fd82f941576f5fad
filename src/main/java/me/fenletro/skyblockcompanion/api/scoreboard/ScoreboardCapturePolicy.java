/*
 * Describes when a provider is run again: on every capture, after a fixed interval, or only when
 * invalidated. The constructor rejects intervals outside 0-60000 ms and any nonzero interval on a
 * mode other than INTERVAL.
 */
package me.fenletro.skyblockcompanion.api.scoreboard;

/** Capture cadence a provider requests during registration. */
public record ScoreboardCapturePolicy(Mode mode, long intervalMillis) {
    private static final long MAX_INTERVAL_MILLIS = 60_000L;

    public enum Mode {
        EVERY_CAPTURE,
        INTERVAL,
        INVALIDATED
    }

    public ScoreboardCapturePolicy {
        if (mode == null) throw new NullPointerException("mode");
        if (intervalMillis < 0L || intervalMillis > MAX_INTERVAL_MILLIS) {
            throw new IllegalArgumentException(
                "Provider capture interval must be between 0 and " + MAX_INTERVAL_MILLIS + " milliseconds");
        }
        if (mode != Mode.INTERVAL && intervalMillis != 0L) {
            throw new IllegalArgumentException("Only interval capture policies may define an interval");
        }
    }

    public static ScoreboardCapturePolicy everyCapture() {
        return new ScoreboardCapturePolicy(Mode.EVERY_CAPTURE, 0L);
    }

    /**
     * Demands at least 1 ms, because the constructor on its own would still accept an INTERVAL
     * policy of 0.
     */
    public static ScoreboardCapturePolicy intervalMillis(long intervalMillis) {
        if (intervalMillis < 1L) {
            throw new IllegalArgumentException("Interval capture policies require at least 1 millisecond");
        }
        return new ScoreboardCapturePolicy(Mode.INTERVAL, intervalMillis);
    }

    public static ScoreboardCapturePolicy invalidated() {
        return new ScoreboardCapturePolicy(Mode.INVALIDATED, 0L);
    }

    /**
     * A missing snapshot or a pending invalidation overrides the mode. Example with a 100 ms
     * interval: last attempt at 1,000,000,000 ns and now at 1,050,000,000 ns gives 50 ms, so no
     * capture; at 1,100,000,000 ns it captures.
     */
    boolean shouldCapture(
        boolean hasSuccessfulSnapshot,
        boolean invalidated,
        long nowNanos,
        long lastAttemptNanos
    ) {
        if (!hasSuccessfulSnapshot || invalidated) return true;
        return switch (mode) {
            case EVERY_CAPTURE -> true;
            case INTERVAL -> nowNanos - lastAttemptNanos >= intervalMillis * 1_000_000L;
            case INVALIDATED -> false;
        };
    }
}
