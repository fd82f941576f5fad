/*
 * Wraps one placeholder value whose Java type (Boolean, Double or String) decides which edits
 * apply: toggle works only on booleans and add only on numbers. Values come from command text, the
 * bool and number factories, or the nested Gson adapter that the annotation binds. Templates read
 * them through value() and displayValue().
 */
package me.fenletro.skyblockcompanion.config;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A named value set with /placeholder and read by HUD templates as ${placeholders.name}. It holds
 * a Boolean, a finite Double or a String, and is stored in the config file as that plain JSON
 * value.
 */
@JsonAdapter(HudPlaceholderValue.Adapter.class)
public final class HudPlaceholderValue {
    /**
     * Plain decimal syntax only: it matches 5, -2.5, .5, 3. and 1e3, and rejects NaN, Infinity,
     * hex and suffixed forms such as 5d, which Double.parseDouble would otherwise accept.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?");

    /**
     * Not final, so toggle and add change the value in place.
     */
    private Object value;

    private HudPlaceholderValue(Object value) {
        this.value = value;
    }

    public static HudPlaceholderValue bool(boolean value) {
        return new HudPlaceholderValue(value);
    }

    public static HudPlaceholderValue number(double value) {
        return new HudPlaceholderValue(value);
    }

    /**
     * "true" and "false" (any case) give a boolean, a finite decimal number such as -2.5 or 1e3
     * gives a number, and anything else is kept as text, without one pair of surrounding double
     * quotes. So "5" is a number while "\"5\"" is the text 5.
     */
    public static HudPlaceholderValue parseCommandValue(String input) {
        String trimmed = input == null ? "" : input.strip();
        // Case does not matter: "TRUE" gives true.
        if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
            return bool(Boolean.parseBoolean(trimmed.toLowerCase(Locale.ROOT)));
        }
        if (NUMBER.matcher(trimmed).matches()) {
            // A match can still overflow: 1e400 parses to Infinity, fails the finite check and is
            // kept as the text "1e400".
            double parsed = Double.parseDouble(trimmed);
            if (Double.isFinite(parsed)) {
                return number(parsed);
            }
        }
        // Only the outer pair is removed, so ""x"" keeps its inner quotes; a lone " has length 1
        // and is kept as is.
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        // Null or blank input ends here as empty text, since the pattern needs at least one digit.
        return new HudPlaceholderValue(trimmed);
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isNumber() {
        return value instanceof Double;
    }

    public void toggle() {
        if (!(value instanceof Boolean current)) {
            // A non-boolean throws and keeps its value.
            throw new IllegalArgumentException("Only boolean placeholders can be toggled.");
        }
        value = !current;
    }

    /** Adds amount to a number. The value is left unchanged when the sum would not be finite. */
    public void add(double amount) {
        if (!(value instanceof Double current)) {
            throw new IllegalArgumentException("Only numeric placeholders can be incremented or decremented.");
        }
        // For example 1.7e308 + 1e308 overflows to Infinity, so the exception below leaves the
        // stored number unchanged.
        double result = current + amount;
        if (!Double.isFinite(result)) {
            throw new IllegalArgumentException("The result is too large for a placeholder.");
        }
        value = result;
    }

    /** The plain Boolean, Double or String that templates read. */
    Object value() {
        return value;
    }

    /** Whole numbers print without a fraction (5 rather than 5.0), as templates show them. */
    public String displayValue() {
        if (value instanceof Double number) {
            // A whole number within the long range prints through long: 5.0 gives "5" and -0.0
            // gives "0". Larger ones go to BigDecimal, so 1e20 prints as 100000000000000000000,
            // not in E notation.
            if (number == Math.rint(number) && number >= Long.MIN_VALUE && number <= Long.MAX_VALUE) {
                return Long.toString(number.longValue());
            }
            // Fractions lose trailing zeros: 2.50 gives "2.5".
            return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
        }
        // Booleans and strings print through String.valueOf.
        return String.valueOf(value);
    }

    /** Writes the value as a plain JSON boolean, number or string; other JSON reads as null. */
    static final class Adapter extends TypeAdapter<HudPlaceholderValue> {
        @Override
        public void write(JsonWriter out, HudPlaceholderValue placeholder) throws IOException {
            // A null placeholder and a null inner value both write JSON null.
            if (placeholder == null || placeholder.value == null) {
                out.nullValue();
            } else if (placeholder.value instanceof Boolean flag) {
                out.value(flag);
            } else if (placeholder.value instanceof Double number) {
                out.value(number.doubleValue());
            } else {
                out.value(placeholder.value.toString());
            }
        }

        @Override
        public HudPlaceholderValue read(JsonReader in) throws IOException {
            // Every JSON number becomes a Double, even one written as an integer, and a number in
            // quotes stays text.
            return switch (in.peek()) {
                case BOOLEAN -> bool(in.nextBoolean());
                case NUMBER -> number(in.nextDouble());
                case STRING -> new HudPlaceholderValue(in.nextString());
                // Arrays, objects and null are skipped and read as null; HudTextConfig.sanitize
                // then drops that entry.
                default -> {
                    in.skipValue();
                    yield null;
                }
            };
        }
    }
}
