/*
 * Tracks which cells of a 3D lattice over a fixed X/Z rectangle and a configured Y band have been
 * covered, and recommends where to look or move next. Coverage comes from two sources. record()
 * turns sampled player positions into route segments and marks each cell whose tolerance box a
 * segment crosses. recordVisibleVolume() casts direct rays at cells near the view axis, plus
 * jittered viewport rays that build up per-cell evidence. snapshot(), visibleUncheckedCells() and
 * preview() read that state through a view cached against coverageRevision. Every entry point
 * calls ensureGrid first, which rebuilds the lattice whenever the config-derived GridSpec changes,
 * clears all coverage, and replays the retained route segments.
 */
package me.fenletro.skyblockcompanion.feature.dragonlair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import me.fenletro.skyblockcompanion.config.DragonLairConfig;

import net.minecraft.world.phys.Vec3;

/**
 * Holds one search session's state; the three BitSets and the evidence array are indexed by cell
 * index of the current grid, so they only mean something together with it and are cleared whenever
 * it is rebuilt.
 */
final class DragonLairSearchCoverage {

    /**
     * Inclusive block bounds of the searched rectangle: isInsideMithrilBounds uses >= and <=, so
     * X=823 still counts, while lattice points sit BORDER_MARGIN plus the rounded-up tolerance
     * further inside.
     */
    static final int MIN_X = 512;
    static final int MAX_X = 823;
    static final int MIN_Z = 202;
    static final int MAX_Z = 512;

    /**
     * Cap on lattice positions (x count times y count times z count, including positions left out
     * of the grid). GridSpec.from widens spacing to stay under it, and buildGrid throws if it is
     * still exceeded.
     */
    static final int MAX_GRID_CELLS = 65_536;
    private static final int BORDER_MARGIN = 6;
    /**
     * Floors for derivedSpacing; they are also subtracted from the assumed size before halving to
     * get the largest allowed tolerance.
     */
    private static final int MIN_HORIZONTAL_SPACING = 8;
    private static final int MIN_VERTICAL_SPACING = 6;
    /**
     * Positions nearer than 3 blocks to the last recorded one are dropped, and jumps of 96 blocks
     * or more start a fresh point segment instead of bridging the gap.
     */
    private static final double VISIT_SAMPLE_SPACING = 3.0D;
    private static final double MAX_CONTINUOUS_MOVEMENT = 96.0D;
    private static final int MAX_ROUTE_SEGMENTS = 4_096;

    /**
     * Squared 2-block radius within which a cached view is reused for a moving player.
     */
    private static final double VIEW_CACHE_MOVEMENT_SQUARED = 4.0D;
    /**
     * Squared 0.75 blocks; a visibility sample is skipped when the camera moved less than this,
     * turned less than 3 degrees and under 2 seconds passed.
     */
    private static final double VISIBILITY_CAMERA_MOVEMENT_SQUARED = 0.5625D;
    private static final double VISIBILITY_DIRECTION_DOT =
            Math.cos(Math.toRadians(3.0D));
    private static final long VISIBILITY_STATIONARY_REFRESH_MILLIS = 2_000L;
    /**
     * Half angle of the viewing cone used for both direct candidates and viewport rays; the
     * tangent scales viewport offsets so radius 1 lands on the cone edge.
     */
    private static final double VISIBILITY_CONE_HALF_ANGLE_RADIANS =
            Math.toRadians(14.0D);
    private static final double VISIBILITY_CONE_DOT =
            Math.cos(VISIBILITY_CONE_HALF_ANGLE_RADIANS);
    private static final double VISIBILITY_CONE_TANGENT =
            Math.tan(VISIBILITY_CONE_HALF_ANGLE_RADIANS);
    /**
     * Viewport rays must cross a cell this many times before it is counted as seen; a direct ray
     * that reaches the cell centre counts at once.
     */
    private static final int OPEN_VOLUME_CONFIRMATION_RAYS = 3;
    /**
     * Visible ray ends are pulled back this far so the cell holding the blocking surface gets no
     * evidence from the hit itself.
     */
    private static final double VISIBLE_SURFACE_INSET_BLOCKS = 0.35D;
    /**
     * Multipliers whose fractional multiples give the radius and angle samples in
     * lowDiscrepancyViewportDirection.
     */
    private static final double LOW_DISCREPANCY_ALPHA = 0.7548776662466927D;
    private static final double LOW_DISCREPANCY_BETA = 0.5698402909980532D;
    /**
     * A look recommendation needs at least this many unchecked cells inside its 18 degree cone;
     * otherwise view() falls back to a move.
     */
    private static final int MINIMUM_LOOK_GAIN = 4;
    /**
     * Failed views are capped at 48, expire after 20 seconds, and match a new view within 10
     * blocks (100 squared) and 24 degrees.
     */
    private static final int MAX_FAILED_VIEWS = 48;
    private static final long FAILED_VIEW_COOLDOWN_MILLIS = 20_000L;
    private static final double FAILED_VIEW_POSITION_DISTANCE_SQUARED = 100.0D;
    private static final double FAILED_VIEW_DIRECTION_DOT =
            Math.cos(Math.toRadians(24.0D));
    /**
     * Look targets closer than 12 blocks are ignored, and gain is counted inside an 18 degree cone
     * around the direction to the target.
     */
    private static final double LOOK_RECOMMENDATION_CONE_DOT =
            Math.cos(Math.toRadians(18.0D));
    private static final double LOOK_RECOMMENDATION_DISTANCE_FLOOR = 12.0D;

    /**
     * Kept across grid rebuilds so movement coverage can be replayed onto a new lattice; only the
     * newest MAX_ROUTE_SEGMENTS survive.
     */
    private final ArrayList<RouteSegment> routeSegments = new ArrayList<>();
    private final ArrayList<FailedView> failedViews = new ArrayList<>();
    /**
     * Union of movement and visibility coverage; checkedCellCount is kept equal to its cardinality
     * by the only two places that set bits.
     */
    private final BitSet checkedCellIndexes = new BitSet();
    private final BitSet movementCheckedCellIndexes = new BitSet();
    private final BitSet visibilityCheckedCellIndexes = new BitSet();
    /**
     * Per-cell count of viewport rays crossing an unchecked cell, from 0 up to
     * OPEN_VOLUME_CONFIRMATION_RAYS; read unsigned and sized to the grid in ensureGrid.
     */
    private byte[] openVolumeEvidenceByCell = new byte[0];
    /**
     * Null until the first ensureGrid call and again after reset.
     */
    private Grid grid;
    private Vec3 lastRecordedPosition;
    /**
     * Last visibility sample, used to throttle recordVisibleVolume; the direction also serves
     * view() as the current look direction.
     */
    private Vec3 lastVisibilityCamera;
    private Vec3 lastVisibilityDirection;
    private long lastVisibilityTestAtMillis;
    /**
     * Position in the viewport sample sequence; it continues across calls so successive samples
     * cover different directions, and restarts at 0 on a grid rebuild.
     */
    private long visibilityRaySequence;
    /**
     * Zero means no session started yet; the first record or visibility call inside the search
     * sets it.
     */
    private long sessionStartedAtMillis;
    private double travelledBlocks;
    private int checkedCellCount;
    /**
     * Bumped on every change to the union set, on reset and on rebuild; a cached view is only
     * reused while its stored revision matches.
     */
    private long coverageRevision;
    private CachedView cachedView;

    /**
     * Clears the session, including the route history, so the next call builds a fresh grid with
     * nothing covered; the revision is incremented rather than zeroed.
     */
    void reset() {
        this.routeSegments.clear();
        this.failedViews.clear();
        this.checkedCellIndexes.clear();
        this.movementCheckedCellIndexes.clear();
        this.visibilityCheckedCellIndexes.clear();
        this.openVolumeEvidenceByCell = new byte[0];
        this.grid = null;
        this.lastRecordedPosition = null;
        this.lastVisibilityCamera = null;
        this.lastVisibilityDirection = null;
        this.lastVisibilityTestAtMillis = 0L;
        this.visibilityRaySequence = 0L;
        this.sessionStartedAtMillis = 0L;
        this.travelledBlocks = 0.0D;
        this.checkedCellCount = 0;
        this.coverageRevision++;
        this.cachedView = null;
    }

