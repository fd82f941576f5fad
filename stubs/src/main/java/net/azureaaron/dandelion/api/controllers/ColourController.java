// Stand-in for Dandelion's ColourController: a colour typed as #RRGGBB (or #AARRGGBB with alpha).
package net.azureaaron.dandelion.api.controllers;

import java.awt.Color;

public final class ColourController implements Controller<Color> {
    private final boolean hasAlpha;

    private ColourController(boolean hasAlpha) {
        this.hasAlpha = hasAlpha;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public String format(Color value) {
        return hasAlpha ? String.format("#%08X", value.getRGB()) : String.format("#%06X", value.getRGB() & 0xFFFFFF);
    }

    @Override
    public Color parse(String text) {
        String hex = text.strip().startsWith("#") ? text.strip().substring(1) : text.strip();
        if (hex.length() != (hasAlpha ? 8 : 6)) {
            throw new IllegalArgumentException("Not a colour: " + text);
        }
        int value = Integer.parseUnsignedInt(hex, 16);
        return hasAlpha ? new Color(value, true) : new Color(value);
    }

    public static final class Builder {
        private boolean hasAlpha = true;

        public Builder hasAlpha(boolean hasAlpha) {
            this.hasAlpha = hasAlpha;
            return this;
        }

        public ColourController build() {
            return new ColourController(hasAlpha);
        }
    }
}
