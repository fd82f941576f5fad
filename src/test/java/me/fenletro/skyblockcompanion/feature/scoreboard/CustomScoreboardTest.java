/*
 * Drives the started mod end to end through the host's console verbs (tick, render, click, type)
 * and checks the custom sidebar a player would see. start() boots once into a shared temp
 * directory and seeds both the vanilla sidebar and the SkyHanni scoreboard element lines.
 * defaults() then resets the scoreboard config and the dungeon flag before every test. A rendered
 * frame is a list of "(x,y) #colour text" strings: has() matches the text part, and click() finds
 * a label's position and clicks its centre. Evaluation runs on the mod's own thread, so assertions
 * wait through frameWhen(), which ticks and renders until a predicate holds. The host, config file
 * and provider registry are shared, so each test either restores what it changes or relies on
 * defaults().
 */
package me.fenletro.skyblockcompanion.feature.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import at.hannibal2.skyhanni.data.ScoreboardData;
import at.hannibal2.skyhanni.features.dungeon.DungeonApi;
import at.hannibal2.skyhanni.features.gui.customscoreboard.ScoreboardLine;
import at.hannibal2.skyhanni.features.gui.customscoreboard.elements.ScoreboardElementDate;
import at.hannibal2.skyhanni.features.gui.customscoreboard.elements.ScoreboardElementLocation;
import at.hannibal2.skyhanni.features.gui.customscoreboard.elements.ScoreboardElementPurse;
import host.Host;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardCaptureContext;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataApi;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataProvider;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataRegistration;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataSink;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ScoreboardConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardFallbackBehavior;
import me.fenletro.skyblockcompanion.config.ScoreboardRowConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The custom sidebar as a player sees it, through the started mod and the console verbs. */
class CustomScoreboardTest {
    /**
     * Static, so one directory serves the whole class; the host is booted into it once and its
     * config file lives there for every test.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        // Boots before any state is seeded, so the seeded values below land on the booted client
        // and data singletons.
        Host.boot(dir);
        Minecraft minecraft = Minecraft.getInstance();
        // Vanilla's own sidebar: the lines drawn when the custom board is off, empty or not yet
        // evaluated.
        minecraft.sidebarTitle = "SKYBLOCK";
        minecraft.sidebarLines.addAll(List.of("Late Summer 11th", "⏣ Village", "Purse: 52,763,737", "www.hypixel.net"));
        // The formatted lines and title, with section-sign colour codes, that the custom board's
        // data is read from.
        ScoreboardData.INSTANCE.objectiveTitle = "§e§lSKYBLOCK";
        ScoreboardData.INSTANCE.sidebarLinesFormatted = List.of("Late Summer 11th", "§7⏣ §bVillage", "Purse: §652,763,737", "§ewww.hypixel.net");
        // Each element singleton gets one left-aligned line, which gives the default layout's
        // purse, location and date rows their text.
        ScoreboardElementPurse.INSTANCE.lines = List.of(line("Purse: §652,763,737"));
        ScoreboardElementLocation.INSTANCE.lines = List.of(line("§7⏣ §bVillage"));
        ScoreboardElementDate.INSTANCE.lines = List.of(line("Late Summer 11th"));
    }

    @BeforeEach
    void defaults() {
        // Replaces the scoreboard settings with a fresh default config and saves it, so each test
        // starts from the default layout whatever ran before.
        ConfigManager.get().scoreboard.replaceWith(new ScoreboardConfig());
        ConfigManager.save();
        // Leaves the dungeon flag off so the non-dungeon profile is the one that activates.
        DungeonApi.INSTANCE.inDungeon = false;
    }

    static ScoreboardLine line(String display) {
        return new ScoreboardLine(display, ScoreboardLine.Alignment.LEFT);
    }

    /** Whether a frame drew exactly this text; frame lines read "(x,y) #colour text". */
    static boolean has(List<String> frame, String text) {
        // The limit of 3 keeps spaces inside the text, so "(17,40) #FFFFFF Purse: 52,763,737"
        // splits into the position, the colour and "Purse: 52,763,737".
        return frame.stream().anyMatch(drawn -> drawn.split(" ", 3)[2].equals(text));
    }

