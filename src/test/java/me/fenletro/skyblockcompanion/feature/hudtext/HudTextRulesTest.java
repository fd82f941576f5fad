/*
 * Checks the HUD text template runtime and the config types behind it. Every template test runs
 * against one fixed snapshot with player, placeholders and list roots. The text helper joins the
 * rendered lines with a pipe, so a multi-line result compares as a single string. The later tests
 * cover three things: parsing, adding to and toggling placeholder values; config sanitizing that
 * drops invalid placeholder entries; and widget sanitizing that clamps fields and gives duplicate
 * ids new values.
 */
package me.fenletro.skyblockcompanion.feature.hudtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import me.fenletro.skyblockcompanion.config.HudPlaceholderValue;
import me.fenletro.skyblockcompanion.config.HudTextAnchor;
import me.fenletro.skyblockcompanion.config.HudTextConfig;
import me.fenletro.skyblockcompanion.config.HudTextWidgetConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.expression.TemplateRuntime;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The template language and the placeholder and widget config rules the HUD text jobs rest on. */
class HudTextRulesTest {
    private static final TemplateRuntime RUNTIME = new TemplateRuntime(16, 16);
    /**
     * The values are chosen for the assertions below. health is the float 17.25, which checks
     * rounding to one place. coins is the double 5.0, which checks that whole numbers print
     * without a decimal. list has three strings for join, size and indexing.
     */
    private static final HudDataSnapshot SNAPSHOT = new HudDataSnapshot(1L, Map.of(
        "player", HudDataSnapshot.mapValue(Map.of("name", "Steve", "health", 17.25F)),
        "placeholders", HudDataSnapshot.mapValue(Map.of("coins", 5.0D, "flag", true)),
        "list", HudDataSnapshot.collectionValue(List.of("a", "b", "c"))
    ));

    /**
     * Evaluates with visibility "true" and 0xFFFFFFFF as the default colour. Each line component
     * is then flattened to its plain string, so styles are dropped and only text and line breaks
     * are compared.
     */
    private static String text(String template) {
        return String.join("|", RUNTIME.evaluate(SNAPSHOT, template, "true", 0xFFFFFFFF).lines().stream()
            .map(Component::getString).toList());
    }

    @Test
    void expressionsAndFunctions() {
        // round(17.25, 1) prints 17.3, so the half case rounds up rather than to even. Health
        // 17.25 is not below 10, so the ternary picks "ok".
        assertEquals("HP 17.3 ok", text("HP ${round(player.health,1)} ${player.health < 10 ? \"low\" : \"ok\"}"));
        // 5.0 + 2 prints 7 with no decimal. ${x = 3} prints nothing, yet x keeps the value 3 for
        // the next expression in the same template, so x * 2 prints 6.
        assertEquals("7 false 6", text("${placeholders.coins + 2} ${placeholders.flag && false} ${x = 3}${x * 2}"));
        // commas groups by thousands. compact turns 1500000 into 1.5M. percent scales 0.256 to
        // 25.6 and rounds to 26%. duration splits 3725 seconds into 1 h, 2 min and 5 s. roman(14)
        // is XIV.
        assertEquals("1,234,567 1.5M 26% 1:02:05 XIV", text("${commas(1234567)} ${compact(1500000)} ${percent(0.256)} ${duration(3725)} ${roman(14)}"));
        // list[1] is zero-based and gives b. default replaces null with its fallback. + with a
        // string operand concatenates, so "a" + 1 gives a1.
        assertEquals("a-b-c 3 b z a1", text("${list.join(\"-\")} ${list.size} ${list[1]} ${default(null, \"z\")} ${\"a\" + 1}"));
        // A backslash before ${ escapes it: the backslash is dropped and the expression is kept as
        // literal text.
        assertEquals("${raw}", text("\\${raw}"));
    }

