// Stand-in for Brigadier's StringReader: a cursor over the command line the argument types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's StringReader also skips whitespace and reads quoted strings, booleans, longs and
 * floats; this stub has only the cursor, peeking, unquoted words, ints and doubles.
 */
public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads a run of letters, digits and {@code _ - . +}, the characters of an unquoted word. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isUnquotedChar(peek())) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) {
            throw new CommandSyntaxException("Expected integer", string, start);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException error) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + number + "'", string, start);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) {
            throw new CommandSyntaxException("Expected double", string, start);
        }
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException error) {
            cursor = start;
            throw new CommandSyntaxException("Invalid double '" + number + "'", string, start);
        }
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    private static boolean isUnquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
