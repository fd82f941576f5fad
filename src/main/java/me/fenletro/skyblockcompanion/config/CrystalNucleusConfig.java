/*
 * Holds the Crystal Nucleus toggles, HUD position and King's Scent duration, with one method that
 * repairs the numbers.
 */
package me.fenletro.skyblockcompanion.config;

/**
 * Settings for the Crystal Nucleus assistant, held as public mutable fields. Values can arrive out
 * of range, so sanitize() must run before they are used. It edits this instance in place.
 */
public final class CrystalNucleusConfig extends Object
{
    public boolean enabled = true;
    public boolean showHud = true;
    public boolean onlyInCrystalHollows = true;
    public boolean hideWithDebugScreen = true;
    public boolean showChatUpdates = true;
    public boolean trackVisibleChat = true;
    public boolean trackPlayerInventory = true;
    public boolean saveVisibleLocationWaypoints = true;
    public boolean showRecommendedWaypoint = true;
    public boolean warnBeforeWaterWithKingsScent = true;
    public int kingsScentDurationMinutes = 20;

    public int hudX = 12;
    public int hudY = 188;
    public double hudScale = 1.0D;

    public void sanitize()
    {
        // The duration is held to 1..60 minutes: 0 becomes 1 and 90 becomes 60.
        this.kingsScentDurationMinutes = Math.max(1, Math.min(60, this.kingsScentDurationMinutes));
        this.hudX = Math.max(0, this.hudX);
        this.hudY = Math.max(0, this.hudY);
        // NaN would pass straight through Math.max and Math.min, so it is reset to 1.0 first;
        // infinities clamp to 0.5 or 3.0.
        this.hudScale = Double.isNaN(this.hudScale) ? 1.0D : Math.max(0.5D, Math.min(3.0D, this.hudScale));
    }
}
