/*
 * Lists the two anchor modes with labels shown to users, and a helper that steps from one mode to
 * the next.
 */
package me.fenletro.skyblockcompanion.config;

/**
 * Where a HUD text widget's x and y are measured from. TOP_LEFT takes them as screen pixels;
 * SCREEN_CENTER takes them as signed offsets of the widget's centre from the screen's centre.
 */
public enum HudTextAnchor {
    TOP_LEFT("Top left"),
    SCREEN_CENTER("Screen center");

    private final String displayName;

    HudTextAnchor(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /** Cycles through the anchors in declaration order, wrapping from the last to the first. */
    public HudTextAnchor next() {
        HudTextAnchor[] values = values();
        // With two anchors, SCREEN_CENTER.next() wraps back to TOP_LEFT.
        return values[(ordinal() + 1) % values.length];
    }
}
