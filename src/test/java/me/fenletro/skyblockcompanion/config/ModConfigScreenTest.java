/*
 * Opens the mod's Dandelion-based config screen on a booted host and drives it only through
 * rendered text. The click helper finds a label among the drawn texts and clicks just inside it. A
 * change takes effect only after Save or a rebuilding button such as Add, and the tests show this
 * by reading the shared config object before and after those actions. The scoreboard test checks
 * that an editor opened from the config screen returns to the same screen instance when closed.
 */
package me.fenletro.skyblockcompanion.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import host.Host;
import me.fenletro.skyblockcompanion.feature.entityhighlighter.EntityHighlighterConfig;
import me.fenletro.skyblockcompanion.feature.scoreboard.ScoreboardEditorScreen;
import net.azureaaron.dandelion.impl.DandelionScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's config screen: the Entity Highlighter category and the scoreboard editor button. */
class ModConfigScreenTest {
    /**
     * Shared by all tests, since the host is booted once in the setup.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        Host.boot(dir);
    }

    static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** Clicks the index-th text drawn exactly so (a button's label, an edit box's text). */
    static void click(String text, int index) {
        // Matches in render order, so index picks the nth copy of the same label, for example the
        // second "Add" button.
        List<DrawnText> matches = Host.render().texts.stream().filter(drawn -> drawn.text().equals(text)).toList();
        // The failure message includes the whole render output, so a missing label can be found in
        // the test report.
        assertTrue(matches.size() > index, "No " + text + " in " + Host.execute("render"));
        // Offset by one pixel so that the click lands inside the drawn text rather than on its
        // top-left corner.
        Host.execute("click " + (matches.get(index).x() + 1) + " " + (matches.get(index).y() + 1));
    }

    static boolean drawn(String text) {
        return Host.render().texts.stream().anyMatch(drawn -> drawn.text().equals(text));
    }

    @Test
    void highlighterOptionsEditTheConfigAndFilterButtonsReopenTheScreen() {
        EntityHighlighterConfig config = ConfigManager.get().entityHighlighter;
        Minecraft.getInstance().gui.setScreen(ModConfigScreen.create(null));
        assertTrue(drawn("SkyBlock Companion") && drawn("Entity Highlighter") && drawn("Maximum distance"));
        boolean enabled = config.enabled;
        // Clicks whichever label matches the current value; the next assertion shows that the
        // change is held back until Save.
        click(enabled ? "Yes" : "No", 0);
        assertEquals(enabled, config.enabled);
        click("Save", 0);
        assertEquals(!enabled, config.enabled);
        // Reloads from disk to prove that Save wrote the change, then fetches the section again so
        // the test reads the object ConfigManager now holds.
        ConfigManager.load();
        config = ConfigManager.get().entityHighlighter;
        assertEquals(!enabled, config.enabled);
        Minecraft.getInstance().gui.setScreen(ModConfigScreen.create(null));

        // "64" is the default maximum distance; two Backspaces (GLFW code 259) clear both digits
        // before "100" is typed.
        click("64", 0);
        Host.execute("press 259");
        Host.execute("press 259");
        Host.execute("type 100");
        Screen first = screen();
        // Add rebuilds the screen as a new instance and also commits the distance typed just
        // before it.
        click("Add", 0);
        assertNotSame(first, screen());
        assertEquals(1, config.nameFilters.size());
        assertEquals(100.0, config.maxDistance);
        assertTrue(drawn("▼ Name 1: new filter"));

        click("▼ General", 0);
        // After the rebuild, the first drawn empty string is the new filter's empty edit box.
        click("", 0);
        Host.execute("type Zealot");
        click("Add", 1);
        assertTrue(config.nameFilters.getFirst().contains("Zealot"), config.nameFilters.toString());
        assertEquals(1, config.typeFilters.size());
        click("▼ General", 0);
        click("Remove", 0);
        assertEquals(0, config.nameFilters.size());
        click("▼ General", 0);
        // Scrolls down one notch at (100, 100) so that the second Restore button is drawn and can
        // be clicked.
        Host.execute("scroll 100 100 -1");
        click("Restore", 1);
        assertEquals(0, config.typeFilters.size());

        Host.execute("press 256");
        // The screen was created with a null parent, so Escape leaves no screen open.
        assertNull(screen());
    }

    @Test
    void scoreboardButtonOpensTheScoreboardEditorOverTheConfigScreen() {
        Minecraft.getInstance().gui.setScreen(ModConfigScreen.create(null));
        click("Scoreboard", 0);
        Screen config = screen();
        click("Open editor", 0);
        assertInstanceOf(ScoreboardEditorScreen.class, screen());
        Host.execute("press 256");
        // Escape on the editor returns to the exact config screen instance it was opened from.
        assertSame(config, screen());
        assertInstanceOf(DandelionScreen.class, config);
    }
}
