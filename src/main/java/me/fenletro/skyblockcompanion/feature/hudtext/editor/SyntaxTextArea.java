/*
 * A multiline template editor widget that keeps one text buffer, wraps it into visual lines,
 * colours it by template syntax and offers completions inside `${` expressions. Every edit goes
 * through replaceSelection, which calls changed: that rebuilds the colours and line ranges,
 * scrolls to the caret, refreshes suggestions and then notifies the responder. The parallel lists
 * highlightedLines and cachedLineRanges are the shared state that rendering, caret geometry and
 * mouse hit-testing all read, so they must be rebuilt before anything asks where the caret is. Key
 * and mouse handlers only move cursor and selectionAnchor, then call afterCursorMove to keep the
 * caret on screen and the popup current.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.editor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import me.fenletro.skyblockcompanion.feature.hudtext.expression.HudTemplate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

/** Multiline code editor with wrapping, caret/selection editing and syntax highlighting. */
public final class SyntaxTextArea extends AbstractWidget {
    /**
     * Pixel height of one visual line; caret, selection and scrolling all step by this amount.
     */
    private static final int LINE_HEIGHT = 10;

    /**
     * Inset in pixels between the border and the text on every side.
     */
    private static final int PADDING = 4;
    /**
     * Upper bound on the buffer in chars, enforced both by setValue and by replaceSelection.
     */
    private static final int MAX_LENGTH = 8192;
    private final Font font;
    private String value = "";
    /**
     * Char index into value; the selection is the span between cursor and selectionAnchor in
     * either order, and an empty selection means both are equal.
     */
    private int cursor;
    private int selectionAnchor;
    /**
     * Index into cachedLineRanges of the top line drawn, kept between 0 and maxFirstVisibleLine.
     */
    private int firstVisibleLine;
    /**
     * Receives the full text after each edit made through replaceSelection; setValue does not call
     * it.
     */
    private Consumer<String> responder = ignored -> {};

    /**
     * Entry i is the coloured text of cachedLineRanges entry i, and both lists are replaced
     * together in rebuildHighlighting.
     */
    private List<Component> highlightedLines = List.of(Component.empty());
    private List<LineRange> cachedLineRanges = List.of(new LineRange(0, 0));
    /**
     * Compiled from the current text so hoveredExpression can map a position to an expression span
     * and its error.
     */
    private HudTemplate compiledTemplate = HudTemplate.compile("");
    private List<VariableCatalog.Entry> suggestions = List.of();
    /**
     * Index of the highlighted popup row, clamped into the suggestion list whenever that list is
     * refreshed.
     */
    private int selectedSuggestion;

    public SyntaxTextArea(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Truncates to MAX_LENGTH, so for example a 9000-char string keeps its first 8192 chars.
        this.value = value == null ? "" : value.substring(0, Math.min(value.length(), MAX_LENGTH));
        // The caret keeps its old index when that index still fits, and any selection is dropped.
        cursor = Math.min(cursor, this.value.length());
        selectionAnchor = cursor;
        // Highlighting is rebuilt first because ensureCursorVisible reads the fresh line ranges.
        rebuildHighlighting();
        ensureCursorVisible();
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * Replaces the current selection, or inserts at the caret, then takes focus so that typing
     * continues here.
     */
    public void insertText(String text) {
        replaceSelection(text);
        setFocused(true);
    }

    public VariableCatalog.Entry selectedSuggestion() {
        // Returns null when no popup is shown or when the stored index is out of range.
        if (suggestions.isEmpty() || selectedSuggestion < 0 || selectedSuggestion >= suggestions.size()) {
            return null;
        }
        return suggestions.get(selectedSuggestion);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder == null ? ignored -> {} : responder;
    }

    /**
     * Returns the first compiled expression span containing the text position under the mouse, or
     * null when the mouse is outside the widget or over plain text.
     */
    public HoveredExpression hoveredExpression(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return null;
        }
        int position = sourcePositionAt(mouseX, mouseY);
        return compiledTemplate.expressions().stream()
            .filter(span -> span.contains(position))
            .findFirst()
            .map(span -> new HoveredExpression(span.source(), span.error()))
            .orElse(null);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Border is white while focused and grey otherwise; the four fills after the background
        // draw a one-pixel frame.
        int border = isFocused() ? 0xFFFFFFFF : 0xFF666666;
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xE8101014);
        graphics.fill(getX(), getY(), getRight(), getY() + 1, border);
        graphics.fill(getX(), getBottom() - 1, getRight(), getBottom(), border);
        graphics.fill(getX(), getY(), getX() + 1, getBottom(), border);
        graphics.fill(getRight() - 1, getY(), getRight(), getBottom(), border);

