// Stand-in for Brigadier's CommandSyntaxException: a bad command line, with where in it the fault lies.
package com.mojang.brigadier.exceptions;

public final class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        // Stack traces are always off here; Brigadier records them unless ENABLE_STACK_TRACES is
        // cleared.
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, e.g. {@code Integer must not be more than 255, found 300}. */
    public String getRawMessage() {
        // A String here, where Brigadier returns a Message.
        return rawMessage;
    }

    /** The message with its place: {@code ... at position 20: ...waypoint 5 <--[HERE]}. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of the line before the fault, then a marker. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(input.length(), cursor);
        return (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
