/*
 * Boots the test host once into a temporary directory and checks what starting the mod leaves
 * behind: a default config file, a HUD layout editor bound to a key, and config loading that
 * repairs bad input. The tests share one booted client and one config file, so some tests delete
 * or overwrite that file. The start-up text is therefore captured in the setup, before any test
 * runs. The layout test registers its own fixed-size element and drives the editor through host
 * commands (key, press, click, drag) to check that Done saves the positions and Escape restores
 * them.
 */
package me.fenletro.skyblockcompanion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutEditorScreen;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutFeature;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutElement;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndLayoutEditorTest {
    /**
     * Static so that the single boot in the setup and every test use the same directory, which
     * holds the config folder.
     */
    @TempDir
    static Path dir;

    static String configAtStart;

    @BeforeAll
    static void start() throws IOException {
        Host.boot(dir);
        // Read straight after boot because later tests delete or rewrite this file, and JUnit does
        // not fix the order in which the tests run.
        configAtStart = Files.readString(dir.resolve("config/skyblockcompanion.json"));
    }

    @Test
    void startWritesTheDefaultConfig() {
        String json = configAtStart;
        assertTrue(json.contains("\"soul\"") && json.contains("\"entityHighlighter\""), json);
        // The expected text includes the pretty-printed spacing ": " as well as the default value
        // 5.0, so this also checks how the file is formatted.
        assertTrue(json.contains("\"tankSoulWindowSeconds\": 5.0"), json);
    }

    @Test
    void layoutEditorOpensOnItsKeyAndClosesOnEscape() {
        Host.execute("key key.skyblockcompanion.open_hud_layout_editor");
        // The screen is asserted only after a tick, so the key binding is expected to take effect
        // on the tick rather than at the moment the key is pressed.
        Host.execute("tick");
        assertInstanceOf(HudLayoutEditorScreen.class, Minecraft.getInstance().gui.screen());
        assertTrue(Host.execute("render").stream().anyMatch(line -> line.endsWith("Arrange HUD")));
        // 256 is the GLFW key code for Escape.
        Host.execute("press 256");
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void doneSavesAndCancelRestoresPositions() throws IOException {
        TestElement element = new TestElement();
        // The supplier is stored under the same key, "test", that openEditor is given below, so
        // the editor shows only this element.
        HudLayoutRegistry.register("test", () -> List.of(element));
        // The file is deleted first, so the notExists check below proves that cancelling writes
        // nothing.
        Files.delete(ConfigManager.path());
        HudLayoutFeature.openEditor(null, "test");
        Host.execute("press 262"); // right arrow moves the selected element
        // 262 is the GLFW Right Arrow code; one press moves the element from x 40 to 41.
        assertEquals(41, element.x);
        Host.execute("press 256");
        assertEquals(40, element.x);
        assertTrue(Files.notExists(ConfigManager.path()));

        HudLayoutFeature.openEditor(null, "test");
        Host.execute("press 262");
        // The revision is recorded before Done, so the later assertNotEquals shows that Done saved
        // through ConfigManager.
        long revision = ConfigManager.revision();
        Host.execute("press 257"); // Enter is Done
        assertEquals(41, element.x);
        assertNotEquals(revision, ConfigManager.revision());
        assertTrue(Files.exists(ConfigManager.path()));

        // At (40, 10) the element's 60x10 bounds cover x 40..100 and y 10..20, so the click at
        // (45, 15) lands inside them; the test expects the editor's top bar to take that click
        // instead.
        element.setPosition(40, 10);
        HudLayoutFeature.openEditor(null, "test");
        Host.execute("click 45 15");
        Host.execute("drag 95 15");
        assertEquals(40, element.x, "the top bar covers the element, so a click there does not grab it");
        // Closes the editor so that no screen is left open for the other tests.
        Host.execute("press 256");
    }

    @Test
    void loadRepairsOutOfRangeValuesAndKeepsDefaultsForMissingOnes() throws IOException {
        // 90 is above the allowed range and is clamped to 30, while every field not in the file
        // keeps its default.
        Files.writeString(ConfigManager.path(), "{\"soul\": {\"tankSoulWindowSeconds\": 90}}");
        ConfigManager.load();
        assertEquals(30.0, ConfigManager.get().soul.tankSoulWindowSeconds);
        assertEquals(64.0, ConfigManager.get().entityHighlighter.maxDistance);
        // snapshotValues exposes each section as a Map, and the soul section still has its default
        // enabled = true even though the file omitted it.
        assertEquals(Boolean.TRUE, ((java.util.Map<?, ?>) ConfigManager.snapshotValues().get("soul")).get("enabled"));
    }

    @Test
    void unreadableFileKeepsDefaultsAndMissingFileGetsThem() throws IOException {
        // Malformed JSON; load keeps the defaults in memory.
        Files.writeString(ConfigManager.path(), "{ not json");
        ConfigManager.load();
        assertEquals(5.0, ConfigManager.get().soul.tankSoulWindowSeconds);
        Files.delete(ConfigManager.path());
        // With the file missing, load writes a new one that holds the defaults.
        ConfigManager.load();
        assertTrue(Files.readString(ConfigManager.path()).contains("\"tankSoulWindowSeconds\": 5.0"));
    }

    /**
     * Layout element with fixed 60x10 bounds at its current position and a scale of 1;
     * resetPosition returns it to (40, 50), where it starts.
     */
    private static final class TestElement implements HudLayoutElement {
        int x = 40;
        int y = 50;
        boolean enabled = true;

        @Override public String id() { return "test"; }
        @Override public Component name() { return Component.literal("Test element"); }
        @Override public Component group() { return Component.literal("Tests"); }
        @Override public Component description() { return Component.literal("A test element"); }
        @Override public boolean enabled() { return enabled; }
        @Override public void setEnabled(boolean value) { enabled = value; }
        @Override public int x() { return x; }
        @Override public int y() { return y; }
        @Override public float scale() { return 1.0F; }
        @Override public void setPosition(int newX, int newY) { x = newX; y = newY; }
        @Override public void resetPosition() { setPosition(40, 50); }
        @Override public Bounds bounds(Minecraft minecraft) { return new Bounds(x, y, 60, 10); }
        @Override public void renderPreview(GuiGraphicsExtractor graphics, Minecraft minecraft) { }
    }
}
