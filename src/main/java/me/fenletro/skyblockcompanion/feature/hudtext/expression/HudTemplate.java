/*
 * Turns HUD text into a list of literal, expression and error nodes, then renders those nodes into
 * plain text and styled lines. compile scans the source for ${...} spans, compiles each body with
 * ExpressionEngine and records each span's offsets and any compile error as a diagnostic; it is
 * the only caller of the private constructor. evaluate runs the nodes in order against one scoped
 * context. Failures become inline error text plus diagnostics mapped back to source offsets.
 * parseFormatting then reads inline angle-bracket tags using a stack of styles, splitting lines at
 * <br>.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.expression;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Compiled HUD text containing literals, expressions and inline <tag> styling. */
public final class HudTemplate {
    /**
     * Maps the lowercased names of the ChatFormatting constants with ordinal below 16 to those
     * constants; colorStyle looks tag names up here.
     */
    private static final Map<String, ChatFormatting> NAMED_COLORS = namedColors();

    private final String source;
    /**
     * Nodes in source order; evaluate appends their output in exactly this order.
     */
    private final List<Node> nodes;
    /**
     * One span for each ${...} whose closing brace was found, whether it compiled or not; start is
     * the offset of the body and end the offset of its closing brace.
     */
    private final List<ExpressionSpan> expressions;
    /**
     * Compile-time diagnostics only; evaluate copies them into each result before adding runtime
     * ones.
     */
    private final List<Diagnostic> diagnostics;

    private HudTemplate(String source, List<Node> nodes, List<ExpressionSpan> expressions, List<Diagnostic> diagnostics) {
        this.source = source;
        // List.copyOf gives unmodifiable lists, so the accessors can hand them out directly.
        this.nodes = List.copyOf(nodes);
        this.expressions = List.copyOf(expressions);
        this.diagnostics = List.copyOf(diagnostics);
    }

    public static HudTemplate compile(String source) {
        // A null source compiles like an empty one: no nodes, so evaluation yields one empty line.
        String normalized = source == null ? "" : source;
        ArrayList<Node> nodes = new ArrayList<>();
        ArrayList<ExpressionSpan> expressions = new ArrayList<>();
        ArrayList<Diagnostic> diagnostics = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int index = 0;

        while (index < normalized.length()) {
            // The sequence \${ becomes literal ${ and does not open an expression; a backslash
            // before anything else is kept as is.
            if (normalized.charAt(index) == '\\'
                    && index + 2 < normalized.length()
                    && normalized.charAt(index + 1) == '$' && normalized.charAt(index + 2) == '{') {
                literal.append("${");
                index += 3;
                continue;
            }
            // Anything that does not start ${ goes into the literal buffer, including a trailing $
            // or a $ not followed by {.
            if (normalized.charAt(index) != '$'
                    || index + 1 >= normalized.length()
                    || normalized.charAt(index + 1) != '{') {
                literal.append(normalized.charAt(index++));
                continue;
            }
            // Literal text before the expression becomes its own node so that node order follows
            // source order.
            flushLiteral(nodes, literal);
            int expressionStart = index + 2;
            // For "a${x}b": index is 1, expressionStart 3, end 4, the body is "x" and scanning
            // resumes at 5.
            int end = findExpressionEnd(normalized, expressionStart);
            // An unclosed expression is kept as literal text from ${ to the end, with a diagnostic
            // over that range, and scanning stops.
            if (end < 0) {
                diagnostics.add(new Diagnostic(index, normalized.length(), "Expression is missing a closing '}'"));
                literal.append(normalized.substring(index));
                break;
            }
            String expressionSource = normalized.substring(expressionStart, end).strip();
            try {
                ExpressionEngine.CompiledExpression compiled = ExpressionEngine.compile(expressionSource);
                nodes.add(new ExpressionNode(compiled));
                expressions.add(new ExpressionSpan(expressionStart, end, expressionSource, compiled, null));
            } catch (ExpressionEngine.ExpressionException error) {
                // Engine positions are relative to the body; adding expressionStart makes them
                // source offsets, with negative positions clamped to 0, and the one-character
                // range is capped at the closing brace.
                int absolutePosition = expressionStart + Math.max(0, error.position());
                diagnostics.add(new Diagnostic(absolutePosition, Math.min(end, absolutePosition + 1),
                        error.getMessage()));
                expressions.add(new ExpressionSpan(expressionStart, end, expressionSource, null, error.getMessage()));
                // The failed expression still gets a node, printed as "[syntax error: message]",
                // so the rest of the template renders.
                nodes.add(new ErrorNode(error.getMessage()));
            }
            index = end + 1;
        }
        flushLiteral(nodes, literal);
        return new HudTemplate(normalized, nodes, expressions, diagnostics);
    }

