/*
 * One scoreboard line: a text template, a visibility expression, refresh and staleness timing,
 * alignment, fallback handling and an optional icon, progress bar and repeat. copy() deep-copies
 * the nested configs. sanitize() replaces nulls with defaults, bounds the text and numbers, and
 * then sanitizes the nested objects.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.UUID;

public final class ScoreboardRowConfig {
    public String id = UUID.randomUUID().toString();
    public String name = "Scoreboard row";
    public boolean enabled = true;
    public String template = "";
    public String visibilityExpression = "true";
    /**
     * Zero means the row has no refresh interval set; sanitize() folds every non-positive or
     * non-finite value to 0.
     */
    public double refreshSeconds = 0.0;
    public ScoreboardAlignment alignment = ScoreboardAlignment.LEFT;
    public ScoreboardIconConfig icon = new ScoreboardIconConfig();
    public ScoreboardProgressBarConfig progressBar = new ScoreboardProgressBarConfig();
    public String sectionId = "";
    public ScoreboardFallbackBehavior fallbackBehavior = ScoreboardFallbackBehavior.HIDE;
    public String fallbackTemplate = "";
    public double maximumStaleSeconds = 5.0;
    public ScoreboardRepeatConfig repeat = new ScoreboardRepeatConfig();

    /**
     * Null nested configs become fresh defaults, and the others are copied through their own
     * copy(), so the copy shares no mutable nested objects with this row.
     */
    public ScoreboardRowConfig copy() {
        var copy = new ScoreboardRowConfig();
        copy.id = this.id;
        copy.name = this.name;
        copy.enabled = this.enabled;
        copy.template = this.template;
        copy.visibilityExpression = this.visibilityExpression;
        copy.refreshSeconds = this.refreshSeconds;
        copy.alignment = this.alignment;
        copy.icon = this.icon == null ? new ScoreboardIconConfig() : this.icon.copy();
        copy.progressBar = this.progressBar == null
                ? new ScoreboardProgressBarConfig() : this.progressBar.copy();
        copy.sectionId = this.sectionId;
        copy.fallbackBehavior = this.fallbackBehavior;
        copy.fallbackTemplate = this.fallbackTemplate;
        copy.maximumStaleSeconds = this.maximumStaleSeconds;
        copy.repeat = this.repeat == null ? new ScoreboardRepeatConfig() : this.repeat.copy();
        copy.sanitize();
        return copy;
    }

    /**
     * Factory for a plain text row. It does not call sanitize(), so the arguments are stored as
     * given.
     */
    public static ScoreboardRowConfig text(String id, String name, String template, String visibility) {
        var row = new ScoreboardRowConfig();
        row.id = id;
        row.name = name;
        row.template = template;
        row.visibilityExpression = visibility;
        return row;
    }

    public void sanitize() {
        this.id = ScoreboardConfigLimits.id(this.id);
        this.name = ScoreboardConfigLimits.nonBlank(this.name, "Scoreboard row", 128);
        this.template = ScoreboardConfigLimits.text(this.template, 8_192);
        this.visibilityExpression = ScoreboardConfigLimits.nonBlank(
                this.visibilityExpression, "true", 4_096);
        // Values that are NaN, infinite or ≤ 0 become 0. Other values are clamped to 0.05–60
        // seconds, so 0.01 becomes 0.05 and 120 becomes 60.
        if (!Double.isFinite(this.refreshSeconds) || this.refreshSeconds <= 0.0) {
            this.refreshSeconds = 0.0;
        } else {
            this.refreshSeconds = Math.clamp(this.refreshSeconds, 0.05, 60.0);
        }
        if (this.alignment == null) {
            this.alignment = ScoreboardAlignment.LEFT;
        }
        if (this.icon == null) {
            this.icon = new ScoreboardIconConfig();
        }
        if (this.progressBar == null) {
            this.progressBar = new ScoreboardProgressBarConfig();
        }
        this.sectionId = ScoreboardConfigLimits.text(this.sectionId, 128);
        if (this.fallbackBehavior == null) {
            this.fallbackBehavior = ScoreboardFallbackBehavior.HIDE;
        }
        this.fallbackTemplate = ScoreboardConfigLimits.text(this.fallbackTemplate, 8_192);
        // A NaN or infinite value falls back to 5 before clamping to 0–300. A negative value such
        // as -3 ends up as 0.
        if (!Double.isFinite(this.maximumStaleSeconds)) {
            this.maximumStaleSeconds = 5.0;
        }
        this.maximumStaleSeconds = Math.clamp(this.maximumStaleSeconds, 0.0, 300.0);
        if (this.repeat == null) {
            this.repeat = new ScoreboardRepeatConfig();
        }
        // These run last, after the null checks above, so each nested object exists when it is
        // sanitized.
        this.icon.sanitize();
        this.progressBar.sanitize();
        this.repeat.sanitize();
    }
}
