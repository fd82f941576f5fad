/*
 * Holds one manual attribute override, with a method that pins its numbers to valid ranges and one
 * that copies it.
 */
package me.fenletro.skyblockcompanion.config;

/**
 * A manual attribute tier and syphoned count that replaces the automatic values.
 */
public final class AttributeProgressOverrideConfig {
    public boolean enabled = true;
    public int level;
    public int syphoned;

    public AttributeProgressOverrideConfig() {
    }

    public AttributeProgressOverrideConfig(int level, int syphoned) {
        this.level = level;
        this.syphoned = syphoned;
        // Only this constructor sanitizes; the no-argument one leaves the fields as set.
        sanitize();
    }

    public void sanitize() {
        // The tier is held to 0..100, so 150 becomes 100 and -3 becomes 0.
        level = Math.clamp(level, 0, 100);
        syphoned = Math.max(0, syphoned);
    }

    /**
     * Field-by-field copy; the values are not sanitized again.
     */
    public AttributeProgressOverrideConfig copy() {
        var copy = new AttributeProgressOverrideConfig();
        copy.enabled = enabled;
        copy.level = level;
        copy.syphoned = syphoned;
        return copy;
    }
}