    /**
     * Only the low 24 bits of baseColor are used, as the starting RGB color.
     */
    public Evaluated evaluate(ExpressionEngine.Context context, int baseColor) {
        StringBuilder result = new StringBuilder();
        // Starts from the compile diagnostics so every result carries both kinds.
        ArrayList<Diagnostic> evaluationDiagnostics = new ArrayList<>(this.diagnostics);
        ExpressionEngine.Context localContext = context.withLocalScope();
        for (Node node : nodes) {
            try {
                node.append(result, localContext);
            } catch (ExpressionEngine.EvaluationException error) {
                // Runtime positions are relative to the expression body; expressionOffset maps
                // them to the source, e.g. a span starting at 3 and position 2 gives 5.
                int absolutePosition = expressionOffset(node) + Math.max(0, error.position());
                evaluationDiagnostics.add(new Diagnostic(absolutePosition,
                        absolutePosition + 1, error.getMessage()));
                result.append("[error: ").append(error.getMessage()).append(']');
            } catch (RuntimeException error) {
                // Other failures carry no position, so they are reported at the fixed range 0 to
                // 1.
                evaluationDiagnostics.add(new Diagnostic(0, 1, error.getMessage()));
                result.append("[error]");
            }
        }
        // The same joined string is both the returned plainText, with tags still in it, and the
        // input to tag parsing.
        return new Evaluated(parseFormatting(result.toString(), baseColor), result.toString(),
                List.copyOf(evaluationDiagnostics));
    }

    /**
     * Finds the span holding this node's compiled expression by reference identity; literals,
     * error nodes or an unmatched expression give 0.
     */
    private int expressionOffset(Node node) {
        if (node instanceof ExpressionNode expressionNode) {
            for (ExpressionSpan span : expressions) {
                if (span.compiled() == expressionNode.expression()) {
                    return span.start();
                }
            }
        }
        return 0;
    }

    public String source() {
        return source;
    }

    public List<ExpressionSpan> expressions() {
        return expressions;
    }

    public List<Diagnostic> diagnostics() {
        return diagnostics;
    }

    /**
     * Returns the first } at or after start that is outside single- or double-quoted text and not
     * escaped by a backslash, or -1 if none. A backslash skips the next character both inside and
     * outside quotes, so in 'a}b'} only the last brace counts.
     */
    private static int findExpressionEnd(String source, int start) {
        char quote = 0;
        boolean escaped = false;
        for (int index = start; index < source.length(); index++) {
            char character = source.charAt(index);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (character == '\\') {
                escaped = true;
                continue;
            }
            if (quote != 0) {
                if (character == quote) {
                    quote = 0;
                }
                continue;
            }
            if (character == '\'' || character == '"') {
                quote = character;
                continue;
            }
            if (character == '}') {
                return index;
            }
        }
        return -1;
    }

    /**
     * An empty buffer adds nothing, so no empty literal nodes are created.
     */
    private static void flushLiteral(List<Node> nodes, StringBuilder literal) {
        if (!literal.isEmpty()) {
            nodes.add(new LiteralNode(literal.toString()));
            literal.setLength(0);
        }
    }

