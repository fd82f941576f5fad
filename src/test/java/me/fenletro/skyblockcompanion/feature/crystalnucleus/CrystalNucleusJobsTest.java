/*
 * Tests the Crystal Nucleus assistant end to end on a booted host, feeding it only what the game
 * would: scoreboard area lines, chat messages, inventory items, player position and water state.
 * The text each step prints is read back from the host's output. Every test starts from the same
 * Jungle position, empty slot and freshly reset state, because the booted client is shared. The
 * tests check that chat, area changes and /nucleus commands all update one shared state, which
 * then shows up in chat replies, the HUD panel, world labels and the layout editor.
 */
package me.fenletro.skyblockcompanion.feature.crystalnucleus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import de.hysky.skyblocker.utils.Utils;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrystalNucleusJobsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        Host.boot(dir);
        // Marks the client as being on SkyBlock for every test in the class.
        Utils.onSkyblock = true;
    }

    /**
     * The shared player and the nucleus state carry over between tests, so each test restores the
     * position, the empty slot, the Jungle area and a reset state, then ticks once.
     */
    @BeforeEach
    void inTheJungle() {
        Minecraft.getInstance().gui.setScreen(null);
        Minecraft.getInstance().player.position = new Vec3(200, 80, 700);
        Minecraft.getInstance().player.getInventory().setItem(0, ItemStack.EMPTY);
        area("Jungle");
        Host.execute("/nucleus reset");
        Host.execute("tick");
    }

    /**
     * Replaces the scoreboard with one area line in the " ⏣ name" form and runs 20 ticks,
     * returning everything printed meanwhile, so an area change can be seen in chat.
     */
    static String area(String name) {
        Utils.STRING_SCOREBOARD.clear();
        Utils.STRING_SCOREBOARD.add(" ⏣ " + name);
        return String.join("\n", Host.execute("tick 20"));
    }

    static String run(String line) {
        return String.join("\n", Host.execute(line));
    }

    @Test
    void enteringAStructureSavesItsWaypointAndMarksTheNextTarget() {
        // The waypoint is saved at the player position set in the per-test setup, (200, 80, 700).
        assertTrue(area("Goblin Queen's Den").contains("[Nucleus] Goblin Queen's Den saved at X 200 Y 80 Z 700 (visible location entry)."));
        SkyHanniRenderWorldEvent frame = new SkyHanniRenderWorldEvent(1);
        // Posting a render event by hand collects the world labels in frame.drawn without a real
        // frame.
        SkyHanniEvents.INSTANCE.post(frame);
        assertEquals(List.of("Nucleus: Goblin Queen's Den"), frame.drawn.stream().map(drawn -> drawn.text()).toList());
    }

    @Test
    void chatAndInventoryDriveTheCrystalRowsAndNextStep() {
        assertTrue(run("chat You found the Amber Crystal!").contains("[Nucleus] Amber Crystal marked obtained."));
        assertTrue(run("chat You placed the Amber Crystal in the Crystal Nucleus!").contains("[Nucleus] Amber Crystal marked placed."));
        // The same "found" message after the crystal is placed prints nothing, so a later chat
        // line does not move a crystal back to obtained.
        assertEquals("", run("chat You found the Amber Crystal!"));
        assertTrue(run("chat King's Scent is active!").contains("King's Scent timer started for 20 minutes."));
        run("chat You returned the Scavenged Lapis Sword to the Keeper.");
        run("chat You delivered the Electron Transmitter to Professor Robot.");
        run("chat Bal has been defeated!");
        String hud = run("render");
        assertTrue(hud.contains("Crystal Nucleus Assistant") && hud.contains("[✓] Amber") && hud.contains("[ ] Topaz"), hud);
        // Each of the three messages above advances exactly one counter: 1 of 4 tools, 1 of 6
        // parts, and Bal defeated.
        assertTrue(hud.contains("1/4 tools") && hud.contains("1/6 parts") && hud.contains("Bal defeated"), hud);
        assertTrue(hud.contains("Amethyst: obtain a Jungle Key."), hud);

        // A player head named Jungle Key in slot 0 meets the key requirement, so the Amethyst step
        // moves on to the temple.
        Minecraft.getInstance().player.getInventory().setItem(0, new ItemStack(Items.PLAYER_HEAD, 1, "§5Jungle Key"));
        assertTrue(area("Jungle Temple").contains("Jungle Temple saved at"));
        // The "..." shows that the HUD cuts long step text short.
        assertTrue(run("render").contains("Amethyst: finish the Jungle Temple and cla..."));
        assertTrue(run("chat You died!").contains("[Nucleus] Jungle Temple failure recorded. Total: 1."));
    }

    @Test
    void waterWarnsWhileKingsScentIsActive() {
        run("/nucleus scent 5");
        // inWater is set on the shared player, so the finally block must clear it, or later tests
        // would start in water.
        Minecraft.getInstance().player.inWater = true;
        try {
            assertTrue(run("tick").contains("[Nucleus] Water removes King's Scent. Local timer cleared."));
            // The first tick in water clears the timer, so the next five ticks print nothing more.
            assertTrue(run("tick 5").isEmpty());
        } finally {
            Minecraft.getInstance().player.inWater = false;
        }
    }

    @Test
    void commandsChangeTheSameStateAndRejectBadNames() {
        // Before a run is started, the run time is shown as --:--.
        assertTrue(run("/nucleus").startsWith("Crystal Nucleus: Crystal Hollows\nRun: --:-- | next: Amber: obtain a Goblin Egg."));
        assertEquals("[chat] [Nucleus] Jade Crystal marked obtained.", run("/nucleus crystal jade obtained"));
        assertTrue(run("/nucleus status").contains("Jade: Obtained"));
        assertEquals("Unknown crystal or state: ruby placed.", run("/nucleus crystal ruby placed"));
        assertEquals("[chat] [Nucleus] Mines of Divan saved at X 200 Y 80 Z 700 (manual).", run("/nucleus waypoint save divan"));
        // Explicit coordinates take the place of the player position used by the save above.
        assertEquals("[chat] [Nucleus] Khazad-dûm saved at X 500 Y 60 Z 500 (manual).", run("/nucleus waypoint save khazad 500 60 500"));
        assertTrue(run("/nucleus waypoint save castle").startsWith("Unknown structure: castle."));
        assertEquals("[chat] [Nucleus] Khazad-dûm waypoint cleared.", run("/nucleus waypoint clear khazad"));
        // Clearing an already cleared waypoint reports that none was saved instead of failing.
        assertEquals("[chat] [Nucleus] No Khazad-dûm waypoint was saved.", run("/nucleus waypoint clear khazad"));
        assertTrue(run("/nucleus waypoint clear castle").startsWith("Unknown structure: castle."));
        assertEquals("[chat] [Nucleus] King's Scent timer started for 20 minutes.", run("/nucleus scent"));
        assertEquals("[chat] [Nucleus] King's Scent timer cleared.", run("/nucleus scent clear"));
        assertEquals("[chat] [Nucleus] Jungle Temple attempt timer started.", run("/nucleus temple start"));
        assertEquals("[chat] [Nucleus] Jungle Temple failure recorded. Total: 1.", run("/nucleus temple fail"));
        assertEquals("[chat] [Nucleus] Metal Detector distance recorded: 12.3 (baseline).", run("/nucleus detector 12.3"));
        // The first reading is the baseline, and a smaller one is reported as closer; the whole
        // number 9 is formatted as 9.0.
        assertEquals("[chat] [Nucleus] Metal Detector distance recorded: 9.0 (closer).", run("/nucleus detector 9"));
        assertTrue(run("render").contains("Detector 9.0 closer"));
        assertEquals("[chat] [Nucleus] Crystal Nucleus run timer started.", run("/nucleus run"));
        assertEquals("[chat] [Nucleus] Crystal Nucleus run state reset for this lobby.", run("/nucleus reset"));
        // Reset returns the crystal that was marked obtained earlier in this test to Missing.
        assertTrue(run("/nucleus status").contains("Jade: Missing"));
    }

    @Test
    void panelIsInTheHudLayoutEditor() {
        Host.execute("key key.skyblockcompanion.open_hud_layout_editor");
        Host.execute("tick");
        String editor = run("render");
        // Render lines take the form "(x,y) #colour text", so this pins the panel's default
        // position and colour in the editor preview.
        assertTrue(editor.contains("(19,193) #9BE5FF Crystal Nucleus Assistant") && editor.contains("[+] Jade"), editor);
        Host.execute("press 256");
    }
}
