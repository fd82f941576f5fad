// Stand-in for Minecraft's MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String contents) {
        this.contents = contents == null ? "" : contents;
    }

    @Override
    public String contents() {
        return contents;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style value) {
        style = value;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style value) {
        // Replaces the whole style, unlike Minecraft, which merges the given style over the
        // current one and keeps the fields it leaves unset.
        return setStyle(value);
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return this;
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public String toString() {
        return getString();
    }
}