    /**
     * Adds one movement sample and marks the cells its segment passes near. Example: with the last
     * sample at (600,100,300), a sample at (602,100,300) is 2 blocks away and is ignored without
     * moving the anchor, so a later sample at (604,100,300) forms a 4-block segment from
     * (600,100,300) and adds 4 to travelledBlocks.
     */
    void record(Vec3 position, long nowMillis, DragonLairConfig config) {
        // Out-of-bounds positions return before ensureGrid and the session start, so the timer
        // only starts inside the rectangle.
        if (position == null || !isInsideMithrilBounds(position.x, position.z)) {
            return;
        }

        ensureGrid(config);
        ensureSessionStarted(nowMillis);

        final RouteSegment segment;
        // The first sample becomes a zero-length segment, marking only the cells whose tolerance
        // box holds the point.
        if (this.lastRecordedPosition == null) {
            segment = new RouteSegment(position, position);
        } else {
            final double distance = position.distanceTo(this.lastRecordedPosition);
            if (distance < VISIT_SAMPLE_SPACING) {
                return;
            }

            if (distance < MAX_CONTINUOUS_MOVEMENT) {
                this.travelledBlocks += distance;
                segment = new RouteSegment(this.lastRecordedPosition, position);
            } else {
                segment = new RouteSegment(position, position);
            }
        }

        this.routeSegments.add(segment);
        this.lastRecordedPosition = position;
        // Trimming after adding keeps the newest segments; cells already marked stay marked, and
        // the trim only matters when a rebuild replays the history.
        while (this.routeSegments.size() > MAX_ROUTE_SEGMENTS) {
            this.routeSegments.removeFirst();
        }
        markMovementCoveredCells(segment, this.grid);
    }

    /**
     * Casts rays from the camera and returns how many cells became newly checked. A first pass
     * traces straight at the best-placed unchecked cells in the view cone. A second pass shoots
     * budgeted viewport rays that add evidence to every unchecked cell they cross. The outcome
     * also updates the failed-view memory used by bestLookRecommendation.
     */
    int recordVisibleVolume(Vec3 cameraPosition, Vec3 lookDirection, long nowMillis,
            DragonLairConfig config, VisibilityTracer visibilityTracer) {
        // Every early return leaves all state untouched, including the throttle fields and the
        // session start.
        if (!config.clearVisibleOpenRegions || cameraPosition == null
                || lookDirection == null || visibilityTracer == null
                || lookDirection.lengthSqr() < 1.0E-8D) {
            return 0;
        }

        ensureGrid(config);
        ensureSessionStarted(nowMillis);
        final Vec3 normalizedLook = lookDirection.normalize();
        // Throttle: a nearly identical camera pose within 2 seconds is skipped, so a stationary
        // player is re-tested at most every 2 seconds.
        if (this.lastVisibilityCamera != null
                && this.lastVisibilityDirection != null
                && this.lastVisibilityCamera.distanceToSqr(cameraPosition)
                < VISIBILITY_CAMERA_MOVEMENT_SQUARED
                && this.lastVisibilityDirection.dot(normalizedLook)
                > VISIBILITY_DIRECTION_DOT
                && nowMillis - this.lastVisibilityTestAtMillis
                < VISIBILITY_STATIONARY_REFRESH_MILLIS) {
            return 0;
        }

        // Stored before any tracing, so the throttle holds even when this sample finds nothing.
        this.lastVisibilityCamera = cameraPosition;
        this.lastVisibilityDirection = normalizedLook;
        this.lastVisibilityTestAtMillis = nowMillis;

        // Example: a budget of 9 gives 4 direct rays and 5 viewport rays; a budget of 1 gives 1
        // direct and 0 viewport rays; zero or negative budgets act as 1.
        final int rayBudget = Math.max(1, config.visibleCoverageRayBudget);
        final int directRayBudget = Math.max(1, rayBudget / 2);
        final int viewportRayBudget = Math.max(0, rayBudget - directRayBudget);
        final double maximumDistance = Math.max(1.0D,
                config.visibleCoverageDistanceBlocks);
        final double maximumDistanceSquared = maximumDistance * maximumDistance;

        // Max-heap on score, so peek is the worst kept candidate and the heap ends up holding the
        // directRayBudget lowest scores.
        final PriorityQueue<ScoredCell> candidates = new PriorityQueue<>(
                directRayBudget,
                Comparator.comparingDouble(ScoredCell::score).reversed());
        for (SearchCell cell : this.grid.cells()) {
            if (this.checkedCellIndexes.get(cell.index())) {
                continue;
            }
            final double deltaX = cell.centerX() - cameraPosition.x;
            final double deltaY = cell.centerY() - cameraPosition.y;
            final double deltaZ = cell.centerZ() - cameraPosition.z;
            final double distanceSquared = deltaX * deltaX
                    + deltaY * deltaY + deltaZ * deltaZ;
            // Cells within 2 blocks or beyond the configured distance are not traced.
            if (distanceSquared < 4.0D
                    || distanceSquared > maximumDistanceSquared) {
                continue;
            }

            final double distance = Math.sqrt(distanceSquared);
            final double inverseDistance = 1.0D / distance;
            final double viewDot = (normalizedLook.x * deltaX
                    + normalizedLook.y * deltaY
                    + normalizedLook.z * deltaZ) * inverseDistance;
            if (viewDot < VISIBILITY_CONE_DOT) {
                continue;
            }

            // Offset from the view axis weighs three times as much as distance.
            final double angularCost = (1.0D - viewDot)
                    / (1.0D - VISIBILITY_CONE_DOT);
            final double distanceCost = distance / maximumDistance;
            // Angular cost runs from 0 on the axis to 1 at the cone edge. Example: a cell on the
            // axis at half the maximum distance scores 0.5, while one at the cone edge scores at
            // least 3.
            final ScoredCell candidate = new ScoredCell(cell,
                    angularCost * 3.0D + distanceCost);
            if (candidates.size() < directRayBudget) {
                candidates.add(candidate);
            } else if (candidate.score() < candidates.peek().score()) {
                candidates.poll();
                candidates.add(candidate);
            }
        }

        // Sorted ascending so the best candidates are traced first.
        final ArrayList<ScoredCell> ordered = new ArrayList<>(candidates);
        ordered.sort(Comparator.comparingDouble(ScoredCell::score));
        int newlyChecked = 0;
        int visibilityProgress = 0;
        for (ScoredCell candidate : ordered) {
            final SearchCell cell = candidate.cell();
            if (this.checkedCellIndexes.get(cell.index())) {
                continue;
            }
            // A direct hit needs the traced line of sight to get within the reachesTarget slack of
            // the cell centre; any shorter result drops the cell for this sample.
            final Vec3 visibleEnd = visibilityTracer.traceVisibleEnd(
                    cameraPosition, cell.position());
            if (!reachesTarget(cameraPosition, visibleEnd, cell.position())) {
                continue;
            }
            // Direct hits skip the evidence count and are checked at once; the counters grow only
            // when the cell was not already in the union set.
            if (markVisible(cell.index())) {
                newlyChecked++;
                visibilityProgress++;
            }
        }

        final CameraBasis basis = cameraBasis(normalizedLook);
        for (int rayIndex = 0; rayIndex < viewportRayBudget; rayIndex++) {
            // The post-increment advances the shared sequence once per ray, so the next call
            // continues where this one stopped.
            final Vec3 rayDirection = lowDiscrepancyViewportDirection(basis,
                    this.visibilityRaySequence++);
            final Vec3 requestedEnd = cameraPosition.add(
                    rayDirection.scale(maximumDistance));
            final Vec3 visibleEnd = visibilityTracer.traceVisibleEnd(
                    cameraPosition, requestedEnd);
            // Null when the visible stretch is 1.35 blocks or shorter; such rays add nothing.
            final Vec3 carvedEnd = insetVisibleEnd(cameraPosition, visibleEnd);
            if (carvedEnd == null) {
                continue;
            }

            final RayObservation observation = recordOpenVolumeRay(
                    cameraPosition, carvedEnd);
            newlyChecked += observation.newlyChecked();
            // Evidence increments count as progress even when no cell reaches the threshold, so
            // partly seen space does not mark this view as failed.
            visibilityProgress += observation.evidenceUpdates();
        }
        // Expired entries are pruned first. Then a productive view clears matching failures near
        // it, and an unproductive one is remembered so bestLookRecommendation avoids pointing back
        // at it.
        pruneFailedViews(nowMillis);
        if (visibilityProgress > 0) {
            removeFailedViewsNear(cameraPosition, normalizedLook);
        } else {
            rememberFailedView(cameraPosition, normalizedLook, nowMillis);
        }

        // Without new coverage the revision stays the same, but the cache is dropped because
        // view() keys it on the look direction stored above.
        if (newlyChecked > 0) {
            coverageChanged();
        } else {
            this.cachedView = null;
        }
        return newlyChecked;
    }

