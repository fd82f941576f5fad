/*
 * Holds the shard feature's switches, search limits and on-screen positions, with helpers that
 * read and write panel positions by screen kind. Each of the three panels (attached, advisor and
 * market) has one X/Y pair for fusion screens and one for other screens, and the fusionScreen flag
 * picks between them. Setters clamp into 0..positionScale() and reset methods write -1; a pair
 * counts as custom only when both halves are non-negative. sanitize() applies the same rules to
 * loaded values and removes duplicate pinned recipe ids.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the shard optimizer, its panels, pinned HUDs and launchers. Panel positions are
 * stored per screen kind (fusion screens or other shard screens) as fractions of the free travel,
 * scaled by positionScale(); -1 means the automatic position. Launcher positions of -1 mean
 * automatic too, and pinned HUD positions are plain screen coordinates.
 */
public final class ShardConfig {
    /**
     * Stored panel coordinates are fixed-point values in 0..10,000, so 5,000 is half of the free
     * travel.
     */
    private static final int POSITION_SCALE = 10_000;

    public boolean enabled = true;
    public boolean validateFusionRecipes = true;
    public boolean useSellOfferPrices = false;
    public boolean useSkyblockerPrices = true;
    public boolean useSkyHanniHuntingBoxCache = true;
    public boolean showAttachedPanel = true;
    public boolean showFusionGuidance = true;
    public boolean showDataWarnings = true;
    public boolean clickShardToHighlight = true;
    public boolean highlightRecommendedInputs = true;
    public boolean panelMovable = true;

    /**
     * Kept within 1..1200 ticks by sanitize().
     */
    public int inventoryScanIntervalTicks = 20;
    public int optimizerMaxDepth = 16;
    public int optimizerMaxStates = 150_000;
    public int optimizerTimeLimitMillis = 2_000;
    /**
     * Clamped to 210..360 by sanitize().
     */
    public int panelWidth = 240;
    public int scrollStepPixels = 20;

    /**
     * If either half of a pair is negative, sanitize() resets the whole pair to automatic.
     */
    public int panelXOther = -1;
    public int panelYOther = -1;
    public int panelXFusion = -1;
    public int panelYFusion = -1;

    public boolean showFusionAdvisorPanel = true;
    public boolean advisorEasyMode = false;
    public boolean advisorUseSellOfferPrices = false;
    public boolean advisorPanelCollapsed = false;
    public int advisorPanelXOther = -1;
    public int advisorPanelYOther = -1;
    public int advisorPanelXFusion = -1;
    public int advisorPanelYFusion = -1;

    public boolean showMarketFlipPanel = true;
    public boolean marketUseBuyOrderPrice = false;
    public boolean marketUseSellOfferPrice = false;
    public boolean marketBazaarOnlyInputs = true;
    public boolean marketBazaarOnlyOutputs = true;
    public boolean marketPanelCollapsed = false;
    public int marketPanelXOther = -1;
    public int marketPanelYOther = -1;
    public int marketPanelXFusion = -1;
    public int marketPanelYFusion = -1;

    public boolean showPinnedFusionHud = true;
    /**
     * Pinned HUD positions are not clamped by sanitize().
     */
    public int pinnedFusionHudX = 8;
    public int pinnedFusionHudY = 40;
    public boolean showPinnedBazaarFlips = true;
    public int pinnedBazaarHudX = 8;
    public int pinnedBazaarHudY = 40;
    /**
     * After sanitize(), the entries are trimmed, non-blank and unique.
     */
    public List<String> pinnedBazaarFlipRecipeIds = new ArrayList<>();

    public boolean showShardTreeLauncher = true;
    /**
     * Launcher positions are not changed by sanitize().
     */
    public int shardTreeLauncherX = -1;
    public int shardTreeLauncherY = -1;
    public boolean showBazaarFlipperLauncher = true;
    public int bazaarFlipperLauncherX = -1;
    public int bazaarFlipperLauncherY = -1;

    public ShardConfig() {
    }

