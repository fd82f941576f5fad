// Stand-in for Minecraft's text Style: colour, bold and italic.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic);
    }

    public Style withColor(ChatFormatting formatting) {
        return formatting == null || !formatting.isColor() ? this : withColor(formatting.getColor());
    }

    public Style withBold(boolean value) {
        return new Style(color, value, italic);
    }

    public Style withItalic(boolean value) {
        return new Style(color, bold, value);
    }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    public Integer getColor() {
        return color;
    }
}