    /** Ticks until a frame matches (evaluation runs on the mod's own thread); returns the last frame. */
    static List<String> frameWhen(Predicate<List<String>> ready) throws InterruptedException {
        // The predicate is first tested on an empty list. If it has not held after 500 rounds of
        // tick, a 10 ms sleep and render, the last frame comes back anyway, and the caller's
        // assertion then prints it.
        List<String> frame = List.of();
        for (int attempt = 0; attempt < 500 && !ready.test(frame); attempt++) {
            // A tick comes before each render so the mod thread has a fresh round in which to
            // evaluate before the frame is read.
            Host.execute("tick");
            Thread.sleep(10);
            frame = Host.execute("render");
        }
        return frame;
    }

    static ScoreboardRowConfig footerRow(String name, String template) {
        // The name serves as both the row id and its label, and the condition "true" keeps the row
        // always shown.
        ScoreboardRowConfig row = ScoreboardRowConfig.text(name, name, template, "true");
        // The row is appended to the default config's "common_footer" section; orElseThrow fails
        // the test if no section has that id.
        ConfigManager.get().scoreboard.sections.stream().filter(section -> section.id.equals("common_footer"))
                .findFirst().orElseThrow().rows.add(row);
        return row;
    }

    @Test
    void sidebarDrawsTheDefaultLayoutAndVanillaOnlyWhenOffEmptyOrNotYetEvaluated() throws InterruptedException {
        // The footer is the custom board's own; vanilla's sidebar has a purse line too.
        List<String> frame = frameWhen(f -> has(f, "hypixel.net ˢᴮᶜ") && has(f, "Purse: 52,763,737"));
        assertTrue(has(frame, "SKYBLOCK") && has(frame, "Late Summer 11th") && has(frame, "⏣ Village")
                && has(frame, "hypixel.net ˢᴮᶜ"), frame.toString());
        // The custom board replaces vanilla's footer line rather than drawing beside it.
        assertFalse(has(frame, "www.hypixel.net"), frame.toString());

        // With the debug overlay visible, neither board is drawn.
        Minecraft.getInstance().debugEntries.overlayVisible = true;
        frame = Host.execute("render");
        assertFalse(has(frame, "hypixel.net ˢᴮᶜ") || has(frame, "www.hypixel.net"), "F3 hides the board, vanilla stays hidden");
        Minecraft.getInstance().debugEntries.overlayVisible = false;

        // Saving drops the evaluated board, so the very next render shows vanilla until a tick
        // evaluates again.
        ConfigManager.save();
        assertTrue(has(Host.execute("render"), "www.hypixel.net"));
        assertFalse(has(frameWhen(f -> has(f, "hypixel.net ˢᴮᶜ")), "www.hypixel.net"));

        // Switching the feature off brings vanilla back.
        ConfigManager.get().scoreboard.enabled = false;
        ConfigManager.save();
        frame = frameWhen(f -> has(f, "www.hypixel.net"));
        assertFalse(has(frame, "hypixel.net ˢᴮᶜ"), frame.toString());

        ConfigManager.get().scoreboard.enabled = true;
        // With every profile disabled, nothing can activate and the board has no content, so
        // vanilla is drawn.
        ConfigManager.get().scoreboard.profiles.forEach(profile -> profile.enabled = false);
        ConfigManager.save();
        // The counter is held in an array because the lambda can only capture an effectively final
        // variable. The predicate first holds on its 22nd call, so about 21 tick and render rounds
        // pass before the frame is checked.
        int[] frames = {0};
        frame = frameWhen(f -> frames[0]++ > 20);
        assertTrue(has(frame, "www.hypixel.net") && !has(frame, "hypixel.net ˢᴮᶜ"), frame.toString());
    }

    @Test
    void dungeonProfileRepeatsTeammatesAndABrokenRowShowsItsError() throws InterruptedException {
        // No data root is called nosuch, so the row fails; SHOW_ERROR draws the failure in place
        // of the row.
        footerRow("Broken", "${nosuch.value}").fallbackBehavior = ScoreboardFallbackBehavior.SHOW_ERROR;
        ConfigManager.save();
        // Two teammates, the second with its flag set; the frame shows the first with a "●" marker
        // and the second with "☠".
        DungeonApi.INSTANCE.teammates = List.of(new DungeonApi.TeamMember("Alice", DungeonApi.DungeonClass.MAGE, 42, false),
                new DungeonApi.TeamMember("Bob", DungeonApi.DungeonClass.TANK, 17, true));
        // In a dungeon the dungeon profile wins, so the purse row of the default layout
        // disappears.
        DungeonApi.INSTANCE.inDungeon = true;
        List<String> frame = frameWhen(f -> has(f, "● Alice Mage 42"));
        assertTrue(has(frame, "☠ Bob Tank 17") && !has(frame, "Purse: 52,763,737"), frame.toString());
        // An error row reads "[Row '<name>': …" followed by the message, which names the missing
        // variable.
        assertTrue(frame.stream().anyMatch(drawn -> drawn.contains("[Row 'Broken': ") && drawn.contains("nosuch")), frame.toString());

        DungeonApi.INSTANCE.inDungeon = false;
        // Leaving the dungeon brings back the default profile, and the repeated teammate rows go
        // with the dungeon profile.
        frame = frameWhen(f -> has(f, "Purse: 52,763,737"));
        assertFalse(has(frame, "● Alice Mage 42"), frame.toString());
    }