    /**
     * A stored panel coordinate of positionScale() puts the panel at the far screen margin.
     */
    public static int positionScale() {
        return POSITION_SCALE;
    }

    /**
     * Both halves must be set, so a pair such as (300, -1) counts as automatic.
     */
    public boolean hasCustomPanelPosition(boolean fusionScreen) {
        return fusionScreen ? panelXFusion >= 0 && panelYFusion >= 0 : panelXOther >= 0 && panelYOther >= 0;
    }

    /**
     * Returns the raw stored value, which may be -1; check hasCustomPanelPosition before using it.
     */
    public int panelX(boolean fusionScreen) {
        return fusionScreen ? panelXFusion : panelXOther;
    }

    public int panelY(boolean fusionScreen) {
        return fusionScreen ? panelYFusion : panelYOther;
    }

    /**
     * x and y are clamped to the stored range: 12,000 is stored as 10,000 and -5 as 0, so a setter
     * never writes the -1 automatic marker.
     */
    public void setPanelPosition(boolean fusionScreen, int x, int y) {
        if (fusionScreen) {
            panelXFusion = scaled(x);
            panelYFusion = scaled(y);
        } else {
            panelXOther = scaled(x);
            panelYOther = scaled(y);
        }
    }

    /**
     * Both halves are reset together, which keeps the pair either fully custom or fully automatic.
     */
    public void resetPanelPosition(boolean fusionScreen) {
        if (fusionScreen) {
            panelXFusion = -1;
            panelYFusion = -1;
        } else {
            panelXOther = -1;
            panelYOther = -1;
        }
    }

    /**
     * Follows the same both-halves rule as the attached panel, using the advisor fields.
     */
    public boolean hasCustomAdvisorPanelPosition(boolean fusionScreen) {
        return fusionScreen ? advisorPanelXFusion >= 0 && advisorPanelYFusion >= 0
                : advisorPanelXOther >= 0 && advisorPanelYOther >= 0;
    }

    public int advisorPanelX(boolean fusionScreen) {
        return fusionScreen ? advisorPanelXFusion : advisorPanelXOther;
    }

    public int advisorPanelY(boolean fusionScreen) {
        return fusionScreen ? advisorPanelYFusion : advisorPanelYOther;
    }

    /**
     * Same clamping as setPanelPosition, applied to the advisor pair of the chosen screen kind.
     */
    public void setAdvisorPanelPosition(boolean fusionScreen, int x, int y) {
        if (fusionScreen) {
            advisorPanelXFusion = scaled(x);
            advisorPanelYFusion = scaled(y);
        } else {
            advisorPanelXOther = scaled(x);
            advisorPanelYOther = scaled(y);
        }
    }

    public void resetAdvisorPanelPosition(boolean fusionScreen) {
        if (fusionScreen) {
            advisorPanelXFusion = -1;
            advisorPanelYFusion = -1;
        } else {
            advisorPanelXOther = -1;
            advisorPanelYOther = -1;
        }
    }

    /**
     * Follows the same both-halves rule, using the market panel fields.
     */
    public boolean hasCustomMarketPanelPosition(boolean fusionScreen) {
        return fusionScreen ? marketPanelXFusion >= 0 && marketPanelYFusion >= 0
                : marketPanelXOther >= 0 && marketPanelYOther >= 0;
    }

    public int marketPanelX(boolean fusionScreen) {
        return fusionScreen ? marketPanelXFusion : marketPanelXOther;
    }

    public int marketPanelY(boolean fusionScreen) {
        return fusionScreen ? marketPanelYFusion : marketPanelYOther;
    }

    /**
     * Same clamping as the other setters, applied to the market pair of the chosen screen kind.
     */
    public void setMarketPanelPosition(boolean fusionScreen, int x, int y) {
        if (fusionScreen) {
            marketPanelXFusion = scaled(x);
            marketPanelYFusion = scaled(y);
        } else {
            marketPanelXOther = scaled(x);
            marketPanelYOther = scaled(y);
        }
    }