    /**
     * Outside <whitespace> mode, each run of whitespace becomes one space, written only between
     * content on the same line, so "  a   b  " renders as "a b". A < starts a tag only if a later
     * > exists, and unknown tags stay as text. At least one line is always returned.
     */
    private static List<Component> parseFormatting(String text, int baseColor) {
        // The mask drops any alpha bits so only the RGB part becomes the color.
        Style base = Style.EMPTY.withColor(baseColor & 0xFFFFFF);
        Deque<Style> styles = new ArrayDeque<>();
        // The base style sits at the bottom of the stack; closing tags never pop it.
        styles.push(base);
        ArrayList<Component> lines = new ArrayList<>();
        MutableComponent currentLine = Component.empty();
        StringBuilder literal = new StringBuilder();
        boolean preserveWhitespace = false;
        boolean pendingSpace = false;
        boolean lineHasContent = false;
        int index = 0;
        while (index < text.length()) {
            char character = text.charAt(index);
            // \< yields a literal < rather than opening a tag.
            if (character == '\\' && index + 1 < text.length() && text.charAt(index + 1) == '<') {
                if (pendingSpace && lineHasContent) literal.append(' ');
                pendingSpace = false;
                literal.append('<');
                lineHasContent = true;
                index += 2;
                continue;
            }
            if (character == '<') {
                // With no later >, the < falls through and is treated as an ordinary character.
                int close = text.indexOf('>', index + 1);
                if (close >= 0) {
                    String tag = text.substring(index + 1, close).strip().toLowerCase(Locale.ROOT);
                    if (tag.equals("br") || tag.equals("br/")) {
                        // Buffered text is flushed in the current style before the line ends; open
                        // styles carry over to the next line, and pending whitespace is dropped.
                        appendStyled(currentLine, literal, styles.peek());
                        lines.add(currentLine);
                        currentLine = Component.empty();
                        pendingSpace = false;
                        lineHasContent = false;
                        index = close + 1;
                        continue;
                    }
                    // Whitespace mode lasts until </whitespace>; a space pending before the tag is
                    // written first.
                    if (tag.equals("whitespace")) {
                        if (pendingSpace && lineHasContent) literal.append(' ');
                        pendingSpace = false;
                        preserveWhitespace = true;
                        index = close + 1;
                        continue;
                    }
                    if (tag.equals("/whitespace")) {
                        preserveWhitespace = false;
                        index = close + 1;
                        continue;
                    }
                    // The style is captured before applyTag changes the stack because text
                    // buffered before the tag must keep the old style.
                    Style previous = styles.peek();
                    Style updated = applyTag(styles, tag, base);
                    // Unknown tags such as <foo> are kept verbatim and count as content.
                    if (updated == null) {
                        if (pendingSpace && lineHasContent) literal.append(' ');
                        pendingSpace = false;
                        literal.append(text, index, close + 1);
                        lineHasContent = true;
                    } else {
                        appendStyled(currentLine, literal, previous);
                    }
                    index = close + 1;
                    continue;
                }
            }
            if (Character.isWhitespace(character)) {
                if (preserveWhitespace) {
                    // Tab gives four spaces, CRLF gives one space (the \r is skipped and the \n
                    // adds it), and a lone \r or \n gives one space, so preserved text never
                    // breaks a line.
                    if (character == '\t') literal.append("    ");
                    else if (character == '\r') {
                        if (index + 1 >= text.length() || text.charAt(index + 1) != '\n') literal.append(' ');
                    } else if (character == '\n') literal.append(' ');
                    else literal.append(character);
                    lineHasContent = true;
                } else {
                    pendingSpace = true;
                }
                index++;
                continue;
            }
            // One space stands for the whole preceding run, and only if the line already has
            // content.
            if (pendingSpace && lineHasContent) literal.append(' ');
            pendingSpace = false;
            literal.append(character);
            lineHasContent = true;
            index++;
        }
        // A pending trailing space is never written, so lines do not end with collapsed
        // whitespace.
        appendStyled(currentLine, literal, styles.peek());
        lines.add(currentLine);
        return List.copyOf(lines);
    }