    @Test
    void anotherModsProviderFeedsRowsUntilItIsClosed() throws InterruptedException {
        // The provider's data is published under the root othermod, so rows reach its values as
        // ${othermod.<key>}.
        ScoreboardDataRegistration registration = ScoreboardDataApi.registerProvider(provider("othermod", "othermod",
                sink -> sink.put("coins", 1234)));
        // Besides the provider's own keys, its root also carries a _provider map, here read for
        // its available flag.
        footerRow("Coins", "Coins: ${othermod.coins} (${othermod._provider.available})");
        ConfigManager.save();
        assertTrue(has(frameWhen(f -> has(f, "Coins: 1234 (true)")), "Coins: 1234 (true)"));

        // The root "skyblock" is refused when the provider registers.
        IllegalArgumentException reserved = assertThrows(IllegalArgumentException.class,
                () -> ScoreboardDataApi.registerProvider(provider("reserved", "skyblock", sink -> { })));
        assertEquals("Provider root 'skyblock' is reserved by SkyBlock Companion", reserved.getMessage());
        // This root differs, but the id is again othermod:othermod, so registration is refused as
        // a duplicate id.
        IllegalStateException duplicate = assertThrows(IllegalStateException.class,
                () -> ScoreboardDataApi.registerProvider(provider("othermod", "another", sink -> { })));
        assertEquals("A scoreboard data provider is already registered as othermod:othermod", duplicate.getMessage());

        // Try-with-resources closes this registration at the end of the block. A NaN value makes
        // the capture fail, and the failure is counted in the status.
        try (ScoreboardDataRegistration bad = ScoreboardDataApi.registerProvider(provider("bad", "bad",
                sink -> sink.put("ratio", Double.NaN)))) {
            // Waits until a capture has actually run and failed; the return value is not needed.
            frameWhen(f -> bad.status().failureCount() > 0);
            assertEquals("IllegalArgumentException: Provider numbers must be finite", bad.status().lastError());
        }

        // After close, neither registration is left, so the row's data is gone and the status list
        // is empty.
        registration.close();
        assertFalse(registration.isRegistered());
        assertFalse(has(frameWhen(f -> !has(f, "Coins: 1234 (true)")), "Coins: 1234 (true)"));
        assertTrue(ScoreboardDataApi.statuses().isEmpty());
    }

    /**
     * The namespace is always othermod, so the id is othermod:<path>; the root is set separately,
     * which lets the tests collide on one and not the other.
     */
    static ScoreboardDataProvider provider(String path, String root, java.util.function.Consumer<ScoreboardDataSink> data) {
        return new ScoreboardDataProvider() {
            @Override
            public Identifier id() {
                return Identifier.fromNamespaceAndPath("othermod", path);
            }

            @Override
            public String root() {
                return root;
            }

            @Override
            public void capture(ScoreboardCaptureContext context, ScoreboardDataSink sink) {
                data.accept(sink);
            }
        };
    }