    /**
     * Combines live counters with the cached recommendation. With a null player position the
     * recommendation part comes from CachedView.EMPTY (COMPLETE, no cell, gain 0), while the
     * counts stay real.
     */
    SearchSnapshot snapshot(DragonLairConfig config, Vec3 playerPosition) {
        ensureGrid(config);
        final CachedView view = view(config, playerPosition);
        final GridSpec spec = this.grid.spec();
        return new SearchSnapshot(this.checkedCellCount,
                this.movementCheckedCellIndexes.cardinality(),
                this.visibilityCheckedCellIndexes.cardinality(),
                this.grid.cells().size(),
                view.recommendedAction(), view.recommendedUnchecked(),
                view.recommendedGain(), this.sessionStartedAtMillis,
                this.travelledBlocks,
                spec.spacingX(), spec.spacingY(), spec.spacingZ(),
                spec.gridSizeSafeguarded());
    }

    /**
     * Returns the cached view's list: the recommended cell first when it was not already among the
     * highlighted cells, then highlighted cells by ascending move score.
     */
    List<SearchCell> visibleUncheckedCells(DragonLairConfig config,
            Vec3 playerPosition, SearchSnapshot ignoredSnapshot) {
        ensureGrid(config);
        return view(config, playerPosition).visibleUncheckedCells();
    }

    /**
     * The BitSets are cloned so the preview keeps its state while coverage grows; the cell list is
     * the grid's unmodifiable list.
     */
    CoveragePreview preview(DragonLairConfig config) {
        ensureGrid(config);
        final GridSpec spec = this.grid.spec();
        return new CoveragePreview(this.grid.cells(),
                (BitSet) this.movementCheckedCellIndexes.clone(),
                (BitSet) this.visibilityCheckedCellIndexes.clone(),
                this.checkedCellCount, this.grid.cells().size(),
                spec.minimumY(), spec.maximumY(),
                spec.spacingX(), spec.spacingY(), spec.spacingZ());
    }

    /**
     * Compares by index alone against the grid after ensureGrid; null, negative or out-of-range
     * indexes give false.
     */
    boolean isCovered(SearchCell cell, DragonLairConfig config) {
        ensureGrid(config);
        return cell != null && cell.index() >= 0
                && cell.index() < this.grid.cells().size()
                && this.checkedCellIndexes.get(cell.index());
    }

    /**
     * Counts retained segments (at most MAX_ROUTE_SEGMENTS), point segments included, not the raw
     * samples passed to record.
     */
    int visitCount() {
        return this.routeSegments.size();
    }

    static boolean isInsideMithrilBounds(double x, double z) {
        return x >= MIN_X && x <= MAX_X && z >= MIN_Z && z <= MAX_Z;
    }

    /**
     * The static helpers derive values from a config without touching instance state, and can
     * throw IllegalStateException as GridSpec.from does; gridCellCount builds a whole grid on each
     * call.
     */
    static int derivedSpacingX(DragonLairConfig config) {
        return GridSpec.from(config).spacingX();
    }

    static int derivedSpacingY(DragonLairConfig config) {
        return GridSpec.from(config).spacingY();
    }

    static int derivedSpacingZ(DragonLairConfig config) {
        return GridSpec.from(config).spacingZ();
    }

    static int gridCellCount(DragonLairConfig config) {
        return buildGrid(GridSpec.from(config)).cells().size();
    }

    static boolean isGridSizeSafeguarded(DragonLairConfig config) {
        return GridSpec.from(config).gridSizeSafeguarded();
    }

    /**
     * Zero is the not-started marker, so only the first call after reset sets the start time.
     */
    private void ensureSessionStarted(long nowMillis) {
        if (this.sessionStartedAtMillis == 0L) {
            this.sessionStartedAtMillis = nowMillis;
        }
    }

    /**
     * GridSpec equality compares every derived value, so any change to spacing, tolerance or Y
     * range rebuilds the grid. A rebuild discards visibility coverage, evidence, throttle state
     * and failed views. Movement coverage is regenerated from the retained segments.
     */
    private void ensureGrid(DragonLairConfig config) {
        final GridSpec nextSpec = GridSpec.from(config);
        if (this.grid != null && nextSpec.equals(this.grid.spec())) {
            return;
        }

        this.grid = buildGrid(nextSpec);
        this.checkedCellIndexes.clear();
        this.movementCheckedCellIndexes.clear();
        this.visibilityCheckedCellIndexes.clear();
        this.openVolumeEvidenceByCell = new byte[this.grid.cells().size()];
        this.checkedCellCount = 0;
        this.lastVisibilityCamera = null;
        this.lastVisibilityDirection = null;
        this.lastVisibilityTestAtMillis = 0L;
        this.visibilityRaySequence = 0L;
        this.failedViews.clear();
        this.coverageRevision++;
        this.cachedView = null;

        // Replaying the segments re-marks movement coverage on the new lattice; segments trimmed
        // earlier cannot be replayed.
        for (RouteSegment segment : this.routeSegments) {
            markMovementCoveredCells(segment, this.grid);
        }
    }

    /**
     * Marks every cell whose box (centre plus or minus the tolerances) the segment touches. Binary
     * search limits the scan to candidate lattice ranges. Example: with xPoints 520, 536, 552,
     * tolerance 4 and segment X 540 to 545, lowerBound(536) gives 1 and upperBound(549) gives 2.
     * So only X=536 is tested, and its box 532 to 540 touches the segment at 540.
     */
    private void markMovementCoveredCells(RouteSegment segment, Grid currentGrid) {
        final GridSpec spec = currentGrid.spec();
        final Vec3 start = segment.start();
        final Vec3 end = segment.end();
        final int minimumXIndex = lowerBound(currentGrid.xPoints(),
                Math.min(start.x, end.x) - spec.horizontalTolerance());
        final int maximumXIndex = upperBound(currentGrid.xPoints(),
                Math.max(start.x, end.x) + spec.horizontalTolerance());
        final int minimumYIndex = lowerBound(currentGrid.yPoints(),
                Math.min(start.y, end.y) - spec.verticalTolerance());
        final int maximumYIndex = upperBound(currentGrid.yPoints(),
                Math.max(start.y, end.y) + spec.verticalTolerance());
        final int minimumZIndex = lowerBound(currentGrid.zPoints(),
                Math.min(start.z, end.z) - spec.horizontalTolerance());
        final int maximumZIndex = upperBound(currentGrid.zPoints(),
                Math.max(start.z, end.z) + spec.horizontalTolerance());
        boolean changed = false;

        for (int yIndex = minimumYIndex; yIndex < maximumYIndex; yIndex++) {
            for (int xIndex = minimumXIndex; xIndex < maximumXIndex; xIndex++) {
                final int rowOffset = latticeOffset(currentGrid, xIndex, yIndex, 0);
                for (int zIndex = minimumZIndex; zIndex < maximumZIndex; zIndex++) {
                    final int cellIndex = currentGrid.cellIndexByLatticePosition()[
                            rowOffset + zIndex];
                    // Negative entries are lattice positions left out of the grid.
                    if (cellIndex < 0) {
                        continue;
                    }
                    final SearchCell cell = currentGrid.cells().get(cellIndex);
                    if (!segmentIntersectsBox(start, end,
                            cell.centerX() - spec.horizontalTolerance(),
                            cell.centerY() - spec.verticalTolerance(),
                            cell.centerZ() - spec.horizontalTolerance(),
                            cell.centerX() + spec.horizontalTolerance(),
                            cell.centerY() + spec.verticalTolerance(),
                            cell.centerZ() + spec.horizontalTolerance())) {
                        continue;
                    }
                    // Both sets are updated, but only a new entry in the union set counts as a
                    // change.
                    if (!this.movementCheckedCellIndexes.get(cellIndex)) {
                        this.movementCheckedCellIndexes.set(cellIndex);
                    }
                    if (!this.checkedCellIndexes.get(cellIndex)) {
                        this.checkedCellIndexes.set(cellIndex);
                        this.checkedCellCount++;
                        changed = true;
                    }
                }
            }
        }

        // The cache is invalidated only when the union set grew; snapshot and preview read the
        // movement set's cardinality directly.
        if (changed) {
            coverageChanged();
        }
    }

