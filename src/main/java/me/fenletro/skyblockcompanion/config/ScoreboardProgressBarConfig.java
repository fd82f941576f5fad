/*
 * Configures a progress bar drawn from value, minimum and maximum expressions, with an optional
 * text template, a size and two packed colour ints. copy() and sanitize() keep the expressions
 * non-blank and the size in range. The colours are copied as they are.
 */
package me.fenletro.skyblockcompanion.config;

public final class ScoreboardProgressBarConfig {
    public boolean enabled = false;
    public String valueExpression = "0";
    public String minimumExpression = "0";
    public String maximumExpression = "100";
    public String textTemplate = "";
    public int width = 80;
    public int height = 4;
    public int foregroundColor = 0xFFFFFFFF;
    public int backgroundColor = 0x60000000;
    public boolean hideWhenUnavailable = true;

    /**
     * Ends with sanitize(), so a copy never carries blank expressions or out-of-range sizes.
     */
    public ScoreboardProgressBarConfig copy() {
        var copy = new ScoreboardProgressBarConfig();
        copy.enabled = this.enabled;
        copy.valueExpression = this.valueExpression;
        copy.minimumExpression = this.minimumExpression;
        copy.maximumExpression = this.maximumExpression;
        copy.textTemplate = this.textTemplate;
        copy.width = this.width;
        copy.height = this.height;
        copy.foregroundColor = this.foregroundColor;
        copy.backgroundColor = this.backgroundColor;
        copy.hideWhenUnavailable = this.hideWhenUnavailable;
        copy.sanitize();
        return copy;
    }

    /**
     * A blank expression is replaced by its default: "0" for the value and minimum, "100" for the
     * maximum. Width is clamped to 8–512 and height to 1–32, so a width of 2 becomes 8 and a
     * height of 100 becomes 32. The colours are not checked.
     */
    public void sanitize() {
        this.valueExpression = ScoreboardConfigLimits.nonBlank(
                this.valueExpression, "0", 4_096);
        this.minimumExpression = ScoreboardConfigLimits.nonBlank(
                this.minimumExpression, "0", 4_096);
        this.maximumExpression = ScoreboardConfigLimits.nonBlank(
                this.maximumExpression, "100", 4_096);
        this.textTemplate = ScoreboardConfigLimits.text(this.textTemplate, 8_192);
        this.width = Math.clamp(this.width, 8, 512);
        this.height = Math.clamp(this.height, 1, 32);
    }
}