    /** Clicks the centre of the first drawn text equal to label. */
    static void click(String label) {
        // The first drawn entry whose text part equals the label wins; if none matches, the test
        // fails with the label named.
        String drawn = Host.execute("render").stream().filter(text -> text.split(" ", 3)[2].equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No " + label + " drawn"));
        // Parses the x and y between "(" and ")", so "(17,40)" gives 17 and 40.
        String[] at = drawn.substring(1, drawn.indexOf(')')).split(",");
        // Adds half the label's font width to hit its centre; a label 60 wide drawn at x 17 is
        // clicked at x 47.
        int x = Integer.parseInt(at[0]) + Minecraft.getInstance().font.width(label) / 2;
        // The y is the drawn y plus 2, which keeps the click inside the text line; the example
        // above clicks at 47, 42.
        Host.execute("click " + x + " " + (Integer.parseInt(at[1]) + 2));
    }

    @Test
    void editorTabsDoneCancelAndJsonThroughTheClipboard() throws Exception {
        CustomScoreboardFeature.openEditor(null);
        // Pairs of a tab label and a text that tab must then show, so the loop below steps by two.
        List<String> labels = List.of("Settings", "Behavior", "Profiles", "Profile properties", "Sections",
                "Reusable section properties", "Rows", "Row template", "Data", "Variables and functions",
                "Providers", "No third-party providers are registered.", "Preview", "Draft preview");
        for (int index = 0; index < labels.size(); index += 2) {
            click(labels.get(index));
            List<String> frame = Host.execute("render");
            // The chosen tab is drawn in brackets, along with that tab's own content.
            assertTrue(has(frame, "[" + labels.get(index) + "]") && has(frame, labels.get(index + 1)), frame.toString());
        }
        List<String> preview = frameWhen(f -> has(f, "Active profile: Global"));
        // After the loop the Preview tab is open; a location row is drawn at x 17 once evaluation
        // is done.
        assertTrue(preview.stream().anyMatch(text -> text.startsWith("(17,") && text.endsWith(" ⏣ Village")), preview.toString());

        // Toggling a setting and then pressing Cancel closes the editor without applying the
        // change.
        click("Settings");
        click("Custom scoreboard enabled");
        click("Cancel");
        assertNull(Minecraft.getInstance().gui.screen());
        assertTrue(ConfigManager.get().scoreboard.enabled);

        CustomScoreboardFeature.openEditor(null);
        click("Settings");
        // Export copies the draft as JSON to the clipboard; the default padding is 4.
        click("Export JSON");
        String json = Minecraft.getInstance().keyboardHandler.getClipboard();
        assertTrue(json.contains("\"padding\": 4"), json);
        // An out-of-range padding of 99 is pasted back; the import sanitizes it, and padding is
        // saved as 32.
        Minecraft.getInstance().keyboardHandler.setClipboard(json.replace("\"padding\": 4", "\"padding\": 99"));
        click("Import JSON");
        assertTrue(Host.execute("render").stream().anyMatch(text -> text.contains("Imported and sanitized")));
        // This toggle is applied because Done follows, so after it enabled is false.
        click("Custom scoreboard enabled");
        click("Done");
        assertNull(Minecraft.getInstance().gui.screen());
        assertEquals(32, ConfigManager.get().scoreboard.padding);
        assertFalse(ConfigManager.get().scoreboard.enabled);
        // Done writes the config file as well as updating memory, and a reload reads the same
        // padding back.
        assertTrue(Files.readString(ConfigManager.path()).contains("\"padding\": 32"));
        ConfigManager.load();
        assertEquals(32, ConfigManager.get().scoreboard.padding, "a saved layout survives the next start");

        // Truncated JSON makes the import fail with a message, and the editor stays open.
        Minecraft.getInstance().keyboardHandler.setClipboard("{\"padding\": ");
        CustomScoreboardFeature.openEditor(null);
        click("Settings");
        click("Import JSON");
        assertTrue(Host.execute("render").stream().anyMatch(text -> text.contains("Could not import scoreboard JSON")));

        click("Data");
        Host.execute("click 20 56");
        Host.execute("type purse");
        click("balances.purse");
        // The copy button appears at a fixed position as soon as a variable is chosen.
        assertTrue(Host.execute("render").contains("(368,216) #FFFFFF Copy expression"), "a chosen variable can be copied at once");
        click("Copy expression");
        assertEquals("balances.purse", Minecraft.getInstance().keyboardHandler.getClipboard());
        // Inserting switches to the Rows tab, and the chosen row's template gains the variable in
        // ${…} form.
        click("Insert into row…");
        List<String> rows = Host.execute("render");
        assertTrue(has(rows, "[Rows]") && has(rows, "${balances.purse}"), "the row's template shows the insertion: " + rows);

        // The row is added to the live config with no save. Reopening the editor picks it up, and
        // ${1 + 1} evaluates to 2.
        ConfigManager.get().scoreboard.sections.getFirst().rows.add(ScoreboardRowConfig.text("two", "Two", "${1 + 1} rows", "true"));
        CustomScoreboardFeature.openEditor(null);
        click("Rows");
        click("Two");
        assertTrue(has(frameWhen(f -> has(f, "2 rows")), "2 rows"), "the preview strip follows the chosen row");
    }
}