    /**
     * Walks one viewport ray through the lattice. The full cell box (half the spacing on each
     * axis) is used here, not the tolerance box. Each unchecked cell the ray crosses gains one
     * unit of evidence. Example: a cell already at evidence 2 reaches 3, is marked visible, and
     * adds 1 to both newlyChecked and evidenceUpdates. Rays shorter than 1 block return EMPTY.
     */
    private RayObservation recordOpenVolumeRay(Vec3 start, Vec3 end) {
        if (this.grid == null || start == null || end == null
                || start.distanceToSqr(end) < 1.0D) {
            return RayObservation.EMPTY;
        }
        final GridSpec spec = this.grid.spec();
        final double halfSizeX = spec.spacingX() * 0.5D;
        final double halfSizeY = spec.spacingY() * 0.5D;
        final double halfSizeZ = spec.spacingZ() * 0.5D;
        final int minimumXIndex = lowerBound(this.grid.xPoints(),
                Math.min(start.x, end.x) - halfSizeX);
        final int maximumXIndex = upperBound(this.grid.xPoints(),
                Math.max(start.x, end.x) + halfSizeX);
        final int minimumYIndex = lowerBound(this.grid.yPoints(),
                Math.min(start.y, end.y) - halfSizeY);
        final int maximumYIndex = upperBound(this.grid.yPoints(),
                Math.max(start.y, end.y) + halfSizeY);
        final int minimumZIndex = lowerBound(this.grid.zPoints(),
                Math.min(start.z, end.z) - halfSizeZ);
        final int maximumZIndex = upperBound(this.grid.zPoints(),
                Math.max(start.z, end.z) + halfSizeZ);
        int newlyChecked = 0;
        int evidenceUpdates = 0;
        for (int yIndex = minimumYIndex; yIndex < maximumYIndex; yIndex++) {
            for (int xIndex = minimumXIndex; xIndex < maximumXIndex; xIndex++) {
                final int rowOffset = latticeOffset(this.grid, xIndex, yIndex, 0);
                for (int zIndex = minimumZIndex; zIndex < maximumZIndex; zIndex++) {
                    final int cellIndex = this.grid.cellIndexByLatticePosition()[
                            rowOffset + zIndex];
                    // Checked cells are skipped, so they neither gain evidence nor count as
                    // progress.
                    if (cellIndex < 0 || this.checkedCellIndexes.get(cellIndex)) {
                        continue;
                    }
                    final SearchCell cell = this.grid.cells().get(cellIndex);
                    if (!segmentIntersectsBox(start, end,
                            cell.centerX() - halfSizeX,
                            cell.centerY() - halfSizeY,
                            cell.centerZ() - halfSizeZ,
                            cell.centerX() + halfSizeX,
                            cell.centerY() + halfSizeY,
                            cell.centerZ() + halfSizeZ)) {
                        continue;
                    }
                    final int evidence = Byte.toUnsignedInt(
                            this.openVolumeEvidenceByCell[cellIndex]);
                    if (evidence < OPEN_VOLUME_CONFIRMATION_RAYS) {
                        final int updatedEvidence = evidence + 1;
                        evidenceUpdates++;
                        this.openVolumeEvidenceByCell[cellIndex] =
                                (byte) updatedEvidence;
                        if (updatedEvidence >= OPEN_VOLUME_CONFIRMATION_RAYS
                                && markVisible(cellIndex)) {
                            newlyChecked++;
                        }
                    } else if (markVisible(cellIndex)) {
                        newlyChecked++;
                    }
                }
            }
        }
        return new RayObservation(newlyChecked, evidenceUpdates);
    }

    /**
     * Allows 0.25 of slack on the squared distance. Example: for a target 10 blocks away (100), a
     * visible end at 9.99 (99.80 plus 0.25) counts as reached, but one at 9.9 (98.01 plus 0.25)
     * does not.
     */
    private static boolean reachesTarget(Vec3 start, Vec3 visibleEnd, Vec3 target) {
        if (start == null || visibleEnd == null || target == null) {
            return false;
        }
        final double targetDistanceSquared = start.distanceToSqr(target);
        final double visibleDistanceSquared = start.distanceToSqr(visibleEnd);
        return visibleDistanceSquared + 0.25D >= targetDistanceSquared;
    }

    /**
     * Moves the end point 0.35 blocks back toward the start; for a hit at 10 blocks the result
     * lies at 9.65. Rays of 1.35 blocks or less are dropped, which also keeps results at least 1
     * block long for recordOpenVolumeRay.
     */
    private static Vec3 insetVisibleEnd(Vec3 start, Vec3 visibleEnd) {
        if (start == null || visibleEnd == null) {
            return null;
        }
        final double distance = start.distanceTo(visibleEnd);
        if (distance <= 1.35D) {
            return null;
        }
        return start.lerp(visibleEnd,
                (distance - VISIBLE_SURFACE_INSET_BLOCKS) / distance);
    }

    /**
     * Builds right as the horizontal perpendicular of forward and up as right cross forward.
     * Example: forward (0,0,1) gives right (-1,0,0) and up (0,1,0). A nearly vertical forward
     * falls back to right = +X.
     */
    private static CameraBasis cameraBasis(Vec3 forward) {
        final double horizontalLength = Math.sqrt(
                forward.x * forward.x + forward.z * forward.z);
        final Vec3 right = horizontalLength > 1.0E-6D
                ? new Vec3(-forward.z / horizontalLength, 0.0D,
                forward.x / horizontalLength)
                : new Vec3(1.0D, 0.0D, 0.0D);
        final Vec3 up = new Vec3(
                right.y * forward.z - right.z * forward.y,
                right.z * forward.x - right.x * forward.z,
                right.x * forward.y - right.y * forward.x).normalize();
        return new CameraBasis(forward, right, up);
    }

    /**
     * Sample n+1 takes its radius from the square root of one fractional value, which spreads
     * points evenly over the disk area, and its angle from another. Scaling by the cone tangent
     * keeps every direction within 14 degrees of forward, since the offset length never exceeds
     * that tangent.
     */
    private static Vec3 lowDiscrepancyViewportDirection(
            CameraBasis basis, long sequence) {
        final double sample = sequence + 1.0D;
        final double radius = Math.sqrt(fractional(
                sample * LOW_DISCREPANCY_ALPHA));
        final double angle = 2.0D * Math.PI * fractional(
                sample * LOW_DISCREPANCY_BETA);
        final double horizontalOffset = radius * Math.cos(angle)
                * VISIBILITY_CONE_TANGENT;
        final double verticalOffset = radius * Math.sin(angle)
                * VISIBILITY_CONE_TANGENT;
        return basis.forward()
                .add(basis.right().scale(horizontalOffset))
                .add(basis.up().scale(verticalOffset))
                .normalize();
    }

    private static double fractional(double value) {
        return value - Math.floor(value);
    }

    /**
     * Sets the visibility bit and saturates the evidence even for cells already covered by
     * movement. It returns true only when the union set gains the cell, and leaves cache
     * invalidation to its callers.
     */
    private boolean markVisible(int cellIndex) {
        this.visibilityCheckedCellIndexes.set(cellIndex);
        if (cellIndex >= 0
                && cellIndex < this.openVolumeEvidenceByCell.length) {
            this.openVolumeEvidenceByCell[cellIndex] =
                    (byte) OPEN_VOLUME_CONFIRMATION_RAYS;
        }
        if (this.checkedCellIndexes.get(cellIndex)) {
            return false;
        }
        this.checkedCellIndexes.set(cellIndex);
        this.checkedCellCount++;
        return true;
    }

