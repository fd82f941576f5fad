/*
 * Compiles and evaluates a small expression language for HUD text. compile runs the Lexer over the
 * source, the recursive-descent Parser turns the tokens into a tree of Expression records, and the
 * resulting CompiledExpression evaluates that tree against a Context. Context holds read-only root
 * bindings plus a mutable map of locals that assignments write into, and it performs every
 * property lookup, index, method call and global function for the tree nodes. display and truthy
 * turn the resulting plain Java values into text and conditions. Syntax errors surface from
 * compile as ExpressionException and runtime failures as EvaluationException, each carrying a
 * character offset into the source.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Evaluator for compact HUD text expressions.
 *
 * <p>The supported language covers numbers, booleans, quoted strings with interpolation,
 * variables, local assignment, property access, function calls, indexing, arithmetic,
 * comparison, logical operators, {@code ??}, and {@code condition ? yes : no}.</p>
 */
public final class ExpressionEngine {
    private ExpressionEngine() {
    }

    /** Compiles a reusable expression AST. */
    public static CompiledExpression compile(String source) {
        // A null source is treated as empty, which then fails in parsePrimary with "Expected an
        // expression at position 0" instead of a null-pointer failure.
        String normalized = source == null ? "" : source;
        Parser parser = new Parser(normalized);
        Expression expression = parser.parseExpression();
        // Without this check a valid prefix would be accepted silently; for example "1 2" parses
        // the number 1 and then fails here on the leftover NUMBER token.
        parser.expect(TokenType.END, "Unexpected text after expression");
        // rendersValue is false only when the top-level node is an assignment, so "x = 5" stores x
        // but displays nothing; "(x = 5)" counts too, because parsePrimary returns the inner node
        // unwrapped.
        return new CompiledExpression(normalized, expression, !(expression instanceof AssignmentExpression));
    }

    /** Converts any expression result to stable display text. */
    public static String display(Object value) {
        // null renders as empty text, so a missing value vanishes from the line instead of
        // printing "null".
        if (value == null) {
            return "";
        }
        // Every numeric literal and arithmetic result is a Double and goes through formatNumber,
        // so 3.0 prints "3"; other Number types, such as the Integer from list.size, use their own
        // toString.
        if (value instanceof Double number) {
            return formatNumber(number);
        }
        if (value instanceof Float floatNumber) {
            return formatNumber(floatNumber.doubleValue());
        }
        if (value instanceof Number otherNumber) {
            return otherNumber.toString();
        }
        return String.valueOf(value);
    }

    /** Converts an expression result to boolean truthiness. */
    public static boolean truthy(Object value) {
        // Numbers are false only at zero (NaN is true because NaN != 0), strings and lists only
        // when empty, so the strings "0" and "false" are both true; any other non-null object,
        // including an empty Map, is true.
        return switch (value) {
            case null -> false;
            case Boolean booleanValue -> booleanValue;
            case Number number -> number.doubleValue() != 0.0D;
            case String string -> !string.isEmpty();
            case List<?> list -> !list.isEmpty();
            default -> true;
        };
    }

