// Stand-in for Brigadier's StringArgumentType: a single word, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** Letters, digits and {@code _ - . +} up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** Everything left on the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        if (!greedy) {
            return reader.readUnquotedString();
        }
        String text = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return text;
    }
}