    /**
     * Drops older entries that match this pose before adding it, so repeated failures at one spot
     * hold a single, refreshed entry; beyond 48 the oldest is removed.
     */
    private void rememberFailedView(Vec3 position, Vec3 direction,
            long nowMillis) {
        if (position == null || direction == null) {
            return;
        }
        removeFailedViewsNear(position, direction);
        this.failedViews.add(new FailedView(position, direction, nowMillis));
        if (this.failedViews.size() > MAX_FAILED_VIEWS) {
            this.failedViews.removeFirst();
        }
    }

    /**
     * Matches within 10 blocks and 24 degrees, the same test wasRecentlyBlocked applies.
     */
    private void removeFailedViewsNear(Vec3 position, Vec3 direction) {
        this.failedViews.removeIf(view -> view.position().distanceToSqr(position)
                <= FAILED_VIEW_POSITION_DISTANCE_SQUARED
                && view.direction().dot(direction) >= FAILED_VIEW_DIRECTION_DOT);
    }

    private void pruneFailedViews(long nowMillis) {
        this.failedViews.removeIf(view -> nowMillis - view.recordedAtMillis()
                > FAILED_VIEW_COOLDOWN_MILLIS);
    }

    /**
     * Repeats the 20-second expiry check itself, so the answer does not depend on whether
     * pruneFailedViews ran first.
     */
    private boolean wasRecentlyBlocked(Vec3 position, Vec3 direction,
            long nowMillis) {
        for (FailedView view : this.failedViews) {
            if (nowMillis - view.recordedAtMillis()
                    <= FAILED_VIEW_COOLDOWN_MILLIS
                    && view.position().distanceToSqr(position)
                    <= FAILED_VIEW_POSITION_DISTANCE_SQUARED
                    && view.direction().dot(direction)
                    >= FAILED_VIEW_DIRECTION_DOT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared invalidation step: a new revision makes any stored view stale.
     */
    private void coverageChanged() {
        this.coverageRevision++;
        this.cachedView = null;
    }

    /**
     * Builds or reuses the recommendation and highlight list. A null player position returns EMPTY
     * without caching. Otherwise the cache is reused only when revision, render distance,
     * highlight cap and planning distance all match, the player moved at most 2 blocks, and the
     * look direction turned at most 6 degrees. Failed views expire against the wall clock here,
     * not a caller-supplied time.
     */
    private CachedView view(DragonLairConfig config, Vec3 playerPosition) {
        if (playerPosition == null) {
            return CachedView.EMPTY;
        }

        final int renderDistance = Math.max(0, config.searchGlowRenderDistanceBlocks);
        final int maximumVisible = Math.max(0, config.maximumHighlightedSearchCells);
        // Planning distance never drops below 32 blocks, whatever the configured visibility
        // distance.
        final int planningDistance = Math.max(32,
                config.visibleCoverageDistanceBlocks);
        // Before any visibility sample the direction is zero, which makes turn cost 0 and is
        // matched only by another zero direction in sameViewDirection.
        final Vec3 viewDirection = this.lastVisibilityDirection == null
                ? Vec3.ZERO : this.lastVisibilityDirection;
        final long nowMillis = System.currentTimeMillis();
        pruneFailedViews(nowMillis);
        if (this.cachedView != null
                && this.cachedView.coverageRevision() == this.coverageRevision
                && this.cachedView.renderDistance() == renderDistance
                && this.cachedView.maximumVisible() == maximumVisible
                && this.cachedView.planningDistance() == planningDistance
                && this.cachedView.playerPosition().distanceToSqr(playerPosition)
                <= VIEW_CACHE_MOVEMENT_SQUARED
                && sameViewDirection(this.cachedView.viewDirection(),
                viewDirection)) {
            return this.cachedView;
        }

        final MoveRecommendation move = bestMoveRecommendation(
                playerPosition, planningDistance);
        final LookRecommendation look = bestLookRecommendation(
                playerPosition, viewDirection, planningDistance, nowMillis);
        final SearchAction action;
        final SearchCell recommended;
        final int recommendedGain;
        // Looking wins whenever a look target reaches the minimum gain. MOVE follows otherwise,
        // and COMPLETE occurs only when no unchecked cell remains, since bestMoveRecommendation
        // returns null only then.
        if (look != null && look.gain() >= MINIMUM_LOOK_GAIN) {
            action = SearchAction.LOOK;
            recommended = look.target();
            recommendedGain = look.gain();
        } else if (move != null) {
            action = SearchAction.MOVE;
            recommended = move.target();
            recommendedGain = move.gain();
        } else {
            action = SearchAction.COMPLETE;
            recommended = null;
            recommendedGain = 0;
        }

        final double maxDistanceSquared = (double) renderDistance * renderDistance;
        // Max-heap keeping the maximumVisible lowest move scores among unchecked cells within the
        // horizontal render distance.
        final PriorityQueue<ScoredCell> highlighted = new PriorityQueue<>(
                Math.max(1, maximumVisible),
                Comparator.comparingDouble(ScoredCell::score).reversed());
        for (SearchCell cell : this.grid.cells()) {
            if (this.checkedCellIndexes.get(cell.index()) || maximumVisible <= 0) {
                continue;
            }
            if (horizontalDistanceSquared(playerPosition.x, playerPosition.z,
                    cell.centerX(), cell.centerZ()) > maxDistanceSquared) {
                continue;
            }
            // Each candidate costs a full pass over the grid, so building the view grows with the
            // square of the cell count.
            final int gain = expectedSweepGain(
                    cell.centerX(), cell.centerY(), cell.centerZ(),
                    planningDistance);
            final double score = moveRecommendationScore(
                    playerPosition, cell, gain);
            final ScoredCell candidate = new ScoredCell(cell, score);
            if (highlighted.size() < maximumVisible) {
                highlighted.add(candidate);
            } else if (score < highlighted.peek().score()) {
                highlighted.poll();
                highlighted.add(candidate);
            }
        }

        final ArrayList<ScoredCell> ordered = new ArrayList<>(highlighted);
        ordered.sort(Comparator.comparingDouble(ScoredCell::score));
        final ArrayList<SearchCell> visible = new ArrayList<>(ordered.size() + 1);
        for (ScoredCell candidate : ordered) {
            visible.add(candidate.cell());
        }

        // The recommended cell is always shown. When it is missing from a full list, the worst
        // highlighted cell is dropped to make room, and with a cap of 0 the list holds only the
        // recommended cell.
        if (recommended != null && visible.stream()
                .noneMatch(visibleCell -> visibleCell.index() == recommended.index())) {
            if (maximumVisible > 0 && visible.size() >= maximumVisible) {
                visible.removeLast();
            }
            visible.addFirst(recommended);
        }

        // The stored list is an unmodifiable copy, so callers cannot alter the cached view.
        this.cachedView = new CachedView(playerPosition, viewDirection,
                this.coverageRevision,
                renderDistance, maximumVisible, planningDistance, action,
                recommended, recommendedGain, List.copyOf(visible));
        return this.cachedView;
    }

    /**
     * Picks the unchecked cell 12 to planningDistance blocks away whose direction best balances
     * cone gain against turning and distance. Example: gain 20, a 90 degree turn (cost 0.5) and
     * half the planning distance (cost 0.5) give 20 / (1 + 0.375 + 0.075), about 13.8. Directions
     * matching a recent failed view are skipped.
     */
    private LookRecommendation bestLookRecommendation(Vec3 playerPosition,
            Vec3 currentDirection, int planningDistance, long nowMillis) {
        final double maximumDistanceSquared =
                (double) planningDistance * planningDistance;
        LookRecommendation best = null;

        for (SearchCell candidate : this.grid.cells()) {
            if (this.checkedCellIndexes.get(candidate.index())) {
                continue;
            }
            final Vec3 delta = candidate.position().subtract(playerPosition);
            final double distanceSquared = delta.lengthSqr();
            if (distanceSquared < LOOK_RECOMMENDATION_DISTANCE_FLOOR
                    * LOOK_RECOMMENDATION_DISTANCE_FLOOR
                    || distanceSquared > maximumDistanceSquared) {
                continue;
            }

            final Vec3 direction = delta.normalize();
            if (wasRecentlyBlocked(playerPosition, direction, nowMillis)) {
                continue;
            }

            final int gain = directionalUncheckedGain(
                    playerPosition, direction, planningDistance);
            if (gain < MINIMUM_LOOK_GAIN) {
                continue;
            }

            // Turn cost runs from 0 for the current direction to 1 for the opposite one; the clamp
            // guards the dot product against rounding just outside -1 to 1.
            final double turnCost = currentDirection.lengthSqr() < 1.0E-8D
                    ? 0.0D
                    : (1.0D - Math.clamp(currentDirection.dot(direction),
                    -1.0D, 1.0D)) * 0.5D;
            final double distanceCost = Math.sqrt(distanceSquared)
                    / planningDistance;
            final double utility = gain
                    / (1.0D + turnCost * 0.75D + distanceCost * 0.15D);
            if (best == null || utility > best.utility()) {
                best = new LookRecommendation(candidate, gain, utility);
            }
        }
        return best;
    }

    /**
     * Returns the unchecked cell with the lowest travel-to-gain score; the strict comparison keeps
     * the first in grid order on ties, and null means nothing is left to check.
     */
    private MoveRecommendation bestMoveRecommendation(Vec3 playerPosition,
            int planningDistance) {
        MoveRecommendation best = null;
        for (SearchCell cell : this.grid.cells()) {
            if (this.checkedCellIndexes.get(cell.index())) {
                continue;
            }

            final int gain = expectedSweepGain(
                    cell.centerX(), cell.centerY(), cell.centerZ(),
                    planningDistance);
            final double score = moveRecommendationScore(
                    playerPosition, cell, gain);
            if (best == null || score < best.score()) {
                best = new MoveRecommendation(cell, gain, score);
            }
        }
        return best;
    }

    /**
     * Counts unchecked cells in the 18 degree cone around the direction, ignoring those within 2
     * blocks or beyond the planning distance.
     */
    private int directionalUncheckedGain(Vec3 origin, Vec3 direction,
            int planningDistance) {
        final double maximumDistanceSquared =
                (double) planningDistance * planningDistance;
        int gain = 0;
        for (SearchCell cell : this.grid.cells()) {
            if (this.checkedCellIndexes.get(cell.index())) {
                continue;
            }
            final double deltaX = cell.centerX() - origin.x;
            final double deltaY = cell.centerY() - origin.y;
            final double deltaZ = cell.centerZ() - origin.z;
            final double distanceSquared = deltaX * deltaX
                    + deltaY * deltaY + deltaZ * deltaZ;
            if (distanceSquared < 4.0D
                    || distanceSquared > maximumDistanceSquared) {
                continue;
            }
            final double inverseDistance = 1.0D / Math.sqrt(distanceSquared);
            final double dot = (direction.x * deltaX
                    + direction.y * deltaY
                    + direction.z * deltaZ) * inverseDistance;
            if (dot >= LOOK_RECOMMENDATION_CONE_DOT) {
                gain++;
            }
        }
        return gain;
    }

    /**
     * Counts unchecked cells within a sphere of planningDistance around the point, the cell there
     * included; the result is never below 1.
     */
    private int expectedSweepGain(double viewpointX, double viewpointY,
            double viewpointZ, int planningDistance) {
        final double maximumDistanceSquared =
                (double) planningDistance * planningDistance;
        int gain = 0;

        for (SearchCell cell : this.grid.cells()) {
            if (this.checkedCellIndexes.get(cell.index())) {
                continue;
            }
            final double deltaX = cell.centerX() - viewpointX;
            final double deltaY = cell.centerY() - viewpointY;
            final double deltaZ = cell.centerZ() - viewpointZ;
            if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ
                    <= maximumDistanceSquared) {
                gain++;
            }
        }

        return Math.max(1, gain);
    }

    /**
     * Lower is better. Example: 40 blocks away horizontally and 4 vertically gives 12 + 40 + 7 =
     * 59, and with gain 100 (100^0.78 is about 36.3) the score is about 1.63. The fixed 12 keeps
     * nearby cells from being free, and vertical travel counts 1.75 times.
     */
    private static double moveRecommendationScore(Vec3 position,
            SearchCell cell, int expectedGain) {
        final double horizontalTravel = Math.sqrt(horizontalDistanceSquared(
                position.x, position.z, cell.centerX(), cell.centerZ()));
        final double verticalTravel = Math.abs(position.y - cell.centerY()) * 1.75D;
        final double travelCost = 12.0D + horizontalTravel + verticalTravel;
        final double informationGain = Math.pow(Math.max(1, expectedGain), 0.78D);
        return travelCost / informationGain;
    }

    /**
     * Two zero directions count as the same and one zero direction never does; otherwise the
     * directions must be within 6 degrees.
     */
    private static boolean sameViewDirection(Vec3 first, Vec3 second) {
        if (first.lengthSqr() < 1.0E-8D || second.lengthSqr() < 1.0E-8D) {
            return first.lengthSqr() < 1.0E-8D
                    && second.lengthSqr() < 1.0E-8D;
        }
        return first.dot(second) >= Math.cos(Math.toRadians(6.0D));
    }

    /**
     * Lays points along each axis inside the inset bounds and stores cells in lattice order: Y
     * outermost, then X, with Z varying fastest. Cell indexes therefore rise with lattice offset,
     * and left-out positions map to -1.
     */
    private static Grid buildGrid(GridSpec spec) {
        final int[] xPoints = axisPoints(
                MIN_X + BORDER_MARGIN + (int) Math.ceil(spec.horizontalTolerance()),
                MAX_X - BORDER_MARGIN - (int) Math.ceil(spec.horizontalTolerance()),
                spec.spacingX());
        final int[] yPoints = axisPoints(
                spec.minimumY() + (int) Math.ceil(spec.verticalTolerance()),
                spec.maximumY() - (int) Math.ceil(spec.verticalTolerance()),
                spec.spacingY());
        final int[] zPoints = axisPoints(
                MIN_Z + BORDER_MARGIN + (int) Math.ceil(spec.horizontalTolerance()),
                MAX_Z - BORDER_MARGIN - (int) Math.ceil(spec.horizontalTolerance()),
                spec.spacingZ());

        // Computed as a long so the product of three axis counts cannot overflow before the cap
        // check.
        final long latticeSize = (long) xPoints.length * yPoints.length
                * zPoints.length;
        if (latticeSize > MAX_GRID_CELLS) {
            throw new IllegalStateException("Dragon's Lair grid safeguard failed: "
                    + latticeSize + " lattice cells");
        }

        final int[] cellIndexByLatticePosition = new int[(int) latticeSize];
        Arrays.fill(cellIndexByLatticePosition, -1);
        final ArrayList<SearchCell> cells = new ArrayList<>((int) latticeSize);
        for (int yIndex = 0; yIndex < yPoints.length; yIndex++) {
            final int y = yPoints[yIndex];
            for (int xIndex = 0; xIndex < xPoints.length; xIndex++) {
                final int x = xPoints[xIndex];
                // Same formula as latticeOffset with zIndex 0.
                final int rowOffset = (yIndex * xPoints.length + xIndex)
                        * zPoints.length;
                for (int zIndex = 0; zIndex < zPoints.length; zIndex++) {
                    final int z = zPoints[zIndex];
                    // The corner with low X and high Z is left out of the grid.
                    if (x < 590 && z > 430) {
                        continue;
                    }
                    final int cellIndex = cells.size();
                    cellIndexByLatticePosition[rowOffset + zIndex] = cellIndex;
                    cells.add(new SearchCell(cellIndex, x, y, z,
                            spec.spacingX(), spec.spacingY(), spec.spacingZ(),
                            xIndex, yIndex, zIndex));
                }
            }
        }

        return new Grid(List.copyOf(cells), xPoints, yPoints, zPoints,
                cellIndexByLatticePosition, spec);
    }

    /**
     * Flattens lattice coordinates with Z fastest; it matches the layout buildGrid writes.
     */
    private static int latticeOffset(Grid grid, int xIndex, int yIndex, int zIndex) {
        return (yIndex * grid.xPoints().length + xIndex)
                * grid.zPoints().length + zIndex;
    }

    /**
     * Steps from minimum by spacing and appends maximum when the last step falls short by more
     * than max(2, spacing/3). Example with zero tolerance: 518 to 817 at spacing 16 stops at 806,
     * and the gap 11 exceeds 5, so 817 is added. An empty or inverted range gives a single
     * midpoint; spacing is assumed positive.
     */
    private static int[] axisPoints(int minimum, int maximum, int spacing) {
        if (maximum <= minimum) {
            return new int[]{(minimum + maximum) / 2};
        }
        int estimated = Math.max(1, (maximum - minimum) / spacing + 2);
        int[] points = new int[estimated];
        int size = 0;
        for (int coordinate = minimum; coordinate <= maximum;
                coordinate += spacing) {
            if (size == points.length) {
                points = Arrays.copyOf(points,
                        points.length + Math.max(4, points.length / 2));
            }
            points[size++] = coordinate;
        }
        final int last = points[size - 1];
        // A small remaining gap is left uncovered by an extra point, which avoids two nearly
        // coincident points at the edge.
        if (last != maximum && maximum - last > Math.max(2, spacing / 3)) {
            if (size == points.length) {
                points = Arrays.copyOf(points, points.length + 1);
            }
            points[size++] = maximum;
        }
        return Arrays.copyOf(points, size);
    }

    /**
     * Builds the full array only to count it, which keeps the count equal to what buildGrid will
     * lay out.
     */
    private static int axisPointCount(int minimum, int maximum, int spacing) {
        return axisPoints(minimum, maximum, spacing).length;
    }

    /**
     * Returns the first index whose value is at least target, or the length when none is.
     */
    private static int lowerBound(int[] values, double target) {
        int low = 0;
        int high = values.length;
        while (low < high) {
            final int middle = (low + high) >>> 1;
            if (values[middle] < target) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Returns the first index whose value is greater than target, so together with lowerBound it
     * yields a half-open range of points inside an interval.
     */
    private static int upperBound(int[] values, double target) {
        int low = 0;
        int high = values.length;
        while (low < high) {
            final int middle = (low + high) >>> 1;
            if (values[middle] <= target) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Slab test on the segment parameter in [0, 1]: each axis narrows the interval in which the
     * segment lies within that slab, and an empty interval means no hit. Touching a face counts. A
     * zero-length segment becomes a point-in-box test.
     */
    private static boolean segmentIntersectsBox(Vec3 start, Vec3 end,
            double minimumX, double minimumY, double minimumZ,
            double maximumX, double maximumY, double maximumZ) {
        double minimumTime = 0.0D;
        double maximumTime = 1.0D;
        double direction = end.x - start.x;
        if (Math.abs(direction) < 1.0E-9D) {
            if (start.x < minimumX || start.x > maximumX) {
                return false;
            }
        } else {
            double first = (minimumX - start.x) / direction;
            double second = (maximumX - start.x) / direction;
            if (first > second) {
                final double swap = first;
                first = second;
                second = swap;
            }
            minimumTime = Math.max(minimumTime, first);
            maximumTime = Math.min(maximumTime, second);
            if (minimumTime > maximumTime) {
                return false;
            }
        }
        direction = end.y - start.y;
        // Movement along this axis below 1e-9 is treated as none, and the start coordinate alone
        // must then lie in the slab.
        if (Math.abs(direction) < 1.0E-9D) {
            if (start.y < minimumY || start.y > maximumY) {
                return false;
            }
        } else {
            double first = (minimumY - start.y) / direction;
            double second = (maximumY - start.y) / direction;
            if (first > second) {
                final double swap = first;
                first = second;
                second = swap;
            }
            minimumTime = Math.max(minimumTime, first);
            maximumTime = Math.min(maximumTime, second);
            if (minimumTime > maximumTime) {
                return false;
            }
        }
        direction = end.z - start.z;
        if (Math.abs(direction) < 1.0E-9D) {
            return start.z >= minimumZ && start.z <= maximumZ;
        }
        double first = (minimumZ - start.z) / direction;
        double second = (maximumZ - start.z) / direction;
        if (first > second) {
            final double swap = first;
            first = second;
            second = swap;
        }
        minimumTime = Math.max(minimumTime, first);
        maximumTime = Math.min(maximumTime, second);
        return minimumTime <= maximumTime;
    }

    /**
     * Ignores Y; used for render distance and horizontal travel cost.
     */
    private static double horizontalDistanceSquared(double firstX, double firstZ,
            double secondX, double secondZ) {
        final double deltaX = firstX - secondX;
        final double deltaZ = firstZ - secondZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * The action view() chose: LOOK for a look target with enough gain, MOVE for a travel target,
     * COMPLETE when nothing is unchecked.
     */
    enum SearchAction {
        LOOK,
        MOVE,
        COMPLETE
    }

    /**
     * Supplied by the caller. A returned point nearer than end means the line of sight was blocked
     * there, and a null return is treated as not reaching the target and as producing no viewport
     * ray.
     */
    @FunctionalInterface
    interface VisibilityTracer {

        Vec3 traceVisibleEnd(Vec3 start, Vec3 end);
    }

    /**
     * Start equals end for point segments created by the first sample or a long jump.
     */
    private record RouteSegment(Vec3 start, Vec3 end) {
    }

    /**
     * A camera pose whose visibility sample made no progress, with the time it was recorded for
     * expiry.
     */
    private record FailedView(Vec3 position, Vec3 direction,
                              long recordedAtMillis) {
    }

    /**
     * Utility is higher-is-better and only compared inside bestLookRecommendation.
     */
    private record LookRecommendation(SearchCell target, int gain,
                                      double utility) {
    }

    /**
     * Score is lower-is-better, from moveRecommendationScore.
     */
    private record MoveRecommendation(SearchCell target, int gain,
                                      double score) {
    }

    /**
     * Score ordering is ascending in both uses, with a reversed comparator for the bounded heaps.
     */
    private record ScoredCell(SearchCell cell, double score) {
    }

    /**
     * The index is the cell's position in the grid's cell list and matches its entry in
     * cellIndexByLatticePosition; the lattice fields give its axis point indexes.
     */
    record SearchCell(int index, double centerX, double centerY, double centerZ,
                      int spacingX, int spacingY, int spacingZ,
                      int latticeX, int latticeY, int latticeZ) {

        /**
         * Builds a new vector on each call.
         */
        Vec3 position() {
            return new Vec3(this.centerX, this.centerY, this.centerZ);
        }

        /**
         * Returns the half extent of the cell footprint along X: a fraction of
         * the spacing, clamped to a fixed range.
         */
        double halfSizeX() {
            return Math.clamp(this.spacingX * 0.18D, 3.0D, 9.0D);
        }

        /**
         * Same fraction as halfSizeX with a narrower clamp: spacing 6 gives 1.08, raised to 2.0,
         * and spacing 40 gives 7.2, cut to 5.0.
         */
        double halfSizeY() {
            return Math.clamp(this.spacingY * 0.18D, 2.0D, 5.0D);
        }

        /**
         * Mirrors halfSizeX; spacing 30 gives 5.4.
         */
        double halfSizeZ() {
            return Math.clamp(this.spacingZ * 0.18D, 3.0D, 9.0D);
        }
    }

    /**
     * Point-in-time counts and recommendation; the movement and visibility counts may overlap, so
     * they can add up to more than checkedCells.
     */
    record SearchSnapshot(int checkedCells, int movementCheckedCells,
                          int visibilityCheckedCells,
                          int totalCells,
                          SearchAction recommendedAction,
                          SearchCell recommendedUnchecked, int recommendedGain,
                          long sessionStartedAtMillis, double travelledBlocks,
                          int spacingX, int spacingY, int spacingZ,
                          boolean gridSizeSafeguarded) {

        /**
         * Rounds to the nearest percent: 1 of 300 shows 0, and 299 of 300 shows 100.
         */
        int coveragePercent() {
            if (this.totalCells <= 0) {
                return 0;
            }
            return Math.clamp((int) Math.round(
                    this.checkedCells * 100.0D / this.totalCells), 0, 100);
        }

        /**
         * Whole seconds, truncated; 0 before the session starts, and never negative if the clock
         * goes backwards.
         */
        long elapsedSeconds(long nowMillis) {
            return this.sessionStartedAtMillis <= 0L ? 0L
                    : Math.max(0L, (nowMillis - this.sessionStartedAtMillis) / 1_000L);
        }
    }

    /**
     * The BitSets are clones made at creation, so these figures stay fixed while the live coverage
     * changes.
     */
    record CoveragePreview(List<SearchCell> cells,
                           BitSet movementCheckedCellIndexes,
                           BitSet visibilityCheckedCellIndexes,
                           int checkedCells, int totalCells,
                           int minimumY, int maximumY,
                           int spacingX, int spacingY, int spacingZ) {

        boolean isMovementChecked(int index) {
            return this.movementCheckedCellIndexes.get(index);
        }

        boolean isVisibilityChecked(int index) {
            return this.visibilityCheckedCellIndexes.get(index);
        }

        int movementCheckedCells() {
            return this.movementCheckedCellIndexes.cardinality();
        }

        int visibilityCheckedCells() {
            return this.visibilityCheckedCellIndexes.cardinality();
        }

        /**
         * Same rounding as SearchSnapshot.coveragePercent.
         */
        int coveragePercent() {
            return this.totalCells <= 0 ? 0
                    : Math.clamp((int) Math.round(
                    this.checkedCells * 100.0D / this.totalCells), 0, 100);
        }
    }

    /**
     * Forward is the normalized look direction; right and up come from cameraBasis.
     */
    private record CameraBasis(Vec3 forward, Vec3 right, Vec3 up) {
    }

    /**
     * The axis point arrays are sorted ascending, as lowerBound and upperBound require, and the
     * lattice map has one entry per combination of their indexes.
     */
    private record Grid(List<SearchCell> cells, int[] xPoints, int[] yPoints,
                        int[] zPoints, int[] cellIndexByLatticePosition,
                        GridSpec spec) {
    }

    /**
     * Record equality over all these values is what ensureGrid uses to decide whether to rebuild.
     */
    private record GridSpec(int minimumY, int maximumY,
                            double horizontalTolerance,
                            double verticalTolerance, int spacingX,
                            int spacingY, int spacingZ,
                            boolean gridSizeSafeguarded) {

        /**
         * Clamps tolerances so spacing stays at or above its minimum. Example: width 40 allows
         * tolerance up to 16, and tolerance 10 gives spacing 20; Z always starts equal to X. If
         * the lattice bound exceeds the cap, each spacing grows by the cube root of the overshoot
         * times 1.02 and by at least 1: for a bound of 131072, 20 becomes 26. After 32 tries it
         * throws.
         */
        private static GridSpec from(DragonLairConfig config) {
            final int horizontalSize = Math.max(1, config.assumedLairWidthBlocks);
            final int verticalSize = Math.max(1, config.assumedLairHeightBlocks);
            final double horizontalLimit = Math.max(0.0D,
                    (horizontalSize - MIN_HORIZONTAL_SPACING) / 2.0D);
            final double verticalLimit = Math.max(0.0D,
                    (verticalSize - MIN_VERTICAL_SPACING) / 2.0D);
            final double horizontalTolerance = finiteClamp(
                    config.searchCheckpointHorizontalToleranceBlocks,
                    0.0D, horizontalLimit);
            final double verticalTolerance = finiteClamp(
                    config.searchCheckpointVerticalToleranceBlocks,
                    0.0D, verticalLimit);
            // A reversed Y range is swapped rather than rejected.
            final int minimumY = Math.min(config.searchMinimumY,
                    config.searchMaximumY);
            final int maximumY = Math.max(config.searchMinimumY,
                    config.searchMaximumY);
            int spacingX = derivedSpacing(horizontalSize, horizontalTolerance,
                    MIN_HORIZONTAL_SPACING);
            int spacingY = derivedSpacing(verticalSize, verticalTolerance,
                    MIN_VERTICAL_SPACING);
            int spacingZ = spacingX;

            boolean safeguarded = false;
            for (int attempt = 0; attempt < 32; attempt++) {
                final long cellUpperBound = gridCellUpperBound(minimumY, maximumY,
                        horizontalTolerance, verticalTolerance,
                        spacingX, spacingY, spacingZ);
                if (cellUpperBound <= MAX_GRID_CELLS) {
                    return new GridSpec(minimumY, maximumY, horizontalTolerance,
                            verticalTolerance, spacingX, spacingY, spacingZ,
                            safeguarded);
                }

                safeguarded = true;
                final double scale = Math.cbrt(cellUpperBound / (double) MAX_GRID_CELLS)
                        * 1.02D;
                spacingX = Math.max(spacingX + 1, (int) Math.ceil(spacingX * scale));
                spacingY = Math.max(spacingY + 1, (int) Math.ceil(spacingY * scale));
                spacingZ = Math.max(spacingZ + 1, (int) Math.ceil(spacingZ * scale));
            }

            throw new IllegalStateException("Unable to construct a bounded "
                    + "Dragon's Lair coverage grid");
        }

        /**
         * Uses the same inset bounds as buildGrid, so it counts exactly the lattice positions
         * buildGrid will allocate, left-out ones included.
         */
        private static long gridCellUpperBound(int minimumY, int maximumY,
                double horizontalTolerance, double verticalTolerance,
                int spacingX, int spacingY, int spacingZ) {
            final int xCount = axisPointCount(
                    MIN_X + BORDER_MARGIN + (int) Math.ceil(horizontalTolerance),
                    MAX_X - BORDER_MARGIN - (int) Math.ceil(horizontalTolerance),
                    spacingX);
            final int yCount = axisPointCount(
                    minimumY + (int) Math.ceil(verticalTolerance),
                    maximumY - (int) Math.ceil(verticalTolerance),
                    spacingY);
            final int zCount = axisPointCount(
                    MIN_Z + BORDER_MARGIN + (int) Math.ceil(horizontalTolerance),
                    MAX_Z - BORDER_MARGIN - (int) Math.ceil(horizontalTolerance),
                    spacingZ);
            return (long) xCount * yCount * zCount;
        }

        /**
         * The assumed size minus the tolerance on both sides, floored and kept at or above the
         * minimum spacing.
         */
        private static int derivedSpacing(int assumedStructureSize,
                double checkpointTolerance, int minimumSpacing) {
            return Math.max(minimumSpacing,
                    (int) Math.floor(assumedStructureSize
                            - checkpointTolerance * 2.0D));
        }

        /**
         * NaN or infinite input becomes the minimum, and a maximum below the minimum is raised to
         * it, so the clamp never gets an inverted range.
         */
        private static double finiteClamp(double value, double minimum,
                double maximum) {
            if (!Double.isFinite(value)) {
                return minimum;
            }
            return Math.clamp(value, minimum, Math.max(minimum, maximum));
        }
    }

    /**
     * The stored revision, settings, position and direction are the keys view() checks before
     * reuse.
     */
    private record CachedView(Vec3 playerPosition, Vec3 viewDirection,
                              long coverageRevision,
                              int renderDistance, int maximumVisible,
                              int planningDistance, SearchAction recommendedAction,
                              SearchCell recommendedUnchecked, int recommendedGain,
                              List<SearchCell> visibleUncheckedCells) {

        /**
         * Revision Long.MIN_VALUE never matches a live revision; this instance is returned for a
         * null player and never stored as cachedView.
         */
        private static final CachedView EMPTY = new CachedView(
                Vec3.ZERO, Vec3.ZERO, Long.MIN_VALUE, 0, 0, 0,
                SearchAction.COMPLETE, null, 0, List.of());
    }

    /**
     * newlyChecked counts cells added to the union set; evidenceUpdates counts evidence increments
     * and feeds the progress test for failed views.
     */
    private record RayObservation(int newlyChecked, int evidenceUpdates) {

        private static final RayObservation EMPTY = new RayObservation(0, 0);
    }
}
