/*
 * Pairs a highlight filter text with a colour. parse reads the stored "text = #RRGGBB" form and
 * serialize writes the same form back, so stored rule strings round-trip.
 */
package me.fenletro.skyblockcompanion.feature.entityhighlighter;

import java.awt.Color;
import java.util.Locale;
import java.util.Objects;

record EntityHighlightFilter(String filter, Color color) {
    static final Color DEFAULT_COLOR = Color.WHITE;
    static final EntityHighlightFilter EMPTY = new EntityHighlightFilter("", DEFAULT_COLOR);

    /**
     * Null inputs become an empty filter and white, so serialize never meets a null.
     */
    EntityHighlightFilter {
        filter = filter == null ? "" : filter.strip();
        color = Objects.requireNonNullElse(color, DEFAULT_COLOR);
    }

    static EntityHighlightFilter parse(String value) {
        if (value == null) {
            return EMPTY;
        }
        String stripped = value.strip();
        // The last '=' is used, so filter text may itself contain '='. For example, "a=b =
        // #FF0000" gives filter "a=b".
        int separator = stripped.lastIndexOf('=');
        if (separator >= 0 && separator < stripped.length() - 1) {
            String filter = stripped.substring(0, separator).strip();
            Color color = parseColor(stripped.substring(separator + 1));
            if (color != null) {
                return new EntityHighlightFilter(filter, color);
            }
        }
        // If the colour part is missing or invalid, the whole string, including any "= ...",
        // becomes the filter with white.
        return new EntityHighlightFilter(stripped, DEFAULT_COLOR);
    }

    EntityHighlightFilter withFilter(String value) {
        return new EntityHighlightFilter(value, color);
    }

    EntityHighlightFilter withColor(Color value) {
        return new EntityHighlightFilter(filter, value);
    }

    String serialize() {
        // Masks off alpha so exactly six hex digits are written.
        return "%s = #%06X".formatted(filter, color.getRGB() & 0xffffff);
    }

    private static Color parseColor(String value) {
        String hex = value == null ? "" : value.strip();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.toLowerCase(Locale.ROOT).startsWith("0x")) {
            hex = hex.substring(2);
        }
        // Only six hex digits pass, so "#FFF" or "#FF0000AA" leaves the text as filter.
        if (!hex.matches("[0-9a-fA-F]{6}")) {
            return null;
        }
        return new Color(Integer.parseInt(hex, 16));
    }
}
