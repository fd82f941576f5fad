/*
 * Static helpers that scoreboard config classes call while sanitizing to keep strings in bounds.
 * id() checks identifiers and replaces invalid ones with a random UUID; text() and nonBlank()
 * shorten text and substitute for null values.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.UUID;

/** Length and shape limits shared by the scoreboard config classes. */
public final class ScoreboardConfigLimits {
    private static final int MAX_ID_LENGTH = 128;

    private ScoreboardConfigLimits() {
    }

    /**
     * Keeps an id of 1-128 letters, digits, '_', '-', '.' or ':'; anything else becomes a new
     * random UUID.
     */
    public static String id(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_ID_LENGTH) {
            // A replacement id is new on every call, so the same invalid input gives a different
            // id each time.
            return UUID.randomUUID().toString();
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, so 'é' passes.
            if (!Character.isLetterOrDigit(character) && "_-.:".indexOf(character) < 0) {
                return UUID.randomUUID().toString();
            }
        }
        return value;
    }

    /** A null or blank value becomes the fallback; longer text is cut to max characters. */
    public static String nonBlank(String value, String fallback, int max) {
        // The fallback is returned unchanged, without being shortened.
        return value == null || value.isBlank() ? fallback : text(value, max);
    }

    /** Null becomes ""; longer text is cut to max characters. */
    public static String text(String value, int max) {
        if (value == null) {
            return "";
        }
        // substring cuts by UTF-16 units; for example, max 3 applied to "abcd" gives "abc".
        return value.length() <= max ? value : value.substring(0, max);
    }
}
