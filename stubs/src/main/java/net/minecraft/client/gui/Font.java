// Stand-in for Minecraft's Font: every character is a fixed 6 pixels wide, a line 9 pixels high.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        String plain = ChatFormatting.stripFormatting(text);
        return plain.codePointCount(0, plain.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        // Cuts by char count, not by measured glyph widths as the game's Font does.
        int length = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, length);
    }
}