    @Test
    void tagsStyleTextAndBreakLines() {
        // <br> splits the output into two line components. The unknown <foo> tag stays as literal
        // text. The bold and hex colour tags are never closed, yet they still style the rest of
        // the line.
        List<Component> lines = RUNTIME.evaluate(SNAPSHOT, "<gold>Hello</gold>, ${player.name}!<br>b <foo> <bold><#FF0000>x", "true", 0xFFFFFFFF).lines();
        assertEquals(2, lines.size());
        assertEquals("Hello, Steve!", lines.get(0).getString());
        // The first sibling is the gold run at 0xFFAA00. After </gold> the text returns to the
        // default colour, which is the 0xFFFFFFFF argument compared without its alpha byte.
        assertEquals(0xFFAA00, lines.get(0).getSiblings().get(0).getStyle().getColor());
        assertEquals(0xFFFFFF, lines.get(0).getSiblings().get(1).getStyle().getColor());
        assertEquals("b <foo> x", lines.get(1).getString());
        // The final run x carries both the bold tag and the #FF0000 colour, so nested open tags
        // combine their styles.
        Component last = lines.get(1).getSiblings().getLast();
        assertTrue(last.getStyle().bold());
        assertEquals(0xFF0000, last.getStyle().getColor());
    }

    @Test
    void errorsShowInlineAndAsDiagnostics() {
        // An evaluation error replaces only its own expression with a bracketed message, and the
        // rest of the template still renders.
        assertEquals("[error: Unknown variable 'nope']", text("${nope}"));
        assertEquals("[error: Division by zero] [error: Unknown function 'upper']", text("${1/0} ${upper(\"x\")}"));
        // Position 3 is the end of "1 +", which is where an operand was expected.
        assertEquals("[syntax error: Expected an expression at position 3]", text("${1 +}"));
        // An unclosed ${ is reported through diagnostics; this test does not check the rendered
        // text.
        TemplateRuntime.EvaluatedText open = RUNTIME.evaluate(SNAPSHOT, "${abc", "true", 0);
        assertEquals(List.of("Expression is missing a closing '}'"), open.diagnostics());
        // The third argument is the visibility expression: coins is 5, which is not above 10, so
        // the result is hidden.
        assertFalse(RUNTIME.evaluate(SNAPSHOT, "x", "placeholders.coins > 10", 0).visible());
        assertTrue(RUNTIME.evaluate(SNAPSHOT, "x", " ", 0).visible());
    }

    @Test
    void placeholderValuesParseAddToggleAndStoreAsPlainJson() {
        // Booleans parse case-insensitively. Numbers are trimmed and shown without trailing zeros.
        // Quotes force a text value even for digits. NaN is not taken as a number. Any other input
        // becomes plain text.
        assertTrue(HudPlaceholderValue.parseCommandValue("TRUE").isBoolean());
        assertEquals("2.5", HudPlaceholderValue.parseCommandValue(" 2.50 ").displayValue());
        assertEquals("5", HudPlaceholderValue.parseCommandValue("5").displayValue());
        HudPlaceholderValue text = HudPlaceholderValue.parseCommandValue("\"5\"");
        assertFalse(text.isNumber());
        assertEquals("5", text.displayValue());
        assertFalse(HudPlaceholderValue.parseCommandValue("NaN").isNumber());
        assertEquals("hello world", HudPlaceholderValue.parseCommandValue("hello world").displayValue());

        HudPlaceholderValue number = HudPlaceholderValue.number(1.0D);
        number.add(-3.5D);
        assertEquals("-2.5", number.displayValue());
        // Double.MAX_VALUE * 2 overflows to infinity, so add throws, and the next line shows the
        // value stays at -2.5 after the failed add.
        assertThrows(IllegalArgumentException.class, () -> number.add(Double.MAX_VALUE * 2));
        assertEquals("-2.5", number.displayValue());
        IllegalArgumentException notNumeric = assertThrows(IllegalArgumentException.class, () -> HudPlaceholderValue.bool(true).add(1));
        assertEquals("Only numeric placeholders can be incremented or decremented.", notNumeric.getMessage());
        HudPlaceholderValue flag = HudPlaceholderValue.bool(true);
        flag.toggle();
        assertEquals("false", flag.displayValue());
        assertThrows(IllegalArgumentException.class, () -> number.toggle());

        // The JSON mixes valid entries with a name containing a space, the reserved word class, a
        // null and an object value. Sanitize keeps only the number, boolean and string entries,
        // and the number 5 is stored and written back as 5.0.
        HudTextConfig config = new Gson().fromJson("{\"placeholders\": {\"coins\": 5, \"flag\": true, \"name\": \"x\", \"bad name\": 1, \"class\": 2, \"gone\": null, \"obj\": {}}}", HudTextConfig.class);
        config.sanitize();
        assertEquals(Map.of("coins", 5.0D, "flag", true, "name", "x"), config.placeholderValues());
        assertEquals("{\"coins\":5.0,\"flag\":true,\"name\":\"x\"}", new Gson().toJson(config.placeholders));
    }

