/*
 * Holds the Dragon's Lair finder's toggles, HUD position, sampling limits and search-coverage
 * settings. sanitize pins every numeric field to a fixed range using two private clamp helpers,
 * one for ints and one for doubles. Booleans are left as they are.
 */
package me.fenletro.skyblockcompanion.config;

/**
 * Settings for the Dragon's Lair finder, held as public mutable fields. Values can arrive out of
 * range, so sanitize() must run before they are used. It edits this instance in place.
 */
public final class DragonLairConfig extends Object
{
    public boolean enabled = true;
    public boolean showHud = true;
    public boolean onlyInCrystalHollows = true;
    public boolean hideWithDebugScreen = true;
    public boolean showChatUpdates = true;
    public boolean showEstimatedCoordinates = true;
    public boolean showSearchSessionStats = true;
    public boolean detectChatWaypoints = true;
    public boolean autoAcceptChatWaypoints = false;
    public boolean showWaypointMarker = true;
    public boolean trackSearchCoverage = true;
    public boolean clearVisibleOpenRegions = true;
    public boolean showUnsearchedAreaGlow = true;
    public boolean logDragonLikeSounds = false;

    public int hudX = 12;
    public int hudY = 52;
    public double hudScale = 1.0D;

    public double minimumSampleSpacingBlocks = 20.0D;
    public int maximumSamples = 8;
    public int sampleLifetimeSeconds = 120;
    public double notificationConfidence = 0.55D;

    public int assumedLairWidthBlocks = 48;
    public int assumedLairHeightBlocks = 30;
    public double searchCheckpointHorizontalToleranceBlocks = 8.0D;
    public double searchCheckpointVerticalToleranceBlocks = 6.0D;
    public int searchMinimumY = 64;
    public int searchMaximumY = 188;
    public int visibleCoverageRayBudget = 24;
    public int visibleCoverageDistanceBlocks = 96;
    public int searchGlowRenderDistanceBlocks = 96;
    public int maximumHighlightedSearchCells = 24;
    public double searchGlowOpacity = 0.22D;

    public void sanitize()
    {
        this.hudX = Math.max(0, this.hudX);
        this.hudY = Math.max(0, this.hudY);
        // Uses the double clamp, so a NaN scale becomes 0.5, the minimum, unlike the Crystal
        // Nucleus config, which resets it to 1.0.
        this.hudScale = clamp(this.hudScale, 0.5D, 3.0D);
        this.minimumSampleSpacingBlocks = clamp(this.minimumSampleSpacingBlocks, 4.0D, 128.0D);
        // At least 2 and at most 32 samples, so 1 becomes 2 and 40 becomes 32.
        this.maximumSamples = clamp(this.maximumSamples, 2, 32);
        this.sampleLifetimeSeconds = clamp(this.sampleLifetimeSeconds, 10, 1800);
        // A fraction from 0 to 1; NaN becomes 0.
        this.notificationConfidence = clamp(this.notificationConfidence, 0.0D, 1.0D);
        this.assumedLairWidthBlocks = clamp(this.assumedLairWidthBlocks, 8, 160);
        this.assumedLairHeightBlocks = clamp(this.assumedLairHeightBlocks, 6, 120);
        this.searchCheckpointHorizontalToleranceBlocks = clamp(this.searchCheckpointHorizontalToleranceBlocks, 0.0D, 64.0D);
        this.searchCheckpointVerticalToleranceBlocks = clamp(this.searchCheckpointVerticalToleranceBlocks, 0.0D, 64.0D);
        // The two Y bounds are each clamped to 0..255 on their own; sanitize does not compare one
        // with the other.
        this.searchMinimumY = clamp(this.searchMinimumY, 0, 255);
        this.searchMaximumY = clamp(this.searchMaximumY, 0, 255);
        // The ray budget must be at least 1, while the glow distance and highlighted-cell count
        // below may be 0.
        this.visibleCoverageRayBudget = clamp(this.visibleCoverageRayBudget, 1, 256);
        this.visibleCoverageDistanceBlocks = clamp(this.visibleCoverageDistanceBlocks, 8, 256);
        this.searchGlowRenderDistanceBlocks = clamp(this.searchGlowRenderDistanceBlocks, 0, 256);
        this.maximumHighlightedSearchCells = clamp(this.maximumHighlightedSearchCells, 0, 512);
        this.searchGlowOpacity = clamp(this.searchGlowOpacity, 0.0D, 1.0D);
    }

    /**
     * Applies Math.min first, then Math.max: clamp(40, 2, 32) gives 32, and clamp(-5, 0, 255)
     * gives 0.
     */
    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pins value to [min, max]; NaN becomes min.
     */
    private static double clamp(double value, double min, double max)
    {
        // Infinities fall to the nearer bound: clamp(+infinity, 4, 128) gives 128.
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }
}