    /**
     * Returns the new top style, or null for an unknown opening tag, leaving the stack unchanged.
     * reset returns to the base style alone. Any closing tag pops one level regardless of its
     * name, so in <red><bold>x</red> the </red> removes the bold. Opening tags build on the
     * current top, so <red><bold> gives bold red.
     */
    private static Style applyTag(Deque<Style> styles, String tag, Style base) {
        if (tag.equals("reset")) {
            styles.clear();
            styles.push(base);
            return base;
        }
        if (tag.startsWith("/")) {
            if (styles.size() > 1) styles.pop();
            return styles.peek();
        }
        Style current = styles.peek();
        Style next = switch (tag) {
            case "bold" -> current.withBold(true);
            case "italic" -> current.withItalic(true);
            case "underline", "underlined" -> current.withUnderlined(true);
            case "strikethrough" -> current.withStrikethrough(true);
            case "obfuscated" -> current.withObfuscated(true);
            default -> colorStyle(current, tag);
        };
        if (next == null) {
            return null;
        }
        styles.push(next);
        return next;
    }

    private static Style colorStyle(Style current, String tag) {
        // The tag is already lowercased, so <#FF0000> matches as #ff0000 and sets color 0xFF0000.
        if (tag.matches("#[0-9a-f]{6}")) {
            return current.withColor(Integer.parseInt(tag.substring(1), 16));
        }
        ChatFormatting formatting = NAMED_COLORS.get(tag);
        return formatting == null ? null : current.applyFormat(formatting);
    }

    /**
     * Nothing is appended for an empty buffer; the buffer is cleared after use.
     */
    private static void appendStyled(MutableComponent line, StringBuilder literal, Style style) {
        if (!literal.isEmpty()) {
            line.append(Component.literal(literal.toString()).withStyle(style));
            literal.setLength(0);
        }
    }

    private static Map<String, ChatFormatting> namedColors() {
        HashMap<String, ChatFormatting> colors = new HashMap<>();
        for (ChatFormatting formatting : ChatFormatting.values()) {
            if (formatting.ordinal() < 16) {
                colors.put(formatting.name().toLowerCase(Locale.ROOT), formatting);
            }
        }
        return Map.copyOf(colors);
    }

    private interface Node {
        void append(StringBuilder target, ExpressionEngine.Context context);
    }

    private record LiteralNode(String value) implements Node {
        @Override public void append(StringBuilder target, ExpressionEngine.Context context) {
            target.append(value);
        }
    }

    private record ExpressionNode(ExpressionEngine.CompiledExpression expression) implements Node {
        @Override public void append(StringBuilder target, ExpressionEngine.Context context) {
            // Exceptions from the expression are not caught here; evaluate turns them into
            // diagnostics.
            target.append(expression.evaluateDisplay(context));
        }
    }

    private record ErrorNode(String error) implements Node {
        @Override public void append(StringBuilder target, ExpressionEngine.Context context) {
            target.append("[syntax error: ").append(error).append(']');
        }
    }

    /**
     * lines holds the styled output, split at <br>; plainText is the expression output before tag
     * parsing.
     */
    public record Evaluated(List<Component> lines, String plainText, List<Diagnostic> diagnostics) {}
    public record ExpressionSpan(int start, int end, String source,
                                  ExpressionEngine.CompiledExpression compiled, String error) {
        /**
         * The end is inclusive, so a position on the closing brace counts as inside the span.
         */
        public boolean contains(int sourcePosition) {
            return sourcePosition >= start && sourcePosition <= end;
        }
    }
    public record Diagnostic(int start, int end, String message) {}
}
