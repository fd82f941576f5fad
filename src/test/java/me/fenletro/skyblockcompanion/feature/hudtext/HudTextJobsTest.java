/*
 * Exercises the custom HUD text widgets as a player would. The editor and placement screens are
 * opened by key binding or direct call, child widgets are clicked by their labels, text is typed
 * into fields, and the rendered frame lines and the saved config file are read back. Rendered text
 * is always checked through frameWith's retry loop. Every test begins with no screen, an empty
 * widget list and no placeholders, while the booted mod and its config file persist across the
 * class.
 */
package me.fenletro.skyblockcompanion.feature.hudtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import at.hannibal2.skyhanni.data.ScoreboardData;
import de.hysky.skyblocker.skyblock.tabhud.util.PlayerListManager;
import de.hysky.skyblocker.utils.Utils;
import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.HudTextAnchor;
import me.fenletro.skyblockcompanion.config.HudTextWidgetConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.editor.HudTextEditorScreen;
import me.fenletro.skyblockcompanion.feature.hudtext.editor.HudTextPlacementScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD text jobs, run through the console verbs on the started mod. */
class HudTextJobsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        Host.boot(dir);
    }

    @BeforeEach
    void reset() {
        Minecraft.getInstance().gui.setScreen(null);
        // A new list is assigned rather than the old one cleared, so objects from earlier tests
        // are no longer in the config.
        ConfigManager.get().hudText.widgets = new ArrayList<>();
        ConfigManager.get().hudText.placeholders.clear();
    }

    static HudTextWidgetConfig widget(String name, String template, String visibility) {
        HudTextWidgetConfig widget = new HudTextWidgetConfig();
        widget.name = name;
        widget.template = template;
        widget.visibilityExpression = visibility;
        ConfigManager.get().hudText.widgets.add(widget);
        // Asks for a refresh right away so the new widget can appear in the next frames.
        CustomHudFeature.get().requestImmediateRefresh();
        return widget;
    }

    /** The first child of the current screen whose label (or narration) is the text. */
    static AbstractWidget child(String label) {
        return Minecraft.getInstance().gui.screen().children().stream()
            .filter(child -> child.getMessage().getString().equals(label)).findFirst()
            .orElseThrow(() -> new AssertionError("No " + label + " on " + Minecraft.getInstance().gui.screen()));
    }

    static void click(String label) {
        AbstractWidget target = child(label);
        // Clicks 2 pixels inside the widget's top-left corner so the click lands on it.
        Host.execute("click " + (target.getX() + 2) + " " + (target.getY() + 2));
    }

    /** Clicks a text field, erases its text with Backspace and types the new text. */
    static void fill(String label, String text) {
        click(label);
        // The length is read once before erasing, and one press is sent per character.
        for (int i = ((EditBox) child(label)).getValue().length(); i > 0; i--) {
            Host.execute("press 259");
        }
        Host.execute("type " + text);
    }

    /** Widgets are evaluated on a worker thread, so frames are drawn until one shows the text. */
    static List<String> frameWith(String text) {
        List<String> frame = List.of();
        // At most 300 rounds of tick, render and a 10 ms sleep, about three seconds of sleeping,
        // before the test fails.
        for (int attempt = 0; attempt < 300; attempt++) {
            Host.execute("tick");
            frame = Host.execute("render");
            if (frame.stream().anyMatch(line -> line.contains(text))) {
                return frame;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
        // fail always throws. Its generic return type only lets the method compile.
        return fail("Never drawn: " + text + " in " + frame);
    }

    static String saved() throws IOException {
        return Files.readString(ConfigManager.path());
    }

    @Test
    void editorMakesEditsAndSavesOnDoneOnly() throws IOException {
        Host.execute("key key.skyblockcompanion.open_hud_text_editor");
        Host.execute("tick");
        assertInstanceOf(HudTextEditorScreen.class, Minecraft.getInstance().gui.screen());
        // New adds a widget whose live preview is drawn along with the preview heading at
        // (120,43).
        click("New");
        assertTrue(frameWith("Hello, Steve!").contains("(120,43) #9A9AA4 LIVE PREVIEW — drag to position • …"));
        fill("Widget name", "Health");
        fill("Visibility expression", "player.health > 1");
        click("Template expression editor");
        Host.execute("press 65 2"); // Ctrl+A, then typing replaces the template
        Host.execute("type : HP ${round(player.health,1)}");
        // In the Variables panel, searching a description and clicking 30 pixels below the search
        // box picks the first result. The assertions below show it lands as ${player.name} ahead
        // of the typed text.
        click("Variables");
        fill("Search variables and functions", "Current player name");
        EditBox search = (EditBox) child("Search variables and functions");
        Host.execute("click " + (search.getX() + 4) + " " + (search.getY() + 30)); // the first entry, inserted at the cursor
        // Moves to the next page of settings.
        click("›");
        fill("X position", "12");
        // One click on the anchor button moves it off Top left. The X field is then relabelled X
        // offset, and SCREEN_CENTER is what gets saved.
        click("Anchor: Top left");
        assertEquals("X offset", child("X offset").getMessage().getString());
        // A scale of 9 draws a range error, while 2 is accepted and saved as 2.0F.
        fill("Scale", "9");
        frameWith("Scale must be between");
        fill("Scale", "2");
        click("›");
        // #FF0000 is saved with full alpha as 0xFFFF0000.
        fill("Text color", "#FF0000");
        // Duplicate followed by Delete leaves a single widget, as the size check confirms.
        click("Duplicate");
        click("Delete");
        // Done closes the editor and saves, so the checks read both the config in memory and the
        // file.
        click("Done");
        assertNull(Minecraft.getInstance().gui.screen());

        HudTextWidgetConfig saved = ConfigManager.get().hudText.widgets.getFirst();
        assertEquals(1, ConfigManager.get().hudText.widgets.size());
        assertEquals("Health", saved.name);
        assertEquals("${player.name}: HP ${round(player.health,1)}", saved.template);
        assertEquals("player.health > 1", saved.visibilityExpression);
        assertEquals(HudTextAnchor.SCREEN_CENTER, saved.anchor);
        assertEquals(2.0F, saved.scale);
        assertEquals(0xFFFF0000, saved.color);
        assertTrue(saved().contains("\"template\": \"${player.name}: HP ${round(player.health,1)}\""), saved());
        // The saved widget draws in red with the player's name and health 20, giving "HP 20".
        assertTrue(frameWith("Steve: HP 20").stream().anyMatch(line -> line.contains("#FF0000 Steve: HP 20")));

        Host.execute("key key.skyblockcompanion.open_hud_text_editor");
        Host.execute("tick");
        // Cancel drops the unsaved new widget, so edits are kept only through Done.
        click("New");
        click("Cancel");
        assertEquals(1, ConfigManager.get().hudText.widgets.size());
    }

    @Test
    void placementScreenMovesAndTogglesEnterAcceptsEscRestores() {
        HudTextWidgetConfig widget = widget("Coins", "Coins here", "true");
        // Opens the editor directly instead of through the key binding.
        CustomHudFeature.openEditor(null);
        click("Edit HUD layout");
        assertInstanceOf(HudTextPlacementScreen.class, Minecraft.getInstance().gui.screen());
        // Waits until the widget is drawn before any keys move it.
        frameWith("Coins here");
        // The first round moves and toggles the widget and then returns to the editor. The final
        // state shows this round was discarded.
        Host.execute("press 262");
        Host.execute("press 32");
        Host.execute("press 256");
        assertInstanceOf(HudTextEditorScreen.class, Minecraft.getInstance().gui.screen());
        click("Edit HUD layout");
        Host.execute("press 262");
        // y goes from 6 to 16.
        Host.execute("press 264 1"); // Shift+Down moves 10
        // Dragging from X 10 to X 30 moves the widget 20 to the right, taking x from 7 to 27.
        Host.execute("click 10 18");
        Host.execute("drag 30 18");
        Host.execute("press 32");
        Host.execute("press 257");
        click("Done");
        // The final values are x = 6 + 1 + 20 = 27 and y = 6 + 10 = 16. enabled is false although
        // the toggle was pressed in both rounds, so only the second round counted. The object
        // built here still has x 6, because after Done the list holds a different object.
        assertEquals(27, ConfigManager.get().hudText.widgets.getFirst().x);
        assertEquals(16, ConfigManager.get().hudText.widgets.getFirst().y);
        assertFalse(ConfigManager.get().hudText.widgets.getFirst().enabled);
        assertEquals(6, widget.x);
    }

    @Test
    void hudDrawsEvaluatedTextHidesOnFalseVisibilityAndShowsErrors() {
        // 17.25 rounded to one place is 17.3. Health goes back to 20 at the end, since other tests
        // draw "HP 20".
        Minecraft.getInstance().player.health = 17.25F;
        // The hidden widget stays off because 17.25 is not below 5. The bad widget draws its error
        // in place at the default (6,6), and the hp widget sits at y 30 so its line is distinct
        // from the error line.
        widget("hidden", "Hidden text", "player.health < 5");
        widget("bad", "${nope}", "true");
        widget("hp", "HP ${round(player.health,1)}", "true").y = 30;
        List<String> frame = frameWith("HP 17.3");
        assertTrue(frame.contains("(6,30) #FFFFFF HP 17.3"), frame.toString());
        assertTrue(frame.contains("(6,6) #FFFFFF [error: Unknown variable 'nope']"), frame.toString());
        assertFalse(frame.toString().contains("Hidden text"));
        Minecraft.getInstance().player.health = 20.0F;
    }

    @Test
    void widgetsAreInTheHudLayoutEditorAndMoveThere() {
        HudTextWidgetConfig widget = widget("Coins", "Coins here", "true");
        // Waits until the widget is drawn before opening the layout editor that lists it.
        frameWith("Coins here");
        Host.execute("key key.skyblockcompanion.open_hud_layout_editor");
        Host.execute("tick");
        List<String> frame = Host.execute("render");
        // The layout editor draws the widget and, 12 pixels below it, a blue label naming it.
        assertTrue(frame.contains("(6,6) #FFFFFF Coins here") && frame.contains("(6,18) #66A7FF Custom HUD Text · Coins"), frame.toString());
        // One arrow press moves x from 6 to 7 and the next press confirms. The layout editor
        // changes the listed object itself, so the reference kept here sees 7.
        Host.execute("press 262");
        Host.execute("press 257");
        assertEquals(7, widget.x);
    }

    @Test
    void placeholderCommandsAnswerSaveAndShowInWidgets() throws IOException {
        // 5 + 2 = 7, and a decrement with no amount subtracts 1, giving 6. Toggling an unknown
        // name creates it as true.
        assertEquals(List.of("Set ${placeholders.coins} to 5"), Host.execute("/placeholder set coins 5"));
        assertEquals(List.of("${placeholders.coins} = 7"), Host.execute("/placeholder increment coins 2"));
        assertEquals(List.of("${placeholders.coins} = 6"), Host.execute("/placeholder decrement coins"));
        assertEquals(List.of("${placeholders.flag} = true"), Host.execute("/placeholder toggle flag"));
        assertEquals(List.of("HUD placeholders (2):", "  coins = 6", "  flag = true"), Host.execute("/placeholder list"));
        // The number is written to the file as 6.0.
        assertTrue(saved().contains("\"coins\": 6.0"), saved());
        // The boolean placeholder serves directly as the visibility expression.
        widget("bank", "Coins: ${placeholders.coins}", "placeholders.flag");
        frameWith("Coins: 6");
        // Names must be identifiers, so the hyphen is refused. Increment and toggle refuse values
        // of the other type. A second remove finds nothing.
        assertEquals(List.of("Placeholder names must be Java-style identifiers, such as coinGoal."), Host.execute("/placeholder set bad-name 1"));
        assertEquals(List.of("Placeholder 'flag' is not numeric. Set it to a number first."), Host.execute("/placeholder increment flag"));
        assertEquals(List.of("Placeholder 'coins' is not boolean. Set it to true or false first."), Host.execute("/placeholder toggle coins"));
        assertEquals(List.of("Removed ${placeholders.coins}."), Host.execute("/placeholder remove coins"));
        assertEquals(List.of("Unknown placeholder 'coins'."), Host.execute("/placeholder remove coins"));
        // Removal is saved too, so the name is gone from the file.
        assertFalse(saved().contains("\"coins\""), saved());
    }

    @Test
    void snapshotCarriesEveryRootFromTheStandIns() {
        // Each expected field comes from a value set here. "§b1,234" on the sidebar gives 1234
        // bits, two tab list lines give size 2, the hotbar holds 9, and dungeon data is
        // unavailable.
        Utils.onSkyblock = true;
        Utils.map = "Dwarven Mines";
        Utils.server = "mini12";
        ScoreboardData.INSTANCE.objectiveTitle = "§e§lSKYBLOCK";
        ScoreboardData.INSTANCE.sidebarLinesFormatted = List.of("§7Bits: §b1,234", "Late Spring 3rd");
        PlayerListManager.playerStringList = List.of("§aArea: Dwarven Mines", "§bSpeed: 100");
        PlayerListManager.footer = "";
        widget("data", "${location.name}|${server.id}|${skyblock.bits}|${scoreboard.date.text}|${tablist.size}|${dungeon.available}|${hotbar.size}|${config.hudText.enabled}", "true");
        frameWith("Dwarven Mines|mini12|1234|Late Spring 3rd|2|false|9|true");
        // Every root must be present in the snapshot, including those the template never reads.
        assertTrue(CustomHudFeature.get().currentSnapshot().roots().keySet().containsAll(List.of("player", "inventory",
            "hotbar", "skyblock", "location", "server", "dungeon", "scoreboard", "tablist", "skyblocker", "skyhanni",
            "placeholders", "config", "system")));
    }
}
