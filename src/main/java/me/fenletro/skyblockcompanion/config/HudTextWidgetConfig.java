/*
 * Stores one widget's text, visibility expression, anchor, position, scale, colours and refresh
 * interval as public fields. sanitize repairs them in place, and copy makes a sanitized duplicate.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.UUID;

/**
 * One custom HUD text widget. The template is evaluated by the HUD text feature; the widget is
 * drawn only while its visibility expression is true.
 */
public final class HudTextWidgetConfig {
    /**
     * Every new instance gets a fresh random id; when Gson loads a widget with no id, it keeps
     * this one, because the no-argument constructor runs first.
     */
    public String id = UUID.randomUUID().toString();
    public String name = "Custom text";
    public boolean enabled = true;
    public String template = "";
    public String visibilityExpression = "true";
    public HudTextAnchor anchor = HudTextAnchor.TOP_LEFT;
    public int x = 6;
    public int y = 6;
    public float scale = 1.0F;
    public int color = 0xFFFFFFFF;
    public boolean shadow = true;
    public boolean background = false;
    public int backgroundColor = 0x80000000;
    public double refreshSeconds = 0.0D;

    /**
     * A duplicate of this widget under a new random id, so it can live next to the original. The
     * copy is sanitized.
     */
    public HudTextWidgetConfig copy() {
        // The id is not copied; this new instance already has its own random id.
        HudTextWidgetConfig copy = new HudTextWidgetConfig();
        copy.name = this.name;
        copy.enabled = this.enabled;
        copy.template = this.template;
        copy.visibilityExpression = this.visibilityExpression;
        copy.anchor = this.anchor;
        copy.x = this.x;
        copy.y = this.y;
        copy.scale = this.scale;
        copy.color = this.color;
        copy.shadow = this.shadow;
        copy.background = this.background;
        copy.backgroundColor = this.backgroundColor;
        copy.refreshSeconds = this.refreshSeconds;
        copy.sanitize();
        return copy;
    }

    /**
     * Uses the editor's ranges: scale 0.25 to 4, refresh 0 (the global interval) or 0.05 to 60
     * seconds, top-left positions not negative, and a blank visibility stored as "true".
     */
    public void sanitize() {
        // A blank id is replaced, so HudTextConfig can rely on a usable id before it checks for
        // duplicates.
        if (this.id == null || this.id.isBlank()) {
            this.id = UUID.randomUUID().toString();
        }
        // Blank names go back to the default label, and a null template becomes empty text.
        if (this.name == null || this.name.isBlank()) {
            this.name = "Custom text";
        }
        if (this.template == null) {
            this.template = "";
        }
        if (this.visibilityExpression == null || this.visibilityExpression.isBlank()) {
            this.visibilityExpression = "true";
        }
        if (this.anchor == null) {
            this.anchor = HudTextAnchor.TOP_LEFT;
        }
        // Only TOP_LEFT positions are clamped; SCREEN_CENTER keeps negative values because they
        // are signed offsets from the centre.
        if (this.anchor == HudTextAnchor.TOP_LEFT) {
            this.x = Math.max(0, this.x);
            this.y = Math.max(0, this.y);
        }
        // Math.clamp returns NaN unchanged, so a non-finite scale is replaced first.
        this.scale = Float.isFinite(this.scale) ? Math.clamp(this.scale, 0.25F, 4.0F) : 1.0F;
        // NaN, infinity, zero and negative values all become 0. Positive values are clamped to
        // 0.05..60, so 0.01 becomes 0.05 and 120 becomes 60.
        if (!Double.isFinite(this.refreshSeconds) || this.refreshSeconds <= 0.0D) {
            this.refreshSeconds = 0.0D;
        } else {
            this.refreshSeconds = Math.clamp(this.refreshSeconds, 0.05D, 60.0D);
        }
    }
}
