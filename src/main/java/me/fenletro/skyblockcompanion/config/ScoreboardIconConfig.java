/*
 * Holds a row icon's settings as public fields: what the icon shows, the size it is drawn at, and
 * which region of a texture it reads. copy() returns a separate instance. sanitize() sets a null
 * type back to AUTO, caps the expression at 4,096 characters and clamps every number.
 */
package me.fenletro.skyblockcompanion.config;

/** Icon drawn before the first line of a scoreboard row. */
public final class ScoreboardIconConfig {
    public boolean enabled = false;
    public ScoreboardIconType type = ScoreboardIconType.AUTO;
    public String expression = "";
    public int size = 9;
    public int spacing = 2;
    public boolean showItemCount = true;
    public boolean showPlayerHat = true;
    public int textureU = 0;
    public int textureV = 0;
    public int textureRegionWidth = 16;
    public int textureRegionHeight = 16;
    public int textureWidth = 16;
    public int textureHeight = 16;

    /**
     * Every field is copied and then the copy is sanitized, so the copy is always in range even
     * when the source is not; the source is left unchanged.
     */
    public ScoreboardIconConfig copy() {
        var copy = new ScoreboardIconConfig();
        copy.enabled = this.enabled;
        copy.type = this.type;
        copy.expression = this.expression;
        copy.size = this.size;
        copy.spacing = this.spacing;
        copy.showItemCount = this.showItemCount;
        copy.showPlayerHat = this.showPlayerHat;
        copy.textureU = this.textureU;
        copy.textureV = this.textureV;
        copy.textureRegionWidth = this.textureRegionWidth;
        copy.textureRegionHeight = this.textureRegionHeight;
        copy.textureWidth = this.textureWidth;
        copy.textureHeight = this.textureHeight;
        copy.sanitize();
        return copy;
    }

    public void sanitize() {
        if (this.type == null) {
            this.type = ScoreboardIconType.AUTO;
        }
        this.expression = ScoreboardConfigLimits.text(this.expression, 4_096);
        // For example, a size of 100 becomes 64 and a spacing of -4 becomes 0.
        this.size = Math.clamp(this.size, 1, 64);
        this.spacing = Math.clamp(this.spacing, 0, 32);
        // Offsets may be 0, but region and texture sizes start at 1, so none of the sizes is ever
        // zero.
        this.textureU = Math.clamp(this.textureU, 0, 4_096);
        this.textureV = Math.clamp(this.textureV, 0, 4_096);
        this.textureRegionWidth = Math.clamp(this.textureRegionWidth, 1, 4_096);
        this.textureRegionHeight = Math.clamp(this.textureRegionHeight, 1, 4_096);
        this.textureWidth = Math.clamp(this.textureWidth, 1, 4_096);
        this.textureHeight = Math.clamp(this.textureHeight, 1, 4_096);
    }
}
