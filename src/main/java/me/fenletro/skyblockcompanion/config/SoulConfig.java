/*
 * Holds soul-related settings as public mutable fields, with defaults set by the field
 * initializers, and repairs them in place through sanitize(). Nothing checks a value when it is
 * assigned, so out-of-range numbers, null strings and empty or blank-filled lists remain until
 * sanitize() runs. That call clamps the numeric settings into fixed bounds and restores missing
 * strings and lists from a freshly built default instance. Boolean settings are never touched.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.ArrayList;
import java.util.List;

public final class SoulConfig extends Object
{
    public boolean enabled = true;
    public boolean glowAllSouls = true;
    public boolean glowTankSouls = true;
    public boolean tankSoulParticles = true;
    public boolean showPotentialSoulMobNames = true;
    public boolean showConfidentSoulMobNames = true;
    public boolean detectSoulArmorStandHeads = true;
    public boolean matchAnyPlayerHeadArmorStandAsSoul = false;
    public boolean debugPrintArmorStandHeadData = false;

    public double tankSoulWindowSeconds = 5.0D;
    public double tankDeathRadiusBlocks = 6.0D;
    public double tankHighlightSeconds = 12.0D;
    public boolean useSkyHanniDeathEvents = true;
    public boolean useDisappearanceFallbackCandidates = true;
    public boolean allowDisappearanceFallbackTankMarking = false;

    public int entityScanIntervalTicks = 2;
    public int soulLeadToleranceMs = 250;
    public int fallbackDisappearGraceMs = 750;
    public double minimumConfidentMatchScore = 0.68D;
    public double minimumConfidentMatchGap = 0.08D;
    public double minimumPotentialMatchScore = 0.25D;
    public int maxPotentialMobNames = 3;
    public double soulLabelYOffset = 2.75D;
    public double soulLabelScale = 1.0D;
    public int soulLabelMaxDistance = 32;
    public double soulLabelVisibleSeconds = 10.0D;
    public boolean showSoulLabelWhileAimed = true;
    public int soulLabelAimMaxDistance = 256;
    public double soulLabelAimHitboxPadding = 0.55D;
    public double soulLabelAimTargetYOffset = 1.65D;
    public double soulLabelAimAssistDegrees = 0.35D;
    public boolean separateNearbySoulLabels = true;
    public double soulLabelSeparationRadiusBlocks = 2.25D;
    public double soulLabelStackGapBlocks = 0.22D;

    public int particleIntervalTicks = 4;
    public boolean particleAllSoulSkulls = true;
    public int allSoulParticleIntervalTicks = 6;
    public double soulParticleYOffset = 1.65D;
    public double soulParticleRadius = 0.55D;
    public double tankSoulParticleRadius = 0.85D;
    public int soulParticleCount = 6;
    public int tankSoulParticleCount = 12;

    public boolean debugPrintSoulMatches = false;
    public boolean debugPrintNearbyEntityNames = false;
    public boolean debugPrintTankDeathCandidates = false;
    public double debugNearbyRadiusBlocks = 8.0D;
    public int debugNearbyPrintIntervalTicks = 40;

    public String debugMessagePrefix = "[SkyBlock Companion] ";
    /**
     * Wrapped in an ArrayList so the list stays mutable, since a bare List.of list rejects add and
     * remove. sanitize() may swap in a new list, so a holder of the old reference does not see the
     * swap.
     */
    public List<String> soulNameMarkers = new ArrayList<>(List.of("soul", "necromancy"));
    public List<String> tankNameMarkers = new ArrayList<>(List.of("tank zombie", "super tank zombie", "master tank zombie"));
    public String formattingCodeRegex = "§.";

    // Skin texture hashes that identify soul heads.
    public List<String> soulHeadTextureHashes = new ArrayList<>(List.of("5af4035ec0dc1691778d5e95840170227eb9e3e2943bea853929ce923c5989ad"));

    /**
     * Mutates this instance. Running it twice gives the same result, because every clamped value
     * already lies inside its bounds and every cleaned list is already trimmed and free of blanks.
     */
    public void sanitize()
    {
        // A fresh instance carries the initializer values, so the fallbacks come from the same
        // place that defines the defaults and are not repeated here.
        final SoulConfig defaults = new SoulConfig();

        // Out-of-range values snap to the nearest bound, and values inside the range pass through
        // unchanged. For example, a 45-second window becomes 30.0 and 0 becomes 0.1.
        this.tankSoulWindowSeconds = clamp(this.tankSoulWindowSeconds, 0.1D, 30.0D);
        this.tankDeathRadiusBlocks = clamp(this.tankDeathRadiusBlocks, 1.0D, 32.0D);
        this.tankHighlightSeconds = clamp(this.tankHighlightSeconds, 1.0D, 60.0D);

        this.particleIntervalTicks = clamp(this.particleIntervalTicks, 1, 40);
        this.entityScanIntervalTicks = clamp(this.entityScanIntervalTicks, 1, 10);
        this.soulLeadToleranceMs = clamp(this.soulLeadToleranceMs, 0, 2000);
        this.fallbackDisappearGraceMs = clamp(this.fallbackDisappearGraceMs, 100, 5000);
        // The confident score may go up to 1.5, while the gap and the potential score stop at 1.0.
        this.minimumConfidentMatchScore = clamp(this.minimumConfidentMatchScore, 0.0D, 1.5D);
        this.minimumConfidentMatchGap = clamp(this.minimumConfidentMatchGap, 0.0D, 1.0D);
        this.minimumPotentialMatchScore = clamp(this.minimumPotentialMatchScore, 0.0D, 1.0D);
        this.maxPotentialMobNames = clamp(this.maxPotentialMobNames, 1, 5);
        this.soulLabelYOffset = clamp(this.soulLabelYOffset, -2.0D, 6.0D);
        this.soulLabelScale = clamp(this.soulLabelScale, 0.5D, 3.0D);
        this.soulLabelMaxDistance = clamp(this.soulLabelMaxDistance, 4, 128);
        this.soulLabelVisibleSeconds = clamp(this.soulLabelVisibleSeconds, 1.0D, 120.0D);
        this.soulLabelAimMaxDistance = clamp(this.soulLabelAimMaxDistance, 8, 512);
        this.soulLabelAimHitboxPadding = clamp(this.soulLabelAimHitboxPadding, 0.0D, 2.0D);
        this.soulLabelAimTargetYOffset = clamp(this.soulLabelAimTargetYOffset, 0.0D, 4.0D);
        this.soulLabelAimAssistDegrees = clamp(this.soulLabelAimAssistDegrees, 0.0D, 3.0D);
        this.soulLabelSeparationRadiusBlocks = clamp(this.soulLabelSeparationRadiusBlocks, 0.5D, 8.0D);
        this.soulLabelStackGapBlocks = clamp(this.soulLabelStackGapBlocks, 0.0D, 2.0D);
        this.soulParticleYOffset = clamp(this.soulParticleYOffset, -5.0D, 5.0D);
        this.soulParticleRadius = clamp(this.soulParticleRadius, 0.1D, 3.0D);
        this.tankSoulParticleRadius = clamp(this.tankSoulParticleRadius, 0.1D, 3.0D);
        this.soulParticleCount = clamp(this.soulParticleCount, 1, 64);
        this.tankSoulParticleCount = clamp(this.tankSoulParticleCount, 1, 64);
        this.debugNearbyRadiusBlocks = clamp(this.debugNearbyRadiusBlocks, 1.0D, 64.0D);
        this.debugNearbyPrintIntervalTicks = clamp(this.debugNearbyPrintIntervalTicks, 1, 200);
        this.allSoulParticleIntervalTicks = clamp(this.allSoulParticleIntervalTicks, 1, 40);

        // Only null is replaced here, so an empty or blank prefix is kept as set.
        if (this.debugMessagePrefix == null)
        {
            this.debugMessagePrefix = defaults.debugMessagePrefix;
        }

        // Unlike the prefix, a blank regex also counts as missing and falls back to the default
        // pattern.
        if (this.formattingCodeRegex == null || this.formattingCodeRegex.isBlank())
        {
            this.formattingCodeRegex = defaults.formattingCodeRegex;
        }

        // Each result is a new ArrayList, so these fields never share a list object with the
        // defaults instance or with the list that was there before.
        this.soulNameMarkers = sanitizeList(this.soulNameMarkers, defaults.soulNameMarkers);
        this.tankNameMarkers = sanitizeList(this.tankNameMarkers, defaults.tankNameMarkers);
        this.soulHeadTextureHashes = sanitizeList(this.soulHeadTextureHashes, defaults.soulHeadTextureHashes);
    }

    /**
     * Input [" soul ", null, "  "] yields ["soul"]. Input [null, ""] cleans down to nothing and
     * yields a copy of fallback, as does a null or empty input. Order and duplicates are kept.
     */
    private static List<String> sanitizeList(List<String> input, List<String> fallback)
    {
        if (input == null || input.isEmpty())
        {
            return new ArrayList<>(fallback);
        }

        final List<String> cleaned = new ArrayList<>();

        for (String value : input)
        {
            if (value != null && !value.isBlank())
            {
                cleaned.add(value.trim());
            }
        }

        return cleaned.isEmpty() ? new ArrayList<>(fallback) : cleaned;
    }

    /**
     * Applies the upper bound first, then the lower. clamp(45, 1, 40) gives min(40, 45) = 40, then
     * max(1, 40) = 40, and clamp(0, 1, 40) gives max(1, 0) = 1.
     */
    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
