/*
 * Tests the finder's pure parts without booting the game: the ray triangulator, the chat
 * coordinate parser and the search-coverage grid. Each is called directly with fresh objects and a
 * fresh config.
 */
package me.fenletro.skyblockcompanion.feature.dragonlair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import me.fenletro.skyblockcompanion.config.DragonLairConfig;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class DragonLairRulesTest {
    /**
     * Places an observation at X, Z facing along the unit vector toward the target, so any set of
     * these rays meets exactly at that target. For example, from (0, 0) to (100, 50) the length is
     * about 111.8 and the direction about (0.894, 0.447). The remaining arguments are the same for
     * every ray.
     */
    private static DragonLairTriangulator.Observation ray(double x, double z, double targetX, double targetZ) {
        double length = Math.hypot(targetX - x, targetZ - z);
        return new DragonLairTriangulator.Observation(x, z, (targetX - x) / length, (targetZ - z) / length, 100, 1, 0);
    }

    @Test
    void triangulatorIntersectsCrossingRaysAndRefusesParallelOrBackwardOnes() {
        // All three rays aim at (100, 50), so the estimate must land there within 1e-6.
        DragonLairTriangulator.Estimate estimate = DragonLairTriangulator.estimate(
                List.of(ray(0, 0, 100, 50), ray(60, 0, 100, 50), ray(0, 40, 100, 50)), 20);
        assertNotNull(estimate);
        assertEquals(100, estimate.position().x, 1e-6);
        assertEquals(50, estimate.position().z, 1e-6);
        // The baseline is the widest spread between listening points. The pairwise gaps are 60, 40
        // and hypot(60, 40) ≈ 72.1, and the largest is expected.
        assertEquals(Math.hypot(60, 40), estimate.baseline(), 1e-6);
        assertTrue(estimate.confidence() > 0.8 && estimate.confidence() <= 1.0);
        // A single ray gives nothing to intersect, and two rays heading the same way 10 apart
        // never cross, so both give null. In the backward case that follows, the lines meet near X
        // 37.5, Z 18.75, which lies behind both starting points.
        assertNull(DragonLairTriangulator.estimate(List.of(ray(0, 0, 100, 50)), 20));
        assertNull(DragonLairTriangulator.estimate(List.of(ray(0, 0, 100, 0), ray(0, 10, 100, 10)), 20));
        // Both rays point away from where their lines cross.
        assertNull(DragonLairTriangulator.estimate(List.of(ray(0, 0, -100, -50), ray(60, 0, 120, -50)), 20));
    }

    @Test
    void waypointParserNeedsALairMentionAndCoordinatesInRange() {
        // The colour code is stripped from the kept text. Labelled axes are matched by their
        // label, whatever order they come in.
        assertEquals(Optional.of(new DragonLairWaypointParser.Candidate(600, 100, 300, "golden dragon x: 600 z=300 y 100")),
                DragonLairWaypointParser.parse("§6golden dragon x: 600 z=300 y 100"));
        // An unlabelled comma-separated triple is read in X, Y, Z order.
        assertEquals(650, DragonLairWaypointParser.parse("Dragon's Lair 650, 120, 350").orElseThrow().x());
        // The first triple is skipped for its out-of-range X and Z, and the later slash-separated
        // one is taken. A rejected triple does not end the search.
        assertEquals(700, DragonLairWaypointParser.parse("dlair 2000 50 3000 then 700/90/400").orElseThrow().x());
        // "lair" alone is not enough of a mention, Y 300 is out of range, and a mention with no
        // numbers yields nothing.
        assertTrue(DragonLairWaypointParser.parse("lair at 650 120 350").isEmpty());
        assertTrue(DragonLairWaypointParser.parse("dragon lair at 650 300 350").isEmpty());
        assertTrue(DragonLairWaypointParser.parse("dragon lair somewhere").isEmpty());
    }

    @Test
    void coverageMarksRouteCellsIgnoresOutsideAndTeleportsAndPlansNextStep() {
        DragonLairConfig config = new DragonLairConfig();
        DragonLairSearchCoverage coverage = new DragonLairSearchCoverage();
        // This point lies far from the mining area, so it marks no cells.
        coverage.record(new Vec3(100, 120, 100), 1, config);
        assertEquals(0, coverage.snapshot(config, new Vec3(600, 120, 300)).checkedCells());
        // The distance travelled is 1 (600 to 601) plus 39 (601 to 640) = 40. The jump to X 800 Z
        // 480, about 232 blocks, adds no distance, and it and the first point add no visit, which
        // leaves 3.
        coverage.record(new Vec3(600, 124, 312), 1, config);
        coverage.record(new Vec3(601, 124, 312), 2, config);
        coverage.record(new Vec3(640, 124, 312), 3, config);
        coverage.record(new Vec3(800, 124, 480), 4, config);
        DragonLairSearchCoverage.SearchSnapshot snapshot = coverage.snapshot(config, new Vec3(640, 124, 312));
        assertEquals(40, snapshot.travelledBlocks(), 1e-9);
        // No looking has been recorded yet, so every checked cell must come from movement.
        assertTrue(snapshot.checkedCells() > 0 && snapshot.checkedCells() == snapshot.movementCheckedCells());
        assertEquals(3, coverage.visitCount());
        assertNotNull(snapshot.recommendedUnchecked());
        // A direction that shows at least 4 unchecked cells is worth a look; with a short sight range none is.
        assertEquals(DragonLairSearchCoverage.SearchAction.LOOK, snapshot.recommendedAction());
        // With an 8-block sight range no direction shows enough unchecked cells, so the advice
        // switches to moving. The range goes back to 96 before the visibility checks.
        config.visibleCoverageDistanceBlocks = 8;
        assertEquals(DragonLairSearchCoverage.SearchAction.MOVE, coverage.snapshot(config, new Vec3(640, 124, 312)).recommendedAction());
        config.visibleCoverageDistanceBlocks = 96;

        // Seeing open air confirms cells; a wall right in front confirms none.
        assertEquals(0, coverage.recordVisibleVolume(new Vec3(640, 125, 312), new Vec3(1, 0, 0), 5, config, (from, to) -> from));
        int seen = 0;
        for (int look = 0; look < 6; look++) {
            // Each look turns a little further toward +Z (z from 0 to 0.5) and passes a larger
            // third argument. The cells newly confirmed across the looks are summed, and the
            // snapshot must count at least that many.
            seen += coverage.recordVisibleVolume(new Vec3(640, 125, 312), new Vec3(1, 0, look * 0.1), 3_000L * (look + 2), config, (from, to) -> to);
        }
        assertTrue(seen > 0 && coverage.snapshot(config, new Vec3(640, 124, 312)).visibilityCheckedCells() >= seen);

        // reset clears movement and visibility marks alike, so the count drops back to zero.
        coverage.reset();
        assertEquals(0, coverage.snapshot(config, new Vec3(640, 124, 312)).checkedCells());
    }
}