    @Test
    void placeholderNamesAreJavaIdentifiers() {
        assertTrue(HudTextConfig.isValidPlaceholderName("coinGoal"));
        assertTrue(HudTextConfig.isValidPlaceholderName("_x1"));
        // A name is rejected if it starts with a digit, contains a dot or dash, is a keyword or
        // literal such as true or class, or is empty or null.
        for (String bad : new String[] {"1x", "a.b", "a-b", "true", "class", "", null}) {
            assertFalse(HudTextConfig.isValidPlaceholderName(bad), bad);
        }
    }

    @Test
    void widgetSanitizeUsesTheEditorRangesAndCopyGetsANewId() {
        // Out-of-range values are clamped: scale 9 becomes 4, refresh 0.01 becomes 0.05, blank
        // visibility becomes "true", x -4 becomes 0 under the default anchor, and a null anchor
        // becomes TOP_LEFT.
        HudTextWidgetConfig widget = new HudTextWidgetConfig();
        widget.scale = 9.0F;
        widget.refreshSeconds = 0.01D;
        widget.visibilityExpression = " ";
        widget.x = -4;
        widget.anchor = null;
        widget.sanitize();
        assertEquals(4.0F, widget.scale);
        assertEquals(0.05D, widget.refreshSeconds);
        assertEquals("true", widget.visibilityExpression);
        assertEquals(0, widget.x);
        assertEquals(HudTextAnchor.TOP_LEFT, widget.anchor);
        // Under SCREEN_CENTER a negative x is kept as an offset. A NaN refresh becomes 0, not the
        // 0.05 minimum. SCREEN_CENTER.next() is TOP_LEFT.
        widget.anchor = HudTextAnchor.SCREEN_CENTER;
        widget.x = -4;
        widget.refreshSeconds = Double.NaN;
        widget.sanitize();
        assertEquals(-4, widget.x);
        assertEquals(0.0D, widget.refreshSeconds);
        assertEquals(HudTextAnchor.TOP_LEFT, widget.anchor.next());

        // copy keeps the template and position but gets a fresh id.
        HudTextWidgetConfig copy = widget.copy();
        assertFalse(copy.id.equals(widget.id));
        assertEquals(widget.template, copy.template);
        assertEquals(-4, copy.x);

        HudTextWidgetConfig twin = widget.copy();
        twin.id = widget.id;
        HudTextConfig config = new HudTextConfig();
        // The null is dropped and three widgets remain. twin starts with widget's id, yet all
        // three ids end up distinct, so a duplicate id is reassigned rather than its widget
        // removed.
        config.widgets = new ArrayList<>(Arrays.asList(widget, null, copy, twin));
        config.sanitize();
        assertEquals(3, config.widgets.size());
        assertEquals(3, config.widgets.stream().map(w -> w.id).distinct().count());
    }
}
