/*
 * Estimates a target's horizontal position from several bearing samples by weighted least squares,
 * then scores how trustworthy the fix is. A first pass builds 2 by 2 normal equations from every
 * observation; a second pass, run only after they are solved, measures how far each ray misses the
 * solution, how widely the origins spread and how far the bearings diverge. Degenerate inputs
 * return null rather than a partial estimate.
 */
package me.fenletro.skyblockcompanion.feature.dragonlair;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Horizontal least-squares intersection for ray samples. Only the horizontal direction of each
 * ray is used; the result keeps the weighted source Y of the participating samples.
 */
final class DragonLairTriangulator {
    /**
     * For two unit directions of weight one the determinant equals the squared sine of their
     * angle, so rays under about 0.57 degrees apart are rejected as nearly parallel.
     */
    private static final double MINIMUM_DETERMINANT = 0.0001D;

    private DragonLairTriangulator() {
    }

    static Estimate estimate(List<Observation> observations, double desiredSpacing) {
        if (observations.size() < 2) {
            return null;
        }

        double a00 = 0.0D;
        double a01 = 0.0D;
        double a11 = 0.0D;
        double b0 = 0.0D;
        double b1 = 0.0D;
        double totalWeight = 0.0D;
        double weightedY = 0.0D;
        for (Observation observation : observations) {
            double dx = observation.directionX();
            double dz = observation.directionZ();
            double weight = observation.weight();
            // For a unit direction, the identity minus d·dᵀ projects onto the ray's perpendicular;
            // the weighted sums form the normal equations whose solution minimizes the weighted
            // squared perpendicular distances.
            double m00 = 1.0D - dx * dx;
            double m01 = -dx * dz;
            double m11 = 1.0D - dz * dz;
            a00 += m00 * weight;
            a01 += m01 * weight;
            a11 += m11 * weight;
            b0 += (m00 * observation.originX() + m01 * observation.originZ()) * weight;
            b1 += (m01 * observation.originX() + m11 * observation.originZ()) * weight;
            weightedY += observation.sourceY() * weight;
            totalWeight += weight;
        }

        double determinant = a00 * a11 - a01 * a01;
        if (!Double.isFinite(determinant) || determinant < MINIMUM_DETERMINANT) {
            return null;
        }
        // Cramer's rule for the symmetric 2 by 2 system.
        double x = (b0 * a11 - b1 * a01) / determinant;
        double z = (a00 * b1 - a01 * b0) / determinant;
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            return null;
        }

        double weightedResidual = 0.0D;
        double maximumBaseline = 0.0D;
        double maximumCross = 0.0D;
        int forwardBearings = 0;
        for (int first = 0; first < observations.size(); first++) {
            Observation observation = observations.get(first);
            double offsetX = x - observation.originX();
            double offsetZ = z - observation.originZ();
            // A positive dot product means the estimate lies ahead of the origin along the
            // bearing, not behind it.
            if (offsetX * observation.directionX() + offsetZ * observation.directionZ() > 0.0D) {
                forwardBearings++;
            }
            // The 2D cross product equals the perpendicular miss distance when the direction has
            // unit length.
            double perpendicular = Math.abs(
                    offsetX * observation.directionZ() - offsetZ * observation.directionX());
            weightedResidual += perpendicular * observation.weight();
            for (int second = first + 1; second < observations.size(); second++) {
                Observation other = observations.get(second);
                maximumBaseline = Math.max(maximumBaseline, Math.hypot(
                        other.originX() - observation.originX(),
                        other.originZ() - observation.originZ()));
                maximumCross = Math.max(maximumCross, Math.abs(
                        observation.directionX() * other.directionZ()
                                - observation.directionZ() * other.directionX()));
            }
        }

        // The estimate must lie in front of at least three quarters of the samples.
        if (forwardBearings * 4 < observations.size() * 3) {
            // With two or three samples every one must face the estimate; with four, three are
            // enough.
            return null;
        }

        double residual = weightedResidual / totalWeight;
        // A 20-block baseline at spacing 8 scores 1.0, a cross of 0.25 scores 0.5, a residual of 3
        // scores 0.5 and two samples score 0.667, so confidence is 0.25 + 0.175 + 0.125 + 0.1 =
        // 0.65.
        double spacingScore = clamp01(maximumBaseline / Math.max(desiredSpacing * 2.0D, 1.0D));
        double angleScore = clamp01(maximumCross / 0.50D);
        double residualScore = 1.0D / (1.0D + residual / 3.0D);
        double sampleScore = clamp01(observations.size() / 3.0D);
        double confidence = clamp01(
                spacingScore * 0.25D + angleScore * 0.35D + residualScore * 0.25D
                        + sampleScore * 0.15D);
        return new Estimate(new Vec3(x, weightedY / totalWeight, z),
                confidence, residual, maximumBaseline);
    }

    private static double clamp01(double value) {
        return Math.clamp(value, 0.0D, 1.0D);
    }

    record Observation(double originX, double originZ, double directionX, double directionZ,
                       double sourceY, double weight, long capturedAtMillis) {
    }

    /**
     * residual is the weighted mean miss distance and baseline the largest horizontal gap between
     * sample origins.
     */
    record Estimate(Vec3 position, double confidence, double residual, double baseline) {
    }
}
