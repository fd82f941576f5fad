/*
 * Drives the Dragon's Lair finder end to end through the booted host. Each test sets the player's
 * position and area, posts sound or render events, and runs console verbs such as tick, render,
 * chat and /dragonlair commands, then checks the chat, HUD and overlay text that comes back.
 * Host.boot runs once for the whole class, so the mod's state carries over between tests. The
 * per-test setup closes any screen, puts the player on SkyBlock in Mithril Deposits at X 600 Y 120
 * Z 300, and clears triangulation and waypoints, so every test starts from the same point.
 */
package me.fenletro.skyblockcompanion.feature.dragonlair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.events.PlaySoundEvent;
import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.utils.LorenzVec;
import de.hysky.skyblocker.utils.Utils;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DragonLairJobsTest {
    /**
     * Static because the single boot in start() needs the folder before any test instance exists.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        Host.boot(dir);
    }

    @BeforeEach
    void inMithrilDeposits() {
        // Clears any screen an earlier test left open, so each test begins on the plain game view.
        Minecraft.getInstance().gui.setScreen(null);
        Utils.onSkyblock = true;
        area("Mithril Deposits");
        at(600, 120, 300);
        // Reset and waypoint clear run after the area and position are set. The mod outlives each
        // test, so without them earlier estimates and waypoints would leak into later assertions.
        Host.execute("/dragonlair reset");
        Host.execute("/dragonlair waypoint clear");
    }

    /**
     * Replaces the whole scoreboard with one area line in the " ⏣ name" form, then runs 20 ticks.
     * The entry test relies on ticking to make a changed area line take effect.
     */
    static void area(String name) {
        Utils.STRING_SCOREBOARD.clear();
        Utils.STRING_SCOREBOARD.add(" ⏣ " + name);
        Host.execute("tick 20");
    }

    /**
     * Only assigns the position. Nothing reacts until a later tick or posted event, so callers
     * always do one of those after moving.
     */
    static void at(double x, double y, double z) {
        Minecraft.getInstance().player.position = new Vec3(x, y, z);
    }

    /**
     * Joining with newlines lets a single contains check look across every line that a verb
     * returned.
     */
    static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void dragonSoundsFromThreePlacesTriangulateTheLair() {
        // The three listening spots are 40 blocks apart along X and along Z, all at Y 120. The
        // same growl at X 700 Y 110 Z 420 gives crossing bearings from each spot, and the finder
        // must report that point exactly.
        double[][] places = { { 600, 300 }, { 640, 300 }, { 600, 340 } };
        StringBuilder chat = new StringBuilder();
        for (double[] place : places) {
            at(place[0], 120, place[1]);
            // The sound is posted after the move, so it is heard from the new spot. Chat from all
            // three rounds is gathered into one buffer because the checks below only ask whether
            // each message appeared in any round.
            SkyHanniEvents.INSTANCE.post(new PlaySoundEvent("entity.ender_dragon.growl", new LorenzVec(700, 110, 420), 1, 1, 100));
            chat.append(text(Host.execute("tick")));
        }
        assertTrue(chat.toString().contains("DRAGON SOUND DETECTED"), chat.toString());
        assertTrue(chat.toString().contains("Dragon's Lair triangulated near X 700, Y 110, Z 420"), chat.toString());
        // The HUD panel must show the target, a confidence figure, a distance in blocks and a turn
        // hint.
        String hud = text(Host.execute("render"));
        assertTrue(hud.contains("Target  X 700   Y 110   Z 420") && hud.contains("Confidence"), hud);
        assertTrue(hud.contains("blocks") && hud.contains("Turn "), hud);
        // The bare /dragonlair command answers with the current estimate on its first line.
        assertTrue(text(Host.execute("/dragonlair")).startsWith("Estimated lair: X 700 Y 110 Z 420"));
    }

    @Test
    void chatCoordinatesBecomeAPendingWaypointAndLairEntryConfirms() {
        // The coordinates are read out of an ordinary party message with a sender prefix. They
        // become a pending waypoint, not an active one, until the accept subcommand turns them
        // into a waypoint.
        String seen = text(Host.execute("chat [Party] Steve: dragon lair at 650 120 350"));
        assertTrue(seen.contains("Visible chat mentioned a lair near X 650 Y 120 Z 350"), seen);
        assertTrue(text(Host.execute("/dragonlair waypoint")).startsWith("Pending visible-chat waypoint at X 650"));
        assertTrue(text(Host.execute("/dragonlair waypoint accept")).contains("Visible-chat waypoint set near X 650 Y 120 Z 350."));
        assertTrue(text(Host.execute("render")).contains("Waypoint  X 650   Y 120   Z 350"));
        // Posting a world-render event for frame 1 collects the labels the finder draws, which the
        // test then searches.
        SkyHanniRenderWorldEvent frame = new SkyHanniRenderWorldEvent(1);
        SkyHanniEvents.INSTANCE.post(frame);
        assertTrue(frame.drawn.stream().anyMatch(drawn -> drawn.text().equals("Visible-chat waypoint")));

        // The player stands a few blocks from the chat waypoint (X 652 against 650) while the area
        // line switches to Dragon's Lair. The confirmed lair is reported at the player's own entry
        // position, not at the chat coordinates.
        at(652, 121, 351);
        Utils.STRING_SCOREBOARD.set(0, " ⏣ Dragon's Lair");
        String entry = text(Host.execute("tick 20"));
        assertTrue(entry.contains("DRAGON'S LAIR CONFIRMED at entry X 652 Y 121 Z 351."), entry);
        assertTrue(text(Host.execute("/dragonlair waypoint")).startsWith("Confirmed Dragon's Lair at X 652"));
        // Restores the mining area line that the other tests expect.
        area("Mithril Deposits");
    }

    @Test
    void commandsAnswer() {
        assertEquals("Dragon's Lair diagnostics", Host.execute("/dragonlair debug").getFirst());
        // The self-test puts in a simulated target, and the HUD marks its confidence line with
        // TEST.
        assertTrue(text(Host.execute("/dragonlair test")).contains("Self-test active: simulated target near X 684, Y 132, Z 232."));
        assertTrue(text(Host.execute("render")).contains("TEST Confidence"));
        assertEquals(List.of("Dragon's Lair triangulation reset."), Host.execute("/dragonlair reset"));
        assertTrue(Host.execute("/dragonlair status").getFirst().startsWith("Listening for dragon roars"));
        assertTrue(Host.execute("/dragonlair coverage").getFirst().startsWith("3D coverage "));
        assertEquals(List.of("Dragon's Lair 3D search coverage reset."), Host.execute("/dragonlair coverage reset"));
        assertEquals(List.of("[chat] [Dragon Lair] Manual waypoint set near X 10 Y 20 Z 30."), Host.execute("/dragonlair waypoint 10 20 30"));
        // Y 300 is refused by the command's 255 bound, so the waypoint set just before is the only
        // one.
        assertTrue(Host.execute("/dragonlair waypoint 10 300 30").getFirst().contains("Integer must not be more than 255"));
        assertEquals(List.of("[chat] [Dragon Lair] Dragon's Lair waypoint cleared."), Host.execute("/dragonlair waypoint clear"));
        // After clear there is nothing pending, so accept reports that instead of setting
        // anything.
        assertTrue(text(Host.execute("/dragonlair waypoint accept")).contains("No pending Dragon's Lair coordinates"));
        assertEquals(List.of("Sound calibration has not been started."), Host.execute("/dragonlair calibrate"));
        // Calibration starts at the player's current spot, the X 600 Y 120 Z 300 from setup.
        assertTrue(text(Host.execute("/dragonlair calibrate start")).contains("Sound calibration started around X 600 Y 120 Z 300."));
        SkyHanniEvents.INSTANCE.post(new PlaySoundEvent("entity.ender_dragon.flap", new LorenzVec(700, 110, 420), 1, 1, 100));
        // The flap sounds come from the same place, yet the reported range is 0 to 50. The
        // distances are the player's offset from the calibration start: 0 for the first sound, and
        // hypot(30, 40) = 50 after moving to X 630 Z 340.
        at(630, 120, 340);
        SkyHanniEvents.INSTANCE.post(new PlaySoundEvent("entity.ender_dragon.flap", new LorenzVec(700, 110, 420), 1, 1, 100));
        assertTrue(text(Host.execute("/dragonlair calibrate stop")).contains("Sound calibration stopped: 2 sound(s), heard from 0.0 to 50.0 blocks"));
        assertTrue(Host.execute("/dragonlair calibrate status").getFirst().startsWith("Sound calibration stopped"));
        assertTrue(text(Host.execute("/dragonlair calibrate reset")).contains("Sound-range calibration reset."));
        // debuglog and toggle flip state on each call, so each pair returns the setting to where
        // it began. The last toggle leaves the finder enabled for later tests.
        assertEquals(List.of("Dragon-like sound logging enabled."), Host.execute("/dragonlair debuglog"));
        assertEquals(List.of("Dragon-like sound logging disabled."), Host.execute("/dragonlair debuglog"));
        assertEquals(List.of("Dragon's Lair finder disabled."), Host.execute("/dragonlair toggle"));
        assertEquals(List.of("Dragon's Lair finder is disabled."), Host.execute("/dragonlair"));
        assertEquals(List.of("Dragon's Lair finder enabled."), Host.execute("/dragonlair toggle"));
    }

    @Test
    void walkingAndLookingAroundCoverTheSearchGrid() {
        // The walk takes 10 steps, 4 blocks apart along X (600 to 636), at a fixed pitch. Yaw
        // turns 36° per step to sweep a full circle, with 8 ticks per step. The 9 gaps of 4 blocks
        // give the "36 blocks travelled" the pattern expects.
        Host.execute("/dragonlair coverage reset");
        Minecraft.getInstance().player.xRot = 10;
        for (int step = 0; step < 10; step++) {
            at(600 + step * 4, 124, 312);
            Minecraft.getInstance().player.yRot = step * 36;
            Host.execute("tick 8");
        }
        String coverage = Host.execute("/dragonlair coverage").getFirst();
        // The pattern needs at least one cell credited to the route and one to visibility, not
        // only a nonzero total.
        assertTrue(coverage.matches("3D coverage \\d+% \\(\\d+/\\d+; route [1-9]\\d*, visible [1-9]\\d*\\).* 36 blocks travelled\\..*"), coverage);
        assertTrue(text(Host.execute("render")).contains("Coverage "));
        SkyHanniRenderWorldEvent frame = new SkyHanniRenderWorldEvent(1);
        SkyHanniEvents.INSTANCE.post(frame);
        // The overlay must draw more than one box, and its first label must be a look or
        // next-viewpoint hint with a placement count.
        assertTrue(frame.boxes.size() > 1 && frame.drawn.getFirst().text().matches("(Look here|Next viewpoint): up to \\d+ placements"));
    }

    @Test
    void coveragePreviewRotatesZoomsAndCloses() {
        // A manual waypoint is set first so the preview has a landmark whose label can be tracked
        // as the view changes.
        Host.execute("/dragonlair waypoint 700 110 420");
        Host.execute("/dragonlair coverage preview");
        assertInstanceOf(DragonLairCoveragePreviewScreen.class, Minecraft.getInstance().gui.screen());
        List<String> first = Host.execute("render");
        // Render lines read "(x,y) #colour text", so the heading is checked at its exact screen
        // spot.
        assertTrue(first.contains("(8,7) #F1F5F9 Dragon's Lair 3D Coverage") && text(first).contains("Manual waypoint"), text(first));
        // Clicking and dragging turns the view, which moves the waypoint label's screen position
        // away from the first frame.
        Host.execute("click 200 120");
        Host.execute("drag 260 140");
        List<String> turned = Host.execute("render");
        assertNotEquals(waypointLabel(first), waypointLabel(turned));
        // This key brings the view back to where it started, so the label line matches the first
        // frame again. Scrolling then zooms it away once more.
        Host.execute("press 82");
        assertEquals(waypointLabel(first), waypointLabel(Host.execute("render")));
        Host.execute("scroll 200 120 3");
        assertNotEquals(waypointLabel(first), waypointLabel(Host.execute("render")));
        // This key turns landmarks off, so the waypoint label disappears. The click near the
        // top-right corner then closes the screen.
        Host.execute("press 76");
        assertTrue(text(Host.execute("render")).contains("Landmarks: off") && !text(Host.execute("render")).contains("#D9A7FF Manual waypoint"));
        Host.execute("click 440 15");
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void panelIsInTheHudLayoutEditorAndWarnsOfMutedHostileSounds() {
        // The layout editor shows the finder panel with sample content, including a fixed
        // confidence figure, even though no sounds have been heard.
        Host.execute("key key.skyblockcompanion.open_hud_layout_editor");
        Host.execute("tick");
        String editor = text(Host.execute("render"));
        assertTrue(editor.contains("Dragon's Lair Finder") && editor.contains("Confidence 78%"), editor);
        Host.execute("press 256");

        // With hostile volume at zero, both the HUD and the debug report warn about it. Clearing
        // the map afterwards keeps the muted volume from reaching other tests.
        Minecraft.getInstance().options.soundVolumes.put(SoundSource.HOSTILE, 0.0F);
        Host.execute("tick 20");
        assertTrue(text(Host.execute("render")).contains("#FF7777 Enable Hostile Creatures volume."));
        assertTrue(Host.execute("/dragonlair debug").contains("Hostile volume: 0%"));
        Minecraft.getInstance().options.soundVolumes.clear();
    }

    /**
     * The whole line, including its "(x,y)" prefix, is compared, so two frames differ exactly when
     * the label moved on screen. orElseThrow fails the test if the label is missing.
     */
    private static String waypointLabel(List<String> frame) {
        return frame.stream().filter(line -> line.endsWith("#D9A7FF Manual waypoint")).findFirst().orElseThrow();
    }
}
