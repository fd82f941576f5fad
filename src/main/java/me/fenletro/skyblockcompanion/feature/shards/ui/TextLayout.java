/*
 * Fits text into pixel widths using the font's own measurements. ellipsize cuts a single line and
 * appends an ellipsis, and wrap breaks text into at most maxLines lines, ellipsizing the last one
 * when text is still left over.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

final class TextLayout {
    private static final String ELLIPSIS = "\u2026";

    private TextLayout() {
    }

    static String ellipsize(Font font, String text, int maxWidth) {
        // A non-positive width yields an empty string; otherwise the ellipsis width is reserved,
        // and the content width is clamped at zero when the ellipsis alone is wider than maxWidth.
        if (maxWidth <= 0) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }

        int contentWidth = Math.max(0, maxWidth - font.width(ELLIPSIS));
        // Trailing spaces are stripped so that the ellipsis follows the last visible character.
        String prefix = font.plainSubstrByWidth(text, contentWidth).stripTrailing();
        return prefix + ELLIPSIS;
    }

    static List<String> wrap(Font font, String text, int maxWidth, int maxLines) {
        // Blank or unusable input gives one empty line rather than an empty list, so callers
        // sizing rows by line count always see at least one line.
        if (text == null || text.isBlank() || maxWidth <= 0 || maxLines <= 0) {
            return List.of("");
        }

        String remaining = text.strip();
        List<String> lines = new ArrayList<>(maxLines);
        while (!remaining.isEmpty() && lines.size() < maxLines) {
            if (font.width(remaining) <= maxWidth) {
                lines.add(remaining);
                remaining = "";
                break;
            }

            // On the last allowed line, everything that is left is ellipsized into it.
            if (lines.size() == maxLines - 1) {
                lines.add(ellipsize(font, remaining, maxWidth));
                remaining = "";
                break;
            }

            String fitted = font.plainSubstrByWidth(remaining, maxWidth);
            // If not a single character fits, wrapping stops; with no lines yet, the whole text
            // falls back to ellipsize.
            if (fitted.isEmpty()) {
                break;
            }
            // Break at the last space only if it keeps at least half of the fitted text on this line
            int split = fitted.lastIndexOf(' ');
            // For example, with fitted "abcdefgh ij" (length 11) the space at 8 is at least 5, so
            // the break happens there; with "ab cdefghij" the space at 2 is below 5, so the break
            // falls hard at 11.
            if (split <= 0 || split < fitted.length() / 2) {
                split = fitted.length();
            }
            lines.add(remaining.substring(0, split).stripTrailing());
            // Leading spaces are dropped so the next line does not begin with the space it was
            // split on.
            remaining = remaining.substring(split).stripLeading();
        }

        if (lines.isEmpty()) {
            return List.of(ellipsize(font, text, maxWidth));
        }
        return List.copyOf(lines);
    }
}