        int visibleLines = visibleLineCount();
        List<LineRange> lineRanges = cachedLineRanges;
        // Clips text, selection and caret to the area inside the border; finally ensures the
        // scissor is popped even if drawing throws.
        graphics.enableScissor(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1);
        try {
            // Draws at most visibleLineCount lines starting at firstVisibleLine, stopping early
            // when the text has fewer lines.
            for (int relative = 0; relative < visibleLines; relative++) {
                int lineIndex = firstVisibleLine + relative;
                if (lineIndex >= highlightedLines.size()) {
                    break;
                }

                int y = getY() + PADDING + relative * LINE_HEIGHT;
                LineRange line = lineRanges.get(lineIndex);
                // Selection is painted before the text so the glyphs stay on top of it.
                drawSelection(graphics, line, y);
                graphics.text(font, highlightedLines.get(lineIndex), getX() + PADDING, y, 0xFFFFFFFF, false);
            }

            // Blinks the caret: it shows during even 500 ms intervals and hides during odd ones.
            if (isFocused() && (System.currentTimeMillis() / 500L) % 2L == 0L) {
                CursorPoint point = cursorPoint(cursor);
                if (point.line() >= firstVisibleLine && point.line() < firstVisibleLine + visibleLines) {
                    // Caret x is the rendered width of the text from the line start to the caret.
                    int x = getX() + PADDING + font.width(point.beforeCursor());
                    int y = getY() + PADDING + (point.line() - firstVisibleLine) * LINE_HEIGHT;
                    graphics.fill(x, y - 1, x + 1, y + 9, 0xFFFFFFFF);
                }
            }
        } finally {
            graphics.disableScissor();
        }

