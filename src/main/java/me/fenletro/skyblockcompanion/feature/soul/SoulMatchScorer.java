package me.fenletro.skyblockcompanion.feature.soul;

/// Calculates the deterministic confidence score used to order likely dead-mob
/// candidates. Candidates outside the distance or timing gates get `NO_MATCH`.
///
/// Distance carries the largest weight. The kind of death evidence adds a small
/// confidence boost but never bypasses the distance and timing gates.
final class SoulMatchScorer {
    static final double NO_MATCH = -1.0;

    private SoulMatchScorer() {
    }

    /**
     * With both gates passed, the score is at most 0.85 plus the evidence bonus. For example,
     * distance 2 of radius 8, 500 ms of a 2000 ms window, SKYHANNI_DEATH gives 0.375 + 0.2625 +
     * 0.25 = 0.8875.
     */
    static double score(double distance, double radius, long deltaMs, long windowMs, long leadToleranceMs, DeathEvidence evidence) {
        if (distance < 0.0 || radius <= 0.0 || distance > radius) {
            return NO_MATCH;
        }

        if (deltaMs < -leadToleranceMs || deltaMs > windowMs) {
            return NO_MATCH;
        }

        double distanceScore = 1.0 - Math.min(1.0, distance / radius);
        double timeScore;
        // A negative delta (soul seen before the death) is scaled against the lead tolerance
        // rather than the window.
        if (deltaMs < 0) {
            timeScore = 1.0 - Math.min(1.0, Math.abs(deltaMs) / (double) Math.max(1, leadToleranceMs));
        } else {
            timeScore = 1.0 - Math.min(1.0, deltaMs / (double) Math.max(1, windowMs));
        }

        double evidenceBonus = switch (evidence) {
            case DISAPPEARANCE -> 0.0;
            case ZERO_HEALTH_DISAPPEARANCE -> 0.12;
            case SKYHANNI_DEATH -> 0.25;
        };
        return distanceScore * 0.50 + timeScore * 0.35 + evidenceBonus;
    }
}