    public void resetMarketPanelPosition(boolean fusionScreen) {
        if (fusionScreen) {
            marketPanelXFusion = -1;
            marketPanelYFusion = -1;
        } else {
            marketPanelXOther = -1;
            marketPanelYOther = -1;
        }
    }

    /**
     * Pulls every value into its working range, so a hand-edited file cannot break the feature:
     * the scan interval stays positive, search limits stay bounded, a panel position is either a
     * pair in 0..positionScale() or reset to automatic, and the pinned recipe list loses null and
     * blank entries.
     */
    public void sanitize() {
        // Every range here is fixed and non-empty; for example, an optimizerMaxStates of 50
        // becomes 1,000.
        inventoryScanIntervalTicks = clamp(inventoryScanIntervalTicks, 1, 1_200);
        optimizerMaxDepth = clamp(optimizerMaxDepth, 1, 64);
        optimizerMaxStates = clamp(optimizerMaxStates, 1_000, 2_000_000);
        optimizerTimeLimitMillis = clamp(optimizerTimeLimitMillis, 100, 30_000);
        panelWidth = clamp(panelWidth, 210, 360);
        scrollStepPixels = clamp(scrollStepPixels, 10, 200);

        // A half-set pair such as (250, -3) fails this check and both halves become -1, while a
        // full pair is left for the capping below.
        if (!hasCustomPanelPosition(false)) {
            resetPanelPosition(false);
        }
        if (!hasCustomPanelPosition(true)) {
            resetPanelPosition(true);
        }
        if (!hasCustomAdvisorPanelPosition(false)) {
            resetAdvisorPanelPosition(false);
        }
        if (!hasCustomAdvisorPanelPosition(true)) {
            resetAdvisorPanelPosition(true);
        }
        if (!hasCustomMarketPanelPosition(false)) {
            resetMarketPanelPosition(false);
        }
        if (!hasCustomMarketPanelPosition(true)) {
            resetMarketPanelPosition(true);
        }
        // Only the upper bound is applied here, because each pair is now either -1 or
        // non-negative; for example, 15,000 becomes 10,000 while -1 stays -1.
        panelXOther = Math.min(panelXOther, POSITION_SCALE);
        panelYOther = Math.min(panelYOther, POSITION_SCALE);
        panelXFusion = Math.min(panelXFusion, POSITION_SCALE);
        panelYFusion = Math.min(panelYFusion, POSITION_SCALE);
        advisorPanelXOther = Math.min(advisorPanelXOther, POSITION_SCALE);
        advisorPanelYOther = Math.min(advisorPanelYOther, POSITION_SCALE);
        advisorPanelXFusion = Math.min(advisorPanelXFusion, POSITION_SCALE);
        advisorPanelYFusion = Math.min(advisorPanelYFusion, POSITION_SCALE);
        marketPanelXOther = Math.min(marketPanelXOther, POSITION_SCALE);
        marketPanelYOther = Math.min(marketPanelYOther, POSITION_SCALE);
        marketPanelXFusion = Math.min(marketPanelXFusion, POSITION_SCALE);
        marketPanelYFusion = Math.min(marketPanelYFusion, POSITION_SCALE);

        List<String> pinned = new ArrayList<>();
        if (pinnedBazaarFlipRecipeIds != null) {
            for (String recipeId : pinnedBazaarFlipRecipeIds) {
                // Duplicates are compared after trimming, so "abc" and " abc " collapse into one
                // "abc", and the first occurrence keeps its place.
                if (recipeId != null && !recipeId.isBlank() && !pinned.contains(recipeId.trim())) {
                    pinned.add(recipeId.trim());
                }
            }
        }
        pinnedBazaarFlipRecipeIds = pinned;
    }

    /**
     * Clamps to 0..POSITION_SCALE, so a value written through a setter is never -1.
     */
    private static int scaled(int value) {
        return clamp(value, 0, POSITION_SCALE);
    }

    /**
     * Gives the same result as Math.clamp for the fixed ranges used in this class.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