    private static String formatNumber(double value) {
        // NaN and the infinities keep Java's own text because BigDecimal cannot represent them.
        if (!Double.isFinite(value)) {
            return String.valueOf(value);
        }
        // Whole values within long range print without a decimal point, e.g. 42.0 gives "42"; 1e20
        // exceeds Long.MAX_VALUE and falls through to BigDecimal, which prints all the digits
        // instead of exponent notation.
        if (value == Math.rint(value) && value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
            return Long.toString((long) value);
        }
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.50 prints "2.5"
        // and 0.1 + 0.2 prints "0.30000000000000004", never in scientific notation.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** A parsed expression ready for repeated evaluation. */
    public record CompiledExpression(String source, Expression expression, boolean rendersValue) {
        /**
         * Assignments write into the given context's locals, so evaluating twice with one Context
         * lets the second run see values from the first; passing context.withLocalScope() keeps
         * each run's writes separate.
         */
        public Object evaluate(Context context) {
            return expression.evaluate(context);
        }

        public String evaluateDisplay(Context context) {
            Object value = evaluate(context);
            // The expression is always evaluated, even when its value is not rendered, so an
            // assignment's effect on the locals still happens.
            return rendersValue ? display(value) : "";
        }
    }

    /** Variable bindings available to expressions. */
    public static final class Context {
        /**
         * Read-only snapshot of the bindings given to the public constructor, shared unchanged by
         * every Context derived from it.
         */
        private final Map<String, Object> roots;
        /**
         * Mutable per-scope variables written by assignment; every derived Context gets its own
         * copy, so writes never reach back into the Context it came from.
         */
        private final Map<String, Object> locals;

        public Context(Map<String, Object> roots) {
            // Copying the roots means later changes to the caller's map are not seen; locals start
            // empty.
            this(Collections.unmodifiableMap(new LinkedHashMap<>(roots)), new LinkedHashMap<>());
        }

        private Context(Map<String, Object> roots, Map<String, Object> locals) {
            this.roots = roots;
            this.locals = locals;
        }

        /**
         * The returned Context reads the current locals but writes to its own copy, so assignments
         * made through it stay out of this one.
         */
        public Context withLocalScope() {
            return new Context(roots, new LinkedHashMap<>(locals));
        }

        /**
         * Entries with a null or blank name, a keyword name or a root's name are skipped silently,
         * which keeps locals from ever shadowing a root; remaining entries overwrite existing
         * locals of the same name.
         */
        public Context withLocals(Map<String, ?> additionalLocals) {
            LinkedHashMap<String, Object> merged = new LinkedHashMap<>(locals);
            if (additionalLocals != null) {
                additionalLocals.forEach((name, value) -> {
                    if (name == null || name.isBlank() || name.equals("true") || name.equals("false")
                            || name.equals("null") || roots.containsKey(name)) {
                        return;
                    }
                    merged.put(name, value);
                });
            }
            return new Context(roots, merged);
        }

        /**
         * Lookup order is locals, then roots, then the three keyword literals; because locals
         * never take a keyword name, true, false and null resolve to their literals unless the
         * roots map itself holds such a key.
         */
        Object root(String name, int position) {
            if (locals.containsKey(name)) {
                return locals.get(name);
            }
            if (roots.containsKey(name)) {
                return roots.get(name);
            }
            return switch (name) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                // Unknown names throw instead of yielding null; a name bound to null in locals or
                // roots returns null, because containsKey rather than get decides presence.
                default -> throw new EvaluationException("Unknown variable '" + name + "'", position);
            };
        }

        /**
         * Rejects keywords and root names so an expression cannot hide a host value; returns the
         * stored value so an assignment works inside a larger expression, e.g. "(n = 3) * 2"
         * yields 6.
         */
        Object assignLocal(String name, Object value, int position) {
            if (name.equals("true") || name.equals("false") || name.equals("null") || roots.containsKey(name)) {
                throw new EvaluationException("Cannot assign to reserved variable '" + name + "'", position);
            }
            locals.put(name, value);
            return value;
        }

        Object property(Object owner, String name, int position) {
            // A null owner yields null instead of failing, so a chain such as a.b.c gives null
            // once any link is null; invoke, by contrast, throws on a null owner.
            if (owner == null) {
                return null;
            }
            // Host ObjectValue is checked first, so a host type that also implements Map or List
            // answers through its own property method.
            if (owner instanceof ObjectValue objectValue) {
                return objectValue.property(name);
            }
            if (owner instanceof Map<?, ?> map) {
                // Map lookups use the raw property name, and a missing key yields null without an
                // error.
                return map.get(name);
            }
            // Lists and strings expose only a few fixed properties; "size" and "empty" work on
            // both, "length" only on strings.
            if (owner instanceof List<?> list) {
                return switch (name) {
                    case "size" -> list.size();
                    case "empty", "isEmpty" -> list.isEmpty();
                    default -> throw new EvaluationException("Lists do not have property '" + name + "'", position);
                };
            }
            if (owner instanceof String string) {
                return switch (name) {
                    case "length", "size" -> string.length();
                    case "empty", "isEmpty" -> string.isEmpty();
                    default -> throw new EvaluationException("Strings do not have property '" + name + "'", position);
                };
            }
            throw new EvaluationException("Value does not have property '" + name + "'", position);
        }

        Object index(Object owner, Object selector, int position) {
            // Dispatch order is IndexableValue, then List, then Map; a null owner gives null as
            // with property access.
            if (owner == null) {
                return null;
            }
            if (owner instanceof IndexableValue indexableValue) {
                return indexableValue.index(selector);
            }
            if (owner instanceof List<?> list) {
                // Bracket indexing needs a whole number: list[1] works, list[1.5] throws, and a
                // negative or out-of-range index such as list[-1] or list[99] yields null.
                return listGet(list, indexNumber(selector, position));
            }
            if (owner instanceof Map<?, ?> map) {
                // The selector is turned into display text first, so map[5] and map["5"] both look
                // up the key "5", since 5.0 displays as "5"; only String keys can match.
                return map.get(display(selector));
            }
            throw new EvaluationException("Value does not support indexing", position);
        }

        Object invoke(Object owner, String name, Arguments arguments, int position) {
            // Unlike property and index there is no null check, so a null owner reaches the final
            // throw and null.upper() is an error.
            if (owner instanceof ObjectValue objectValue) {
                return objectValue.invoke(name, arguments);
            }
            if (owner instanceof List<?> list) {
                return switch (name) {
                    // The separator defaults to ", " and each element goes through display, e.g. a
                    // list of 1.0 and 2.5 joins to "1, 2.5".
                    case "join" -> join(list, arguments.positionalString(0, ", "));
                    // A missing argument defaults to -1 and so returns null; unlike bracket
                    // indexing, a fractional index is truncated toward zero by positionalInt
                    // instead of rejected.
                    case "get" -> listGet(list, arguments.positionalInt(0, -1));
                    default -> throw new EvaluationException("Lists do not have function '" + name + "'", position);
                };
            }
            if (owner instanceof String string) {
                return switch (name) {
                    // contains compares case-insensitively after Locale.ROOT lowering, while
                    // startsWith and endsWith below are case-sensitive.
                    case "contains" -> string.toLowerCase(Locale.ROOT).contains(arguments.positionalString(0, "").toLowerCase(Locale.ROOT));
                    case "startsWith" -> string.startsWith(arguments.positionalString(0, ""));
                    case "endsWith" -> string.endsWith(arguments.positionalString(0, ""));
                    case "lower" -> string.toLowerCase(Locale.ROOT);
                    case "upper" -> string.toUpperCase(Locale.ROOT);
                    default -> throw new EvaluationException("Strings do not have function '" + name + "'", position);
                };
            }
            throw new EvaluationException("Value does not have function '" + name + "'", position);
        }

        Object invokeGlobal(String name, Arguments arguments, int position) {
            // Missing or non-numeric arguments fall back to 0 through positionalNumber instead of
            // throwing, so abs("x") returns 0 and min(5) compares 5 with 0.
            return switch (name) {
                case "abs" -> Math.abs(arguments.positionalNumber(0, 0));
                case "ceil" -> Math.ceil(arguments.positionalNumber(0, 0));
                case "floor" -> Math.floor(arguments.positionalNumber(0, 0));
                case "round" -> round(arguments);
                case "min" -> Math.min(arguments.positionalNumber(0, 0), arguments.positionalNumber(1, 0));
                case "max" -> Math.max(arguments.positionalNumber(0, 0), arguments.positionalNumber(1, 0));
                case "clamp" -> Math.clamp(arguments.positionalNumber(0, 0), arguments.positionalNumber(1, 0), arguments.positionalNumber(2, 0));
                case "format" -> format(arguments);
                case "compact" -> compact(arguments);
                case "commas" -> commas(arguments);
                case "percent" -> percent(arguments);
                case "duration" -> duration(arguments, false);
                case "durationLong" -> duration(arguments, true);
                case "roman" -> roman(arguments);
                case "truncate" -> truncate(arguments);
                case "padLeft" -> pad(arguments, true);
                case "padRight" -> pad(arguments, false);
                // default treats an empty string like null, matching the ?? operator, and returns
                // "" when no second argument is given.
                case "default" -> {
                    Object value = arguments.positional(0, null);
                    yield value == null || (value instanceof String string && string.isEmpty()) ? arguments.positional(1, "") : value;
                }
                default -> throw new EvaluationException("Unknown function '" + name + "'", position);
            };
        }

        private static String join(List<?> list, String separator) {
            // Pairwise reduction puts no separator around a single element and yields "" for an
            // empty list.
            return list.stream().map(ExpressionEngine::display).reduce((left, right) -> left + separator + right).orElse("");
        }

        private static Object listGet(List<?> list, int index) {
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        private static int indexNumber(Object selector, int position) {
            // Uses the throwing conversion, so list["a"] fails with "Expected a number"; NaN and
            // infinities are rejected along with fractions.
            double value = number(selector, position);
            if (!Double.isFinite(value) || value != Math.rint(value)) {
                throw new EvaluationException("List index must be an integer", position);
            }
            return (int) value;
        }

        /**
         * BigDecimal.valueOf starts from the double's shortest decimal text, so round(2.345, 2)
         * rounds HALF_UP to 2.35; places defaults to 0 and is clamped to 0..12, and the result is
         * a double again, so display drops trailing zeros.
         */
        private static double round(Arguments arguments) {
            double value = arguments.positionalNumber(0, 0);
            int places = Math.clamp(arguments.positionalInt(1, 0), 0, 12);
            return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
        }

        /**
         * Unlike round, returns text that keeps exactly places digits, e.g. format(2, 2) gives
         * "2.00"; anything that is not a Number, numeric strings included, is passed through
         * display.
         */
        private static String format(Arguments arguments) {
            Object value = arguments.positional(0, null);
            int places = Math.clamp(arguments.positionalInt(1, 0), 0, 12);
            return value instanceof Number number ? fixed(number.doubleValue(), places) : display(value);
        }

        /**
         * Picks the largest of T, B, M, K whose threshold the absolute value reaches and keeps the
         * sign: 1234567 is divided by 1e6 and 1.234567 rounds to "1.2M", while -1500 gives
         * "-1.5K"; below 1000 no suffix is added.
         */
        private static String compact(Arguments arguments) {
            Object value = arguments.positional(0, null);
            if (!(value instanceof Number number)) {
                return display(value);
            }
            double numeric = number.doubleValue();
            if (!Double.isFinite(numeric)) {
                return display(value);
            }
            // Places defaults to 1 and is clamped to 0..6; trimmed strips trailing zeros, so 2000
            // gives "2K" rather than "2.0K".
            int places = Math.clamp(arguments.positionalInt(1, 1), 0, 6);
            double absolute = Math.abs(numeric);
            double divisor;
            String suffix;
            if (absolute >= 1_000_000_000_000D) {
                divisor = 1_000_000_000_000D;
                suffix = "T";
            } else if (absolute >= 1_000_000_000D) {
                divisor = 1_000_000_000D;
                suffix = "B";
            } else if (absolute >= 1_000_000D) {
                divisor = 1_000_000D;
                suffix = "M";
            } else if (absolute >= 1_000D) {
                divisor = 1_000D;
                suffix = "K";
            } else {
                return trimmed(numeric, places);
            }
            return trimmed(numeric / divisor, places) + suffix;
        }

        /**
         * Locale.ROOT fixes ',' for grouping and '.' for decimals regardless of the default
         * locale: commas(1234567.891, 2) gives "1,234,567.89" and commas(1234567) gives
         * "1,234,567".
         */
        private static String commas(Arguments arguments) {
            Object value = arguments.positional(0, null);
            if (!(value instanceof Number number)) {
                return display(value);
            }
            double numeric = number.doubleValue();
            if (!Double.isFinite(numeric)) {
                return display(value);
            }
            int places = Math.clamp(arguments.positionalInt(1, 0), 0, 12);
            // places is clamped before it is spliced into the pattern, so the format string is
            // always of the form "%,.Nf" with N from 0 to 12.
            return String.format(Locale.ROOT, "%,." + places + "f", numeric);
        }

        /**
         * The input is a fraction scaled by 100: percent(0.256, 1) gives "25.6%" and percent(0.5)
         * gives "50%"; places defaults to 0 and is clamped to 0..6.
         */
        private static String percent(Arguments arguments) {
            Object value = arguments.positional(0, null);
            if (!(value instanceof Number number)) {
                return display(value);
            }
            int places = Math.clamp(arguments.positionalInt(1, 0), 0, 6);
            return trimmed(number.doubleValue() * 100.0D, places) + "%";
        }

        /**
         * Input is in seconds, rounded to the nearest whole second and floored at zero; a
         * non-finite value gives empty text.
         */
        private static String duration(Arguments arguments, boolean longForm) {
            double raw = arguments.positionalNumber(0, 0);
            if (!Double.isFinite(raw)) {
                return "";
            }
            long seconds = Math.max(0L, Math.round(raw));
            long hours = seconds / 3_600L;
            long minutes = (seconds % 3_600L) / 60L;
            long remainingSeconds = seconds % 60L;
            // The short form drops the hours field when it is zero: 65 gives "1:05" and 3725 gives
            // "1:02:05".
            if (!longForm) {
                return hours > 0L
                        ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainingSeconds)
                        : String.format(Locale.ROOT, "%d:%02d", minutes, remainingSeconds);
            }
            // The long form lists only non-zero units, e.g. 3725 gives "1h 2m 5s" and 3600 gives
            // "1h"; seconds are forced when nothing else was added, so 0 gives "0s".
            ArrayList<String> parts = new ArrayList<>(3);
            if (hours > 0L) {
                parts.add(hours + "h");
            }
            if (minutes > 0L) {
                parts.add(minutes + "m");
            }
            if (remainingSeconds > 0L || parts.isEmpty()) {
                parts.add(remainingSeconds + "s");
            }
            return String.join(" ", parts);
        }

        private static String roman(Arguments arguments) {
            // The argument is truncated to an int and clamped to 0..3999, and zero gives empty
            // text; greedy subtraction over the descending table then builds the numeral, e.g. 14
            // takes X and then IV to give "XIV".
            int value = Math.clamp(arguments.positionalInt(0, 0), 0, 3_999);
            if (value <= 0) {
                return "";
            }
            int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
            String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
            StringBuilder result = new StringBuilder();
            for (int index = 0; index < values.length; index++) {
                while (value >= values[index]) {
                    result.append(symbols[index]);
                    value -= values[index];
                }
            }
            return result.toString();
        }

        /**
         * The maximum includes the ellipsis, so truncate("Hello World", 5) keeps four characters
         * plus the ellipsis; without a length the value is returned unchanged, and a negative
         * length counts as 0.
         */
        private static String truncate(Arguments arguments) {
            String value = arguments.positionalString(0, "");
            int maximum = Math.max(0, arguments.positionalInt(1, value.length()));
            if (value.length() <= maximum) {
                return value;
            }
            // With room for at most one character there is no space for the ellipsis, so the text
            // is cut without it.
            if (maximum <= 1) {
                return value.substring(0, maximum);
            }
            return value.substring(0, maximum - 1) + "\u2026";
        }

        /**
         * The target width defaults to the current length and is clamped to 0..4096, so
         * padLeft("7", 3) gives "  7" and a value already that long or longer is returned
         * untouched, never cut.
         */
        private static String pad(Arguments arguments, boolean left) {
            String value = arguments.positionalString(0, "");
            int length = Math.clamp(arguments.positionalInt(1, value.length()), 0, 4_096);
            if (value.length() >= length) {
                return value;
            }
            String padding = " ".repeat(length - value.length());
            return left ? padding + value : value + padding;
        }

        /**
         * Keeps trailing zeros, unlike trimmed; format uses it to produce a fixed number of
         * decimal places.
         */
        private static String fixed(double value, int places) {
            if (!Double.isFinite(value)) {
                return display(value);
            }
            return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString();
        }

        /**
         * Rounds HALF_UP and then strips trailing zeros: trimmed(1.50, 1) gives "1.5" and
         * trimmed(2.0, 1) gives "2". Stripping can leave a negative scale, such as 1E+3 for 1000,
         * which is reset to scale 0 so the text is plain digits.
         */
        private static String trimmed(double value, int places) {
            if (!Double.isFinite(value)) {
                return display(value);
            }
            BigDecimal decimal = BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).stripTrailingZeros();
            return decimal.scale() < 0 ? decimal.setScale(0).toPlainString() : decimal.toPlainString();
        }
    }

    /** Host object that exposes named properties and functions. */
    public interface ObjectValue {
        /**
         * Called by Context.property for each .name read on the host object, before any Map or
         * List handling is tried.
         */
        Object property(String name);

        /**
         * Receives arguments that are already evaluated; the engine applies no checks of its own
         * to the name.
         */
        Object invoke(String name, Arguments arguments);
    }

    /** Optional object capability used by bracket indexing. */
    public interface IndexableValue extends ObjectValue {
        /**
         * Receives the evaluated selector unchanged, whereas Map indexing first turns it into
         * display text.
         */
        Object index(Object selector);
    }

    /** Evaluated positional and named function arguments. */
    public record Arguments(List<Object> positional, Map<String, Object> named) {
        public Arguments {
            // The copies make both collections unmodifiable, so a host function cannot change the
            // argument values other code sees.
            positional = Collections.unmodifiableList(new ArrayList<>(positional));
            named = Collections.unmodifiableMap(new LinkedHashMap<>(named));
        }

        /**
         * An out-of-range index returns fallback, but an argument that was passed explicitly as
         * null comes back as null.
         */
        public Object positional(int index, Object fallback) {
            return index >= 0 && index < positional.size() ? positional.get(index) : fallback;
        }

        public String positionalString(int index, String fallback) {
            // A missing argument and an explicit null both give fallback; other values go through
            // display, so 2.0 becomes "2".
            Object value = positional(index, fallback);
            return value == null ? fallback : display(value);
        }

        public double positionalNumber(int index, double fallback) {
            return number(positional(index, null), fallback);
        }

        public int positionalInt(int index, int fallback) {
            // The int cast truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2; NaN or
            // infinite input gives fallback.
            double value = positionalNumber(index, fallback);
            return Double.isFinite(value) ? (int) value : fallback;
        }

        /**
         * Named arguments, written name = value in a call, reach host functions through this and
         * hasNamed; the built-in functions in Context read only positional ones.
         */
        public String namedString(String name, String fallback) {
            Object value = named.get(name);
            return value == null ? fallback : display(value);
        }

        public boolean hasNamed(String name) {
            return named.containsKey(name);
        }

        /**
         * Lenient conversion for function arguments: unlike the engine-level number used by
         * operators, unparseable text and other types give fallback instead of throwing.
         */
        private static double number(Object value, double fallback) {
            if (value instanceof Number number) {
                return number.doubleValue();
            }
            if (value instanceof String string) {
                try {
                    return Double.parseDouble(string);
                } catch (NumberFormatException ignored) {
                    return fallback;
                }
            }
            return fallback;
        }
    }

    /** Parse failure with the character index of the offending token. */
    public static final class ExpressionException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        /**
         * Character offset into the text passed to compile; for errors inside string interpolation
         * it is shifted into the enclosing source's coordinates.
         */
        private final int position;

        public ExpressionException(String message, int position) {
            super(message);
            this.position = position;
        }

        public int position() {
            return position;
        }
    }

    /** Runtime failure with the character index of the offending expression node. */
    public static final class EvaluationException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        /**
         * Offset of the node's token: the operator for unary and binary nodes, the name for
         * variables, assignments, properties and calls, the '[' for indexing.
         */
        private final int position;

        public EvaluationException(String message, int position) {
            super(message);
            this.position = position;
        }

        public int position() {
            return position;
        }
    }

    private interface Expression {
        /**
         * Implementations keep no state of their own between runs; everything that changes lives
         * in the Context passed in, so one compiled tree can be evaluated many times.
         */
        Object evaluate(Context context);
    }

    private record LiteralExpression(Object value) implements Expression {
        @Override
        public Object evaluate(Context context) {
            return value;
        }
    }

    private record VariableExpression(String name, int position) implements Expression {
        @Override
        public Object evaluate(Context context) {
            // Resolution happens at evaluation time, so the same tree sees different values under
            // different Contexts.
            return context.root(name, position);
        }
    }

    private record AssignmentExpression(String name, Expression value, int position) implements Expression {
        @Override
        public Object evaluate(Context context) {
            // The right-hand side is evaluated before the name is checked, so a rejected
            // assignment still runs that side's own effects.
            return context.assignLocal(name, value.evaluate(context), position);
        }
    }

    private record InterpolatedStringExpression(List<StringPart> parts) implements Expression {
        private InterpolatedStringExpression {
            // Parts are copied into an unmodifiable list at construction.
            parts = List.copyOf(parts);
        }

        @Override
        public Object evaluate(Context context) {
            StringBuilder result = new StringBuilder();
            for (StringPart part : parts) {
                part.append(result, context);
            }
            return result.toString();
        }
    }

    /** One segment of an interpolated string literal. */
    private interface StringPart {
        void append(StringBuilder target, Context context);
    }

    private record LiteralStringPart(String value) implements StringPart {
        @Override
        public void append(StringBuilder target, Context context) {
            target.append(value);
        }
    }

    private record ExpressionStringPart(CompiledExpression expression) implements StringPart {
        @Override
        public void append(StringBuilder target, Context context) {
            // Each embedded expression is compiled on its own, so an assignment inside ${...}
            // renders as nothing but still writes into the shared Context's locals.
            target.append(expression.evaluateDisplay(context));
        }
    }

    private record PropertyExpression(Expression owner, String name, int position) implements Expression {
        @Override
        public Object evaluate(Context context) {
            return context.property(owner.evaluate(context), name, position);
        }
    }

    private record IndexExpression(Expression owner, Expression selector, int position) implements Expression {
        @Override
        public Object evaluate(Context context) {
            return context.index(owner.evaluate(context), selector.evaluate(context), position);
        }
    }

    /**
     * owner is null for global calls written name(...) and set for method calls written
     * value.name(...).
     */
    private record CallExpression(Expression owner, String name, List<Expression> positional,
                                  Map<String, Expression> named, int position) implements Expression {
        @Override
        public Object evaluate(Context context) {
            // Arguments are evaluated before the owner, so in value.fn((x = 1)) the assignment
            // happens before value is read.
            Arguments arguments = evaluateArguments(context, positional, named);
            return owner == null
                    ? context.invokeGlobal(name, arguments, position)
                    : context.invoke(owner.evaluate(context), name, arguments, position);
        }
    }

    private record UnaryExpression(TokenType operator, Expression expression, int position) implements Expression {
        @Override
        public Object evaluate(Context context) {
            // Unary plus converts numeric strings, so +"5" yields 5.0; '!' negates truthiness and
            // accepts any value.
            Object value = expression.evaluate(context);
            return switch (operator) {
                case PLUS -> number(value, position);
                case MINUS -> -number(value, position);
                case BANG -> !truthy(value);
                default -> throw new EvaluationException("Unsupported unary operator", position);
            };
        }
    }

    private record BinaryExpression(Expression left, TokenType operator, Expression right, int position) implements Expression {
        @Override
        public Object evaluate(Context context) {
            // AND, OR and ?? evaluate the right side only when needed, and AND and OR return a
            // Boolean rather than an operand, so "a" || "b" is true.
            if (operator == TokenType.AND) {
                Object leftValue = left.evaluate(context);
                return truthy(leftValue) && truthy(right.evaluate(context));
            }
            if (operator == TokenType.OR) {
                Object leftValue = left.evaluate(context);
                return truthy(leftValue) || truthy(right.evaluate(context));
            }
            if (operator == TokenType.COALESCE) {
                Object leftValue = left.evaluate(context);
                // An empty string counts as missing here, so "" ?? "x" gives "x", while 0 and
                // false are kept.
                return leftValue == null || (leftValue instanceof String string && string.isEmpty())
                        ? right.evaluate(context) : leftValue;
            }
            // Every other operator evaluates left before right, so an assignment on the left is
            // visible to the right side.
            Object leftValue = left.evaluate(context);
            Object rightValue = right.evaluate(context);
            return switch (operator) {
                // + adds only when both sides are already numbers; a numeric string makes it
                // concatenation, so 1 + "2" gives "12" while 1 - "2" gives -1.
                case PLUS -> add(leftValue, rightValue);
                case MINUS -> number(leftValue, position) - number(rightValue, position);
                case STAR -> number(leftValue, position) * number(rightValue, position);
                case SLASH -> divide(leftValue, rightValue, position);
                case PERCENT -> modulo(leftValue, rightValue, position);
                case EQUAL_EQUAL -> equal(leftValue, rightValue);
                case BANG_EQUAL -> !equal(leftValue, rightValue);
                case LESS -> compare(leftValue, rightValue, position) < 0;
                case LESS_EQUAL -> compare(leftValue, rightValue, position) <= 0;
                case GREATER -> compare(leftValue, rightValue, position) > 0;
                case GREATER_EQUAL -> compare(leftValue, rightValue, position) >= 0;
                default -> throw new EvaluationException("Unsupported binary operator", position);
            };
        }
    }

    private record ConditionalExpression(Expression condition, Expression whenTrue, Expression whenFalse) implements Expression {
        @Override
        public Object evaluate(Context context) {
            // Only the chosen branch is evaluated.
            return truthy(condition.evaluate(context)) ? whenTrue.evaluate(context) : whenFalse.evaluate(context);
        }
    }

    /**
     * Evaluates every positional argument in order, then every named one, however they were
     * interleaved in the call; a repeated name keeps only its last expression, because the
     * parser's map overwrote the earlier one.
     */
    private static Arguments evaluateArguments(Context context, List<Expression> positional, Map<String, Expression> named) {
        ArrayList<Object> positionalValues = new ArrayList<>(positional.size());
        positional.forEach(expression -> positionalValues.add(expression.evaluate(context)));
        LinkedHashMap<String, Object> namedValues = new LinkedHashMap<>();
        named.forEach((name, expression) -> namedValues.put(name, expression.evaluate(context)));
        return new Arguments(positionalValues, namedValues);
    }

    /**
     * Any non-number side makes the result text, so null + "x" gives "x" and true + 1 gives
     * "true1".
     */
    private static Object add(Object left, Object right) {
        if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
            return leftNumber.doubleValue() + rightNumber.doubleValue();
        }
        return display(left) + display(right);
    }

    /**
     * The divisor is converted and checked first, so division by zero throws before the left side
     * is converted; -0.0 counts as zero too because -0.0 == 0.0.
     */
    private static double divide(Object left, Object right, int position) {
        double divisor = number(right, position);
        if (divisor == 0.0D) {
            throw new EvaluationException("Division by zero", position);
        }
        return number(left, position) / divisor;
    }

    /**
     * Java's % on doubles keeps the sign of the left side, so -7 % 3 gives -1.
     */
    private static double modulo(Object left, Object right, int position) {
        double divisor = number(right, position);
        if (divisor == 0.0D) {
            throw new EvaluationException("Modulo by zero", position);
        }
        return number(left, position) % divisor;
    }

    /**
     * Numbers of any boxed type compare by double value, so an Integer 1 from a host equals the
     * literal 1; Double.compare also makes NaN equal NaN and 0 differ from -0. A string and a
     * number, such as "1" and 1, are unequal.
     */
    private static boolean equal(Object left, Object right) {
        if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
            return Double.compare(leftNumber.doubleValue(), rightNumber.doubleValue()) == 0;
        }
        return Objects.equals(left, right);
    }

    /**
     * If either side is a number, both go through the throwing conversion, so 5 < "abc" fails
     * while "10" > 9 compares numerically; otherwise both compare as display text ignoring case,
     * so null sorts like "" and "10" < "9" holds for two strings.
     */
    private static int compare(Object left, Object right, int position) {
        if (left instanceof Number || right instanceof Number) {
            return Double.compare(number(left, position), number(right, position));
        }
        return display(left).compareToIgnoreCase(display(right));
    }

    /**
     * Booleans, null and non-numeric text all throw here, with the value's display text in the
     * message.
     */
    private static double number(Object value, int position) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof String string) {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException ignored) {
            }
        }
        throw new EvaluationException("Expected a number, got '" + display(value) + "'", position);
    }

    /**
     * Recursive descent over a token list built up front, one method per precedence level from
     * loosest (assignment) to tightest (primary); index points at the next unread token, and the
     * trailing END token keeps peek in bounds because advance never moves past it.
     */
    private static final class Parser {
        private final String source;
        private final List<Token> tokens;
        private int index;

        private Parser(String source) {
            this.source = source;
            // Lexing happens here, so lexical errors such as an unterminated string are thrown
            // before any parsing.
            this.tokens = new Lexer(source).lex();
        }

        private Expression parseExpression() {
            return parseAssignment();
        }

        private Expression parseAssignment() {
            // Two-token lookahead: only a bare identifier followed by a single '=' starts an
            // assignment, so a.b = 1 fails in compile as unexpected text. Recursing into
            // parseAssignment makes chains right-associative: a = b = 1 sets b, then a.
            if (check(TokenType.IDENTIFIER) && checkNext(TokenType.EQUAL)) {
                Token name = advance();
                advance();
                return new AssignmentExpression(name.text(), parseAssignment(), name.position());
            }
            return parseConditional();
        }

        private Expression parseConditional() {
            // The condition is parsed at the ?? level while both branches use parseExpression, so
            // branches may hold assignments or further conditionals and a ? b : c ? d : e groups
            // as a ? b : (c ? d : e).
            Expression condition = parseCoalesce();
            if (match(TokenType.QUESTION)) {
                Expression whenTrue = parseExpression();
                expect(TokenType.COLON, "Expected ':' in conditional expression");
                Expression whenFalse = parseExpression();
                return new ConditionalExpression(condition, whenTrue, whenFalse);
            }
            return condition;
        }

        private Expression parseCoalesce() {
            Expression expression = parseOr();
            // ?? binds looser than ||, so a || b ?? c groups as (a || b) ?? c. This level and each
            // binary level below loop instead of recursing, building left-associative chains: a -
            // b - c becomes (a - b) - c.
            while (match(TokenType.COALESCE)) {
                Token operator = previous();
                expression = new BinaryExpression(expression, operator.type(), parseOr(), operator.position());
            }
            return expression;
        }

        private Expression parseOr() {
            Expression expression = parseAnd();
            while (match(TokenType.OR)) {
                Token operator = previous();
                expression = new BinaryExpression(expression, operator.type(), parseAnd(), operator.position());
            }
            return expression;
        }

        private Expression parseAnd() {
            Expression expression = parseEquality();
            while (match(TokenType.AND)) {
                Token operator = previous();
                expression = new BinaryExpression(expression, operator.type(), parseEquality(), operator.position());
            }
            return expression;
        }

        private Expression parseEquality() {
            Expression expression = parseComparison();
            while (match(TokenType.EQUAL_EQUAL, TokenType.BANG_EQUAL)) {
                Token operator = previous();
                expression = new BinaryExpression(expression, operator.type(), parseComparison(), operator.position());
            }
            return expression;
        }

        private Expression parseComparison() {
            Expression expression = parseTerm();
            while (match(TokenType.LESS, TokenType.LESS_EQUAL, TokenType.GREATER, TokenType.GREATER_EQUAL)) {
                Token operator = previous();
                expression = new BinaryExpression(expression, operator.type(), parseTerm(), operator.position());
            }
            return expression;
        }

        private Expression parseTerm() {
            Expression expression = parseFactor();
            while (match(TokenType.PLUS, TokenType.MINUS)) {
                Token operator = previous();
                expression = new BinaryExpression(expression, operator.type(), parseFactor(), operator.position());
            }
            return expression;
        }

        private Expression parseFactor() {
            Expression expression = parseUnary();
            while (match(TokenType.STAR, TokenType.SLASH, TokenType.PERCENT)) {
                Token operator = previous();
                expression = new BinaryExpression(expression, operator.type(), parseUnary(), operator.position());
            }
            return expression;
        }

        private Expression parseUnary() {
            // Recursion lets unary operators stack, as in !!x or - -5, and they bind tighter than
            // * and /, so -2 * 3 is (-2) * 3.
            if (match(TokenType.BANG, TokenType.MINUS, TokenType.PLUS)) {
                Token operator = previous();
                return new UnaryExpression(operator.type(), parseUnary(), operator.position());
            }
            return parsePostfix();
        }

        private Expression parsePostfix() {
            // The loop lets accesses chain, as in items[0].name.upper(); after a dot, a following
            // '(' decides between a method call and a property read.
            Expression expression = parsePrimary();
            while (true) {
                if (match(TokenType.DOT)) {
                    Token name = expect(TokenType.IDENTIFIER, "Expected a property or function name after '.'");
                    if (match(TokenType.LEFT_PAREN)) {
                        CallParts call = parseArguments();
                        expression = new CallExpression(expression, name.text(), call.positional(), call.named(), name.position());
                    } else {
                        expression = new PropertyExpression(expression, name.text(), name.position());
                    }
                    continue;
                }
                if (match(TokenType.LEFT_BRACKET)) {
                    Token bracket = previous();
                    Expression selector = parseExpression();
                    expect(TokenType.RIGHT_BRACKET, "Expected ']' after index expression");
                    expression = new IndexExpression(expression, selector, bracket.position());
                    continue;
                }
                return expression;
            }
        }

        private Expression parsePrimary() {
            if (match(TokenType.NUMBER)) {
                // Every numeric literal becomes a Double whatever its text, so "5" and "5." both
                // give 5.0.
                return new LiteralExpression(Double.parseDouble(previous().text()));
            }
            if (match(TokenType.STRING)) {
                return stringExpression(previous());
            }
            if (match(TokenType.IDENTIFIER)) {
                Token name = previous();
                if (match(TokenType.LEFT_PAREN)) {
                    CallParts call = parseArguments();
                    return new CallExpression(null, name.text(), call.positional(), call.named(), name.position());
                }
                // true, false and null arrive here as ordinary identifiers and are resolved by
                // Context.root at evaluation time.
                return new VariableExpression(name.text(), name.position());
            }
            if (match(TokenType.LEFT_PAREN)) {
                Expression expression = parseExpression();
                // Parentheses produce no node of their own; the inner expression is returned
                // directly.
                expect(TokenType.RIGHT_PAREN, "Expected ')' after expression");
                return expression;
            }
            throw error(peek(), "Expected an expression");
        }

        private Expression stringExpression(Token token) {
            // The token text already has the lexer's escapes applied; the lexer keeps an unknown
            // escape such as \$ as backslash plus character, which is how \${ reaches this point
            // as a marker for a literal "${".
            String value = token.text();
            ArrayList<StringPart> parts = new ArrayList<>();
            StringBuilder literal = new StringBuilder();
            int index = 0;
            while (index < value.length()) {
                if (value.charAt(index) == '\\'
                        && index + 2 < value.length()
                        && value.charAt(index + 1) == '$'
                        && value.charAt(index + 2) == '{') {
                    literal.append("${");
                    index += 3;
                    continue;
                }

                if (value.charAt(index) == '$'
                        && index + 1 < value.length()
                        && value.charAt(index + 1) == '{') {
                    // Pending literal text is flushed before each interpolation so the parts stay
                    // in source order.
                    if (!literal.isEmpty()) {
                        parts.add(new LiteralStringPart(literal.toString()));
                        literal.setLength(0);
                    }

                    int expressionStart = index + 2;
                    // The end is the first '}' outside quotes, so in ${'}' + x} the quoted brace
                    // stays part of the nested expression.
                    int end = findInterpolationEnd(value, expressionStart);
                    if (end < 0) {
                        throw new ExpressionException(
                                "String interpolation is missing a closing '}' at position " + token.position(),
                                token.position());
                    }
                    // The nested text is compiled as a full independent expression whose positions
                    // start at zero.
                    String nestedSource = value.substring(expressionStart, end).strip();
                    try {
                        parts.add(new ExpressionStringPart(ExpressionEngine.compile(nestedSource)));
                    } catch (ExpressionException error) {
                        // The nested error's offset is shifted by the string token's start plus
                        // the offset of the text after "${", so it points into the outer source; a
                        // negative nested offset is treated as zero.
                        int position = token.position() + expressionStart + Math.max(0, error.position());
                        throw new ExpressionException("Invalid string interpolation: " + error.getMessage(), position);
                    }
                    index = end + 1;
                    continue;
                }

                literal.append(value.charAt(index++));
            }
            if (!literal.isEmpty()) {
                parts.add(new LiteralStringPart(literal.toString()));
            }
            // A string with no interpolation becomes a single literal with each \${ marker reduced
            // to "${", so it costs nothing at evaluation time.
            return parts.stream().anyMatch(ExpressionStringPart.class::isInstance)
                    ? new InterpolatedStringExpression(parts)
                    : new LiteralExpression(value.replace("\\${", "${"));
        }

        private static int findInterpolationEnd(String source, int start) {
            // Tracks one level of quoting and backslash escapes; returns -1 when no closing brace
            // is found, which the caller reports as an unclosed interpolation.
            char quote = '\0';
            boolean escaped = false;
            for (int index = start; index < source.length(); index++) {
                char character = source.charAt(index);
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (quote != '\0') {
                    if (character == quote) {
                        quote = '\0';
                    }
                } else if (character == '\'' || character == '"') {
                    quote = character;
                } else if (character == '}') {
                    return index;
                }
            }
            return -1;
        }

        /**
         * A leading identifier followed by '=' makes a named argument, so f(x = 1) passes x by
         * name instead of assigning a local, while f((x = 1)) passes the assignment's value
         * positionally. An empty list is accepted, but a trailing comma fails with "Expected an
         * expression".
         */
        private CallParts parseArguments() {
            ArrayList<Expression> positional = new ArrayList<>();
            LinkedHashMap<String, Expression> named = new LinkedHashMap<>();
            if (!check(TokenType.RIGHT_PAREN)) {
                do {
                    if (check(TokenType.IDENTIFIER) && checkNext(TokenType.EQUAL)) {
                        String name = advance().text();
                        advance();
                        named.put(name, parseExpression());
                    } else {
                        positional.add(parseExpression());
                    }
                } while (match(TokenType.COMMA));
            }
            expect(TokenType.RIGHT_PAREN, "Expected ')' after function arguments");
            return new CallParts(positional, named);
        }

        /**
         * Consumes at most one token, trying the types in the order given.
         */
        private boolean match(TokenType... types) {
            for (TokenType type : types) {
                if (check(type)) {
                    advance();
                    return true;
                }
            }
            return false;
        }

        private boolean check(TokenType type) {
            return peek().type() == type;
        }

        private boolean checkNext(TokenType type) {
            // Bounds-checked because the next token may not exist when the current one is END.
            return index + 1 < tokens.size() && tokens.get(index + 1).type() == type;
        }

        /**
         * Never steps past END, so calling it at END returns the token before END without moving.
         */
        private Token advance() {
            if (!check(TokenType.END)) {
                index++;
            }
            return previous();
        }

        private Token expect(TokenType type, String message) {
            if (check(type)) {
                return advance();
            }
            throw error(peek(), message);
        }

        private Token peek() {
            return tokens.get(index);
        }

        private Token previous() {
            return tokens.get(index - 1);
        }

        /**
         * Only builds the exception, so callers write throw error(...).
         */
        private ExpressionException error(Token token, String message) {
            return new ExpressionException(message + " at position " + token.position(), token.position());
        }
    }

    private record CallParts(List<Expression> positional, Map<String, Expression> named) {
    }

    /**
     * A single pass over the source produces tokens with the character offset where each starts;
     * index is the read position.
     */
    private static final class Lexer {
        private final String source;
        private final ArrayList<Token> tokens = new ArrayList<>();
        private int index;

        private Lexer(String source) {
            this.source = source;
        }

        private List<Token> lex() {
            while (index < source.length()) {
                char character = source.charAt(index);
                if (Character.isWhitespace(character)) {
                    index++;
                } else if (Character.isDigit(character) || character == '.' && hasDigitAfter()) {
                    number();
                } else if (Character.isJavaIdentifierStart(character)) {
                    identifier();
                } else if (character == '"' || character == '\'') {
                    string(character);
                } else {
                    operator(character);
                }
            }
            // END takes the source length as its position, so an error at the end points just past
            // the last character.
            tokens.add(new Token(TokenType.END, "", source.length()));
            return List.copyOf(tokens);
        }

        private boolean hasDigitAfter() {
            return index + 1 < source.length() && Character.isDigit(source.charAt(index + 1));
        }

        /**
         * Accepts digits with at most one dot and no sign or exponent, so a minus sign is handled
         * as a unary operator; a second dot ends the token, so "1.5.5" lexes as "1.5" followed by
         * ".5".
         */
        private void number() {
            int start = index;
            boolean seenDot = false;
            while (index < source.length()) {
                char character = source.charAt(index);
                if (character == '.' && !seenDot) {
                    seenDot = true;
                    index++;
                    continue;
                }
                if (!Character.isDigit(character)) {
                    break;
                }
                index++;
            }
            tokens.add(new Token(TokenType.NUMBER, source.substring(start, index), start));
        }

        private void identifier() {
            int start = index++;
            while (index < source.length() && Character.isJavaIdentifierPart(source.charAt(index))) {
                index++;
            }
            tokens.add(new Token(TokenType.IDENTIFIER, source.substring(start, index), start));
        }

        /**
         * Either quote kind opens a string, and the other kind may appear unescaped inside; the
         * token text excludes the quotes, and its position is the opening quote.
         */
        private void string(char quote) {
            int start = index++;
            StringBuilder value = new StringBuilder();
            while (index < source.length()) {
                char character = source.charAt(index++);
                if (character == quote) {
                    tokens.add(new Token(TokenType.STRING, value.toString(), start));
                    return;
                }
                // A backslash as the last source character is kept literally, and the string then
                // fails as unterminated.
                if (character == '\\' && index < source.length()) {
                    char escaped = source.charAt(index++);
                    value.append(switch (escaped) {
                        case 'n' -> '\n';
                        case 'r' -> '\r';
                        case 't' -> '\t';
                        case '\\' -> '\\';
                        case '"' -> '"';
                        case '\'' -> '\'';
                        default -> {
                            // Unknown escapes keep their backslash, so \$ stays two characters,
                            // which stringExpression relies on.
                            value.append('\\');
                            yield escaped;
                        }
                    });
                } else {
                    value.append(character);
                }
            }
            throw new ExpressionException("Unterminated string at position " + start, start);
        }

        /**
         * Greedy two-character lookahead: "==" lexes as EQUAL_EQUAL and "??" as COALESCE, while a
         * lone '&' or '|' is an error because no single-character form exists.
         */
        private void operator(char character) {
            int start = index++;
            TokenType type = switch (character) {
                case '(' -> TokenType.LEFT_PAREN;
                case ')' -> TokenType.RIGHT_PAREN;
                case '[' -> TokenType.LEFT_BRACKET;
                case ']' -> TokenType.RIGHT_BRACKET;
                case ',' -> TokenType.COMMA;
                case '.' -> TokenType.DOT;
                case '+' -> TokenType.PLUS;
                case '-' -> TokenType.MINUS;
                case '*' -> TokenType.STAR;
                case '/' -> TokenType.SLASH;
                case '%' -> TokenType.PERCENT;
                case '?' -> match('?') ? TokenType.COALESCE : TokenType.QUESTION;
                case ':' -> TokenType.COLON;
                case '=' -> match('=') ? TokenType.EQUAL_EQUAL : TokenType.EQUAL;
                case '!' -> match('=') ? TokenType.BANG_EQUAL : TokenType.BANG;
                case '<' -> match('=') ? TokenType.LESS_EQUAL : TokenType.LESS;
                case '>' -> match('=') ? TokenType.GREATER_EQUAL : TokenType.GREATER;
                case '&' -> requirePair('&', TokenType.AND, start);
                case '|' -> requirePair('|', TokenType.OR, start);
                default -> throw new ExpressionException("Unexpected character '" + character + "' at position " + start, start);
            };
            // The token text is the raw source slice of one or two characters.
            tokens.add(new Token(type, source.substring(start, index), start));
        }

        private boolean match(char expected) {
            if (index < source.length() && source.charAt(index) == expected) {
                index++;
                return true;
            }
            return false;
        }

        private TokenType requirePair(char expected, TokenType type, int start) {
            if (!match(expected)) {
                throw new ExpressionException("Expected '" + expected + expected + "' at position " + start, start);
            }
            return type;
        }
    }

    private enum TokenType {
        IDENTIFIER,
        NUMBER,
        STRING,
        LEFT_PAREN,
        RIGHT_PAREN,
        LEFT_BRACKET,
        RIGHT_BRACKET,
        COMMA,
        DOT,
        PLUS,
        MINUS,
        STAR,
        SLASH,
        PERCENT,
        BANG,
        EQUAL,
        EQUAL_EQUAL,
        BANG_EQUAL,
        LESS,
        LESS_EQUAL,
        GREATER,
        GREATER_EQUAL,
        AND,
        OR,
        COALESCE,
        QUESTION,
        COLON,
        END
    }

    /**
     * position is the offset of the token's first character in the source given to the Lexer.
     */
    private record Token(TokenType type, String text, int position) {
    }
}