        // Drawn after the text scissor is released, because the popup uses its own clip covering
        // the whole widget.
        renderSuggestions(graphics);
    }

    /**
     * Intersects the selection with one visual line and shades only that part; newline chars
     * belong to no line range, so they are never shaded.
     */
    private void drawSelection(GuiGraphicsExtractor graphics, LineRange line, int y) {
        int start = Math.min(cursor, selectionAnchor);
        int end = Math.max(cursor, selectionAnchor);
        int lineStart = Math.max(start, line.start());
        int lineEnd = Math.min(end, line.end());
        if (lineStart >= lineEnd) {
            return;
        }

        // Pixel offsets come from measuring the unselected text before the selection and then the
        // selected text itself.
        String before = value.substring(line.start(), lineStart);
        String selected = value.substring(lineStart, lineEnd);
        int x1 = getX() + PADDING + font.width(before);
        int x2 = x1 + font.width(selected);
        graphics.fill(x1, y - 1, x2, y + 9, 0x804A78C2);
    }

    /**
     * Draws up to as many 12-pixel rows as fit in the widget, placed under the caret line, or
     * above it when there is no room below.
     */
    private void renderSuggestions(GuiGraphicsExtractor graphics) {
        if (!isFocused() || suggestions.isEmpty() || getWidth() <= PADDING || getHeight() <= PADDING) {
            return;
        }

        CursorPoint point = cursorPoint(cursor);
        // Popup is at most 176 pixels wide and never narrower than 1.
        int popupWidth = Math.max(1, Math.min(176, getWidth() - PADDING));
        int maximumRows = Math.max(1, (getHeight() - PADDING) / 12);
        int rows = Math.min(suggestions.size(), maximumRows);
        int popupHeight = rows * 12 + 2;
        int desiredX = getX() + PADDING + font.width(point.beforeCursor());
        // Upper bounds are raised to at least the lower bound because Math.clamp throws when min
        // exceeds max, which would happen with a popup wider than the widget.
        int x = Math.clamp(desiredX, getX() + 2, Math.max(getX() + 2, getRight() - popupWidth - 2));
        // Default position is the line just below the caret, measured relative to the scrolled
        // view.
        int desiredY = getY() + PADDING + ((point.line() - firstVisibleLine + 1) * LINE_HEIGHT);
        int y = desiredY;
        // If the popup would pass the bottom edge, it is moved so that it ends at the top of the
        // caret line.
        if (y + popupHeight > getBottom() - 2) {
            y = getY() + PADDING + ((point.line() - firstVisibleLine) * LINE_HEIGHT) - popupHeight;
        }
        y = Math.clamp(y, getY() + 2, Math.max(getY() + 2, getBottom() - popupHeight - 2));

        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        try {
            graphics.fill(x, y, x + popupWidth, y + popupHeight, 0xF018181E);
            for (int index = 0; index < rows; index++) {
                int rowY = y + 1 + index * 12;
                if (index == selectedSuggestion) {
                    graphics.fill(x + 1, rowY, x + popupWidth - 1, rowY + 12, 0xFF315A87);
                }
                VariableCatalog.Entry entry = suggestions.get(index);
                String label = entry.insertText();
                // Each pass drops two chars and adds a one-char ellipsis, shrinking the label
                // until it fits in the popup minus 8 pixels or is down to 3 chars.
                while (font.width(label) > popupWidth - 8 && label.length() > 3) {
                    label = label.substring(0, label.length() - 2) + "…";
                }
                graphics.text(font, label, x + 4, rowY + 2, 0xFFFFFFFF, false);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Handles keys in priority order: completion trigger, then popup navigation while suggestions
     * exist, then clipboard shortcuts, then editing and movement keys.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !active) {
            return false;
        }

        // Ctrl+Space inserts "${" when the caret is outside an expression, and the edit itself
        // opens completions for the empty prefix; inside an expression it only refreshes the list.
        if (event.key() == GLFW.GLFW_KEY_SPACE && event.hasControlDownWithQuirk()) {
            if (expressionPrefixAtCursor() == null) {
                replaceSelection("${");
            } else {
                updateSuggestions();
            }
            return true;
        }

        // While the popup is open, Tab, Enter, Up and Down are taken by the popup and never reach
        // the editing switch below.
        if (!suggestions.isEmpty()) {
            if (event.key() == GLFW.GLFW_KEY_TAB || event.key() == GLFW.GLFW_KEY_ENTER) {
                acceptSuggestion();
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_UP) {
                // floorMod wraps upward: with 4 entries and index 0 the new index is 3.
                selectedSuggestion = Math.floorMod(selectedSuggestion - 1, suggestions.size());
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_DOWN) {
                selectedSuggestion = (selectedSuggestion + 1) % suggestions.size();
                return true;
            }
        }

        // Select-all only moves the two indices and does not scroll or refresh suggestions.
        if (event.isSelectAll()) {
            selectionAnchor = 0;
            cursor = value.length();
            return true;
        }
        if (event.isCopy()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(selectedText());
            return true;
        }
        if (event.isCut()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(selectedText());
            replaceSelection("");
            return true;
        }
        if (event.isPaste()) {
            replaceSelection(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }

        // Each branch returns true once the key is consumed; unknown keys return false so other
        // handlers can see them.
        return switch (event.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                replaceSelection("\n");
                yield true;
            }
            case GLFW.GLFW_KEY_TAB -> {
                replaceSelection("    ");
                yield true;
            }
            // Ctrl with Backspace or Delete erases to the next word boundary instead of one char.
            case GLFW.GLFW_KEY_BACKSPACE -> erase(true, event.hasControlDownWithQuirk());
            case GLFW.GLFW_KEY_DELETE -> erase(false, event.hasControlDownWithQuirk());
            case GLFW.GLFW_KEY_LEFT -> moveHorizontal(-1, event.hasShiftDown(), event.hasControlDownWithQuirk());
            case GLFW.GLFW_KEY_RIGHT -> moveHorizontal(1, event.hasShiftDown(), event.hasControlDownWithQuirk());
            case GLFW.GLFW_KEY_UP -> moveVertical(-1, event.hasShiftDown());
            case GLFW.GLFW_KEY_DOWN -> moveVertical(1, event.hasShiftDown());
            case GLFW.GLFW_KEY_PAGE_UP -> scrollAndMove(-visibleLineCount(), event.hasShiftDown());
            case GLFW.GLFW_KEY_PAGE_DOWN -> scrollAndMove(visibleLineCount(), event.hasShiftDown());
            case GLFW.GLFW_KEY_HOME -> moveLineBoundary(false, event.hasShiftDown());
            case GLFW.GLFW_KEY_END -> moveLineBoundary(true, event.hasShiftDown());
            default -> false;
        };
    }

    /**
     * Only allowed chat characters are inserted, each as a full code point string.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !active || !event.isAllowedChatCharacter()) {
            return false;
        }
        replaceSelection(event.codepointAsString());
        return true;
    }

    /**
     * Left click collapses the selection at the clicked position; the anchor set here is what a
     * later drag extends from.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        if (event.button() != 0) {
            return;
        }
        int position = sourcePositionAt(event.x(), event.y());
        cursor = position;
        selectionAnchor = position;
        updateSuggestions();
    }

    /**
     * Dragging moves only the caret, so the selection runs from the click point to the mouse.
     */
    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() == 0) {
            cursor = sourcePositionAt(event.x(), event.y());
            ensureCursorVisible();
            updateSuggestions();
        }
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Tells the client that text input focus changed for this widget.
        Minecraft.getInstance().onTextInputFocusChange(this, focused);
        // Clearing suggestions on blur also stops Tab and Enter from being taken by the popup.
        if (!focused) {
            suggestions = List.of();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /**
     * With a selection and no Shift, the caret collapses to the selection edge in the move
     * direction instead of stepping.
     */
    private boolean moveHorizontal(int direction, boolean selecting, boolean byWord) {
        // Example: selection 3..8 and Left gives caret 3; Right gives caret 8.
        if (!selecting && cursor != selectionAnchor) {
            cursor = direction < 0 ? Math.min(cursor, selectionAnchor) : Math.max(cursor, selectionAnchor);
        } else if (byWord) {
            cursor = wordBoundary(cursor, direction);
        } else {
            cursor = Math.clamp(cursor + direction, 0, value.length());
        }
        if (!selecting) {
            selectionAnchor = cursor;
        }
        afterCursorMove();
        return true;
    }

    /**
     * Moves by visual lines while keeping the caret's pixel x, so the caret lands on the nearest
     * column of the target line; the target is clamped to the first and last line.
     */
    private boolean moveVertical(int delta, boolean selecting) {
        CursorPoint current = cursorPoint(cursor);
        List<LineRange> lines = cachedLineRanges;
        int targetLine = Math.clamp(current.line() + delta, 0, lines.size() - 1);
        LineRange target = lines.get(targetLine);
        // positionAtPixel picks the char boundary nearest to the caret's old x on the target line.
        cursor = positionAtPixel(target, font.width(current.beforeCursor()));
        if (!selecting) {
            selectionAnchor = cursor;
        }
        afterCursorMove();
        return true;
    }

    /**
     * Home and End act on the wrapped visual line, not on the whole newline-separated line.
     */
    private boolean moveLineBoundary(boolean end, boolean selecting) {
        CursorPoint point = cursorPoint(cursor);
        LineRange line = cachedLineRanges.get(point.line());
        cursor = end ? line.end() : line.start();
        if (!selecting) {
            selectionAnchor = cursor;
        }
        afterCursorMove();
        return true;
    }

    /**
     * Scrolls the view by a page first, then moves the caret by the same number of lines so it
     * keeps its place on screen.
     */
    private boolean scrollAndMove(int lines, boolean selecting) {
        firstVisibleLine = Math.clamp(firstVisibleLine + lines, 0, maxFirstVisibleLine());
        return moveVertical(lines, selecting);
    }

    /**
     * With a selection, both keys just delete it; otherwise the anchor is placed one char or one
     * word away and the span between is deleted.
     */
    private boolean erase(boolean backwards, boolean byWord) {
        if (cursor != selectionAnchor) {
            replaceSelection("");
            return true;
        }

        int other = byWord
            ? wordBoundary(cursor, backwards ? -1 : 1)
            : cursor + (backwards ? -1 : 1);
        // Clamping makes Backspace at index 0 or Delete at the end an empty replacement that still
        // runs changed.
        other = Math.clamp(other, 0, value.length());
        selectionAnchor = other;
        replaceSelection("");
        return true;
    }

    /**
     * Going back skips whitespace, then word chars; going forward skips word chars, then
     * whitespace. Example in "foo.bar  baz": forward from 0 stops at 9 and backward from 12 stops
     * at 9.
     */
    private int wordBoundary(int position, int direction) {
        int current = position;
        if (direction < 0) {
            while (current > 0 && Character.isWhitespace(value.charAt(current - 1))) {
                current--;
            }
            while (current > 0 && isWord(value.charAt(current - 1))) {
                current--;
            }
        } else {
            while (current < value.length() && isWord(value.charAt(current))) {
                current++;
            }
            while (current < value.length() && Character.isWhitespace(value.charAt(current))) {
                current++;
            }
        }
        return current;
    }

    /**
     * '.' counts as part of a word so dotted names move and erase as one unit.
     */
    private static boolean isWord(char character) {
        return Character.isJavaIdentifierPart(character) || character == '.';
    }

    /**
     * The single edit path: every insert, delete, paste and completion ends up here.
     */
    private void replaceSelection(String replacement) {
        // CRLF and lone CR become LF so that line splitting only has to look for '\n'.
        String clean = replacement == null ? "" : replacement.replace("\r\n", "\n").replace('\r', '\n');
        int start = Math.min(cursor, selectionAnchor);
        int end = Math.max(cursor, selectionAnchor);
        // Room left once the selected span is removed. Example: length 8190 with 5 chars selected
        // leaves 8192 - 8185 = 7 chars.
        int allowed = MAX_LENGTH - (value.length() - (end - start));
        if (clean.length() > allowed) {
            clean = clean.substring(0, Math.max(0, allowed));
        }
        // After the splice the caret sits just after the inserted text, with no selection.
        value = value.substring(0, start) + clean + value.substring(end);
        cursor = start + clean.length();
        selectionAnchor = cursor;
        changed();
    }

    /**
     * Order matters: line ranges must be rebuilt before scrolling and suggestions read them, and
     * the responder is called last so it sees the final state.
     */
    private void changed() {
        rebuildHighlighting();
        ensureCursorVisible();
        updateSuggestions();
        responder.accept(value);
    }

    private void afterCursorMove() {
        ensureCursorVisible();
        updateSuggestions();
    }

    /**
     * Selects the typed prefix back to just after "${" so the chosen entry replaces it.
     */
    private void acceptSuggestion() {
        if (suggestions.isEmpty()) {
            return;
        }
        String prefix = expressionPrefixAtCursor();
        if (prefix == null) {
            return;
        }
        selectionAnchor = cursor - prefix.length();
        replaceSelection(suggestions.get(selectedSuggestion).insertText());
        // Cleared after the edit because changed would otherwise recompute suggestions for the new
        // text.
        suggestions = List.of();
    }

    /**
     * The popup is shown only inside an unclosed expression on a single line whose prefix is at
     * most 200 chars; leading spaces are stripped before lookup and 6 is passed as the count.
     */
    private void updateSuggestions() {
        String prefix = expressionPrefixAtCursor();
        if (prefix == null || prefix.contains("\n") || prefix.length() > 200) {
            suggestions = List.of();
            return;
        }
        suggestions = VariableCatalog.complete(prefix.stripLeading(), 6);
        // Keeps the highlighted row valid for the new list, and falls back to 0 when the list is
        // empty.
        selectedSuggestion = Math.clamp(selectedSuggestion, 0, Math.max(0, suggestions.size() - 1));
    }

    /**
     * Returns the text between the nearest "${" before the caret and the caret, or null when none
     * exists or a "}" after it closes the expression first.
     */
    private String expressionPrefixAtCursor() {
        int safeCursor = Math.max(0, Math.min(cursor, value.length()));
        // Search starts one char before the caret. Example: in "a ${foo" with caret 7, start is 2
        // and the result is "foo"; in "${x} y" with caret 6 the "}" at 3 follows the "${" at 0, so
        // the result is null.
        int searchFrom = Math.max(0, safeCursor - 1);
        int start = value.lastIndexOf("${", searchFrom);
        if (start < 0) return null;
        int expressionStart = start + 2;
        if (safeCursor < expressionStart) return null;
        int close = value.lastIndexOf("}", searchFrom);
        if (close > start) return null;
        return value.substring(expressionStart, safeCursor);
    }

    private String selectedText() {
        int start = Math.min(cursor, selectionAnchor);
        int end = Math.max(cursor, selectionAnchor);
        return value.substring(start, end);
    }

    /**
     * Maps a mouse point to a text index by picking the visual line from y, clamped to existing
     * lines, and then the column from x.
     */
    private int sourcePositionAt(double mouseX, double mouseY) {
        List<LineRange> lines = cachedLineRanges;
        int line = Math.clamp(
            firstVisibleLine + (int) ((mouseY - getY() - PADDING) / LINE_HEIGHT),
            0,
            lines.size() - 1
        );
        LineRange range = lines.get(line);
        // Clicks left of the text inset count as x = 0, that is, the start of the line.
        int localX = Math.max(0, (int) mouseX - getX() - PADDING);
        return positionAtPixel(range, localX);
    }

    /**
     * Walks the line one code point at a time and stops before the first char whose horizontal
     * midpoint is right of localX; past the end it returns the line end.
     */
    private int positionAtPixel(LineRange range, int localX) {
        String text = value.substring(range.start(), range.end());
        int column = 0;
        int renderedWidth = 0;
        while (column < text.length()) {
            int codePoint = text.codePointAt(column);
            int characterLength = Character.charCount(codePoint);
            int nextWidth = renderedWidth + font.width(text.substring(column, column + characterLength));
            // Example with 6-pixel chars: the first char spans 0..6 with midpoint 3, so x = 2
            // gives column 0 and x = 4 gives column 1.
            if (localX < (renderedWidth + nextWidth) / 2) {
                break;
            }
            renderedWidth = nextWidth;
            column += characterLength;
        }
        return range.start() + column;
    }

    /**
     * Finds the visual line of a text index, its column and the text before it, which callers
     * measure to get the caret x.
     */
    private CursorPoint cursorPoint(int sourcePosition) {
        List<LineRange> lines = cachedLineRanges;
        for (int line = 0; line < lines.size(); line++) {
            LineRange range = lines.get(line);
            // A wrap point equals both one line's end and the next line's start, and it resolves
            // to the earlier line; indexes past every line resolve to the last one.
            if (sourcePosition <= range.end() || line == lines.size() - 1) {
                int column = Math.clamp(sourcePosition - range.start(), 0, range.end() - range.start());
                return new CursorPoint(line, column, value.substring(range.start(), range.start() + column));
            }
        }
        return new CursorPoint(0, 0, "");
    }

    /**
     * Scrolls the least amount needed to bring the caret's line into view, then clamps the scroll
     * range.
     */
    private void ensureCursorVisible() {
        int line = cursorPoint(cursor).line();
        if (line < firstVisibleLine) {
            firstVisibleLine = line;
        } else if (line >= firstVisibleLine + visibleLineCount()) {
            firstVisibleLine = line - visibleLineCount() + 1;
        }
        firstVisibleLine = Math.clamp(firstVisibleLine, 0, maxFirstVisibleLine());
    }

    /**
     * Example: height 60 gives (60 - 8) / 10 = 5 lines; never fewer than 1.
     */
    private int visibleLineCount() {
        return Math.max(1, (getHeight() - PADDING * 2) / LINE_HEIGHT);
    }

    /**
     * Largest scroll that still fills the view, or 0 when all lines fit.
     */
    private int maxFirstVisibleLine() {
        return Math.max(0, cachedLineRanges.size() - visibleLineCount());
    }

    /**
     * Colours are computed over the whole text first so that strings and expressions spanning
     * wraps or newlines keep their state, then cut into visual lines.
     */
    private void rebuildHighlighting() {
        int[] colors = syntaxColors(value);
        ArrayList<Component> lines = new ArrayList<>();
        List<LineRange> ranges = buildVisualLineRanges();
        for (LineRange range : ranges) {
            lines.add(highlightRange(value, range.start(), range.end(), colors));
        }
        highlightedLines = List.copyOf(lines);
        cachedLineRanges = List.copyOf(ranges);
        compiledTemplate = HudTemplate.compile(value);
        // The line count can shrink after an edit, so the scroll position is clamped again.
        firstVisibleLine = Math.clamp(firstVisibleLine, 0, maxFirstVisibleLine());
    }

    /**
     * Splits at '\n' (the newline itself is in no range), then wraps each part to the inner width,
     * preferring to break after whitespace or wrap punctuation.
     */
    private List<LineRange> buildVisualLineRanges() {
        ArrayList<LineRange> ranges = new ArrayList<>();
        // Inner width, at least 1. Example with 6-pixel chars and limit 32: "ab cdef" overflows at
        // 'e', so it breaks after the space into "ab " and "cdef".
        int maximumWidth = Math.max(1, getWidth() - PADDING * 2);
        int length = value.length();
        int start = 0;

        while (start < length) {
            int hardEnd = value.indexOf('\n', start);
            if (hardEnd < 0) {
                hardEnd = length;
            }

            // An empty hard line still gets its own zero-length range so that the caret can sit on
            // it.
            if (start == hardEnd) {
                ranges.add(new LineRange(start, hardEnd));
                start = hardEnd + 1;
                continue;
            }

            int cursor = start;
            int width = 0;
            int lastBreak = -1;
            while (cursor < hardEnd) {
                int codePoint = value.codePointAt(cursor);
                int characterLength = Character.charCount(codePoint);
                int characterWidth = font.width(value.substring(cursor, cursor + characterLength));
                // At least one char is always placed on a line, even when it alone is wider than
                // the limit.
                if (width + characterWidth > maximumWidth && cursor > start) {
                    break;
                }
                width += characterWidth;
                cursor += characterLength;
                // A break point is recorded just after the char, so a space stays at the end of
                // the earlier line.
                if (Character.isWhitespace(codePoint) || isWrapPunctuation(codePoint)) {
                    lastBreak = cursor;
                }
            }

            if (cursor < hardEnd) {
                int end = lastBreak > start ? lastBreak : cursor;
                // Guarantees the loop advances by at least one code point.
                if (end <= start) {
                    end = start + Character.charCount(value.codePointAt(start));
                }
                ranges.add(new LineRange(start, end));
                start = end;
            } else {
                ranges.add(new LineRange(start, hardEnd));
                // Steps past the '\n'; a wrapped part continues from end with nothing skipped.
                start = hardEnd < length ? hardEnd + 1 : length;
            }
        }

        // Empty text, or text ending in '\n', gets a final empty line at the end index so that the
        // caret after the last newline has a line.
        if (ranges.isEmpty() || (length > 0 && value.charAt(length - 1) == '\n')) {
            ranges.add(new LineRange(length, length));
        }
        return List.copyOf(ranges);
    }

    /**
     * Chars after which a soft wrap may break.
     */
    private static boolean isWrapPunctuation(int codePoint) {
        return switch (codePoint) {
            case ',', '.', ';', ':', '!', '?', ')', ']', '}', '=', '+', '-', '/', '*' -> true;
            default -> false;
        };
    }

    /**
     * Merges runs of equal colour into one styled literal each, instead of one component per char.
     */
    private static Component highlightRange(String source, int start, int end, int[] colors) {
        MutableComponent result = Component.empty();
        int runStart = start;
        while (runStart < end) {
            int color = colors[runStart];
            int runEnd = runStart + 1;
            while (runEnd < end && colors[runEnd] == color) {
                runEnd++;
            }
            append(result, source.substring(runStart, runEnd), color);
            runStart = runEnd;
        }
        return result;
    }

    /**
     * Colours each char by running a stack of modes: TEXT at the bottom, EXPRESSION after "${",
     * STRING after a quote inside an expression. Example "a${x+'b${y}'}": x is variable, +
     * operator, the quote enters STRING, the inner "${" enters EXPRESSION, "}" returns to STRING,
     * the quote returns to EXPRESSION and the last "}" returns to TEXT.
     */
    private static int[] syntaxColors(String source) {
        final int text = 0xFFE0E0E0;
        final int string = 0xFFFFCB6B;
        final int number = 0xFFC3E88D;
        final int variable = 0xFF82AAFF;
        final int operator = 0xFFB0BEC5;
        final int brace = 0xFFFFC857;
        final int xml = 0xFFC792EA;

        int[] colors = new int[source.length()];
        Arrays.fill(colors, text);
        // The TEXT state at the bottom is never popped, so peek always has a state.
        Deque<SyntaxState> states = new ArrayDeque<>();
        states.push(new SyntaxState(SyntaxMode.TEXT, '\0'));
        int index = 0;
        while (index < source.length()) {
            SyntaxState state = states.peek();
            char character = source.charAt(index);
            if (state.mode() == SyntaxMode.TEXT) {
                // A backslash escapes the next char, so an escaped "$" cannot open an expression.
                if (character == '\\' && index + 1 < source.length()) {
                    colors[index] = text;
                    colors[index + 1] = text;
                    index += 2;
                } else if (index + 1 < source.length() && character == '$' && source.charAt(index + 1) == '{') {
                    colors[index] = brace;
                    colors[index + 1] = brace;
                    states.push(new SyntaxState(SyntaxMode.EXPRESSION, '\0'));
                    index += 2;
                } else if (character == '<') {
                    int close = source.indexOf('>', index + 1);
                    if (close >= 0) {
                        colorRange(colors, index, close + 1, xml);
                        index = close + 1;
                    } else {
                        index++;
                    }
                } else {
                    index++;
                }
                continue;
            }
            // Strings may hold nested "${" expressions, which push a new EXPRESSION on top of the
            // string.
            if (state.mode() == SyntaxMode.STRING) {
                if (character == '\\' && index + 1 < source.length()) {
                    colors[index] = string;
                    colors[index + 1] = string;
                    index += 2;
                } else if (index + 1 < source.length() && character == '$' && source.charAt(index + 1) == '{') {
                    colors[index] = brace;
                    colors[index + 1] = brace;
                    states.push(new SyntaxState(SyntaxMode.EXPRESSION, '\0'));
                    index += 2;
                } else {
                    colors[index] = string;
                    index++;
                    // Only the quote char that opened the string ends it.
                    if (character == state.quote()) {
                        states.pop();
                    }
                }
                continue;
            }
            // From here the state is EXPRESSION; whitespace falls to the final branch and gets the
            // operator colour.
            if (character == '\'' || character == '"') {
                colors[index] = string;
                states.push(new SyntaxState(SyntaxMode.STRING, character));
                index++;
            } else if (character == '}') {
                colors[index] = brace;
                // A stray '}' in the outermost state is coloured but leaves the bottom TEXT state
                // in place.
                if (states.size() > 1) states.pop();
                index++;
            } else if (Character.isDigit(character)) {
                int end = index + 1;
                while (end < source.length() && (Character.isDigit(source.charAt(end)) || source.charAt(end) == '.')) {
                    end++;
                }
                colorRange(colors, index, end, number);
                index = end;
            } else if (Character.isJavaIdentifierStart(character)) {
                int end = index + 1;
                while (end < source.length() && Character.isJavaIdentifierPart(source.charAt(end))) {
                    end++;
                }
                colorRange(colors, index, end, variable);
                index = end;
            } else {
                colors[index] = operator;
                index++;
            }
        }
        return colors;
    }

    /**
     * The end index is clamped to the array length before filling.
     */
    private static void colorRange(int[] colors, int start, int end, int color) {
        Arrays.fill(colors, start, Math.min(end, colors.length), color);
    }

    private static void append(MutableComponent component, String text, int color) {
        if (!text.isEmpty()) {
            // The alpha byte is masked off and only the RGB part is passed as the style colour.
            component.append(Component.literal(text)
                .withStyle(Style.EMPTY.withColor(color & 0xFFFFFF)));
        }
    }

    /**
     * Returns the smaller of two indexes where a negative value means absent, and the fallback
     * when both are negative.
     */
    private static int minPositive(int first, int second, int fallback) {
        if (first < 0) return second < 0 ? fallback : second;
        return second < 0 ? first : Math.min(first, second);
    }

    /**
     * Half-open span [start, end) of value shown as one visual line.
     */
    private record LineRange(int start, int end) {
    }

    private enum SyntaxMode {
        TEXT,
        EXPRESSION,
        STRING
    }

    /**
     * quote holds the char that opened a STRING, and '\0' for the other modes.
     */
    private record SyntaxState(SyntaxMode mode, char quote) {}

    /**
     * beforeCursor is the line text from its start up to the column, measured for caret and popup
     * x.
     */
    private record CursorPoint(int line, int column, String beforeCursor) {
    }

    /**
     * Source text of the hovered expression and its error text from the compiled template.
     */
    public record HoveredExpression(String expression, String syntaxError) {
    }
}
