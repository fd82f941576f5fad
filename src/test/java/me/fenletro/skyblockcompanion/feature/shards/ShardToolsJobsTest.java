/*
 * Drives the shard tools through a booted game host the way a player would: it types commands,
 * presses keys, clicks at the coordinates of drawn text and ticks, and then asserts on the
 * rendered text frames and on the shared ShardConfig. start builds the shared world once. Every
 * test reads and changes the same static config and pins, so a test that pins something unpins it
 * again before it ends. Each frame is a list of drawn-text lines, and the click and shown helpers
 * look lines up through ShardTestData.line.
 */
package me.fenletro.skyblockcompanion.feature.shards;

import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.line;
import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.renderUntil;
import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.shard;
import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.valueOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.hysky.skyblocker.skyblock.item.tooltip.info.TooltipInfoType;
import de.hysky.skyblocker.skyblock.itemlist.ItemRepository;
import de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockCraftingRecipe;
import de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockMobDropRecipe;
import de.hysky.skyblocker.utils.BazaarProduct;
import de.hysky.skyblocker.utils.Utils;
import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.shards.ui.BazaarCraftFlipScreen;
import me.fenletro.skyblockcompanion.feature.shards.ui.ShardFusionTreeScreen;
import me.fenletro.skyblockcompanion.feature.shards.ui.ShardOverlayBridge;
import net.azureaaron.dandelion.impl.DandelionScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shard screens, side panels, pinned HUDs and launchers as a player meets them. Besides the
 * shard world of ShardTestData there are two crafting recipes: 2 Gem (Bazaar) make a Gem Block
 * (Bazaar), and a Rune (auction house only) makes a Rune Sword (auction house only). Tiger drops
 * from the Tiger mob.
 */
class ShardToolsJobsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws IOException {
        // The dataset has to be on disk before Host.boot reads from dir, so writing it comes
        // first.
        ShardTestData.writeDataset(dir);
        ShardTestData.setUpShards();
        // The existing Bazaar map is copied rather than replaced, so the shard prices set up just
        // above survive next to GEM and BLOCK.
        Map<String, BazaarProduct> bazaar = new HashMap<>(TooltipInfoType.BAZAAR.data);
        bazaar.put("GEM", ShardTestData.product("GEM", 10, 8));
        bazaar.put("BLOCK", ShardTestData.product("BLOCK", 30, 25));
        TooltipInfoType.BAZAAR.data = bazaar;
        // Lowest BINs are replaced outright, so RUNE and SWORD are the only auction-house prices;
        // the sword sells for 100 against a 5-coin rune.
        TooltipInfoType.LOWEST_BINS.data = Map.of("RUNE", 5.0, "SWORD", 100.0);
        ItemRepository.recipes = List.of(
                new SkyblockCraftingRecipe(List.of(item("GEM", "Gem", 2)), item("BLOCK", "Gem Block", 1), Component.empty()),
                new SkyblockCraftingRecipe(List.of(item("RUNE", "Rune", 1)), item("SWORD", "Rune Sword", 1), Component.empty()),
                new SkyblockMobDropRecipe(Component.literal("Tiger"), List.of(item("ATTRIBUTE_SHARD_TIGER;1", "Tiger Shard", 1)),
                        List.of(Component.literal("Found in the Galatea jungle"))));
        // Called after the recipe list is assigned, so the import sees the two crafts and the
        // Tiger drop.
        ItemRepository.finishImport();
        Utils.onSkyblock = true;
        Host.boot(dir);
        // The optimizer panel (issue 6) stays out of the way of these panels.
        ConfigManager.get().shards.showAttachedPanel = false;
    }

    /**
     * Builds a player head of the given count and display name whose custom data carries the
     * SkyBlock id, which is how the recipes and prices are matched to items.
     */
    static ItemStack item(String id, String name, int count) {
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD, count, name);
        stack.set(DataComponents.CUSTOM_DATA, new CustomData(Map.of("id", id)));
        return stack;
    }

    /**
     * Returns the screen the game client currently shows, or null when no screen is open.
     */
    static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** Clicks the text drawn in the frame (a button's label, a row's key). */
    static List<String> click(List<String> frame, String text) {
        // The click lands one pixel inside the text's top-left corner, so it hits the widget drawn
        // under the label.
        ShardTestData.Line line = line(frame, text);
        assertTrue(line != null, "No " + text + " in\n" + String.join("\n", frame));
        Host.execute("click " + (line.x() + 1) + " " + (line.y() + 1));
        return Host.execute("render");
    }

    /**
     * Renders until the first text appears, then requires all the others in that same frame, so
     * the assertions check one consistent frame.
     */
    static List<String> shown(String... texts) {
        List<String> frame = renderUntil(texts[0]);
        for (String text : texts) {
            assertTrue(line(frame, text) != null, "No " + text + " in\n" + String.join("\n", frame));
        }
        return frame;
    }

    /** On the tree screen: search for Tiger, select it and wait for its routes. */
    static List<String> tigerRoutes() {
        // Clicking the empty text gives focus to the search field, so the typed query lands there.
        click(Host.execute("render"), "");
        Host.execute("type tiger");
        click(Host.execute("render"), "Tiger");
        return renderUntil("Selected tree");
    }

    @Test
    void shardtoolsPrintsUsageAndOpensEachScreenOnTheNextTick() {
        // A bare command only prints its usage text and opens no screen.
        assertTrue(Host.execute("/shardtools").contains("Usage: /shardtools trees|bazaar"));
        for (String command : List.of("/shardtools trees", "/shardtree", "/shardtools bazaar", "/bazaarflipper")) {
            Minecraft.getInstance().gui.setScreen(null);
            Host.execute(command);
            // The command only schedules the screen; it shows up after exactly one tick.
            assertNull(screen());
            Host.execute("tick");
            assertEquals(command.contains("bazaar") ? "Bazaar Crafting Flipper" : "Shard Fusion Trees", screen().getTitle().getString());
            // Key 256 is GLFW Escape, which closes a screen that has no parent.
            Host.execute("press 256");
            assertNull(screen());
        }
    }

    @Test
    void treeScreenSearchesShowsSourcesAndRoutesPinsSwitchesModesAndGoesBack() {
        ShardConfig config = ConfigManager.get().shards;
        Screen box = ShardTestData.openContainer("Hunting Box").screen();
        ShardOverlayBridge.openShardTreeScreen(box);
        shown("Crafting routes", "Grouper", "Newt", "Tiger");
        click(Host.execute("render"), "");
        Host.execute("type tig");
        List<String> frame = Host.execute("render");
        // The query "tig" keeps Tiger in the list and filters Newt out.
        assertTrue(line(frame, "Tiger") != null && line(frame, "Newt") == null, String.join("\n", frame));
        // Clicks the filtered list entry by coordinates to select Tiger.
        Host.execute("click 20 85");
        frame = shown("Mob/drop source: Tiger", "Found in the Galatea jungle", "Click to inspect");

        // Pinning shows the pinned-fusion HUD line at once, and the button label flips to Unpin.
        frame = click(frame, "Pin tree");
        assertTrue(line(frame, "Unpin tree") != null && line(frame, "Pinned fusion: Tiger") != null, String.join("\n", frame));
        frame = click(frame, "Unpin tree");
        assertTrue(line(frame, "Pin tree") != null && line(frame, "Pinned fusion: Tiger") == null, String.join("\n", frame));
        boolean valueMode = config.advisorUseSellOfferPrices;
        boolean rankMode = config.advisorEasyMode;
        // The value button names the current mode, so its label before and after the click shows
        // which way the setting flipped.
        frame = click(frame, valueMode ? "Value: Offer" : "Value: Instant");
        assertTrue(config.advisorUseSellOfferPrices != valueMode && line(frame, valueMode ? "Value: Instant" : "Value: Offer") != null);
        Host.execute("click 10 14"); // the Rank button reaches past the left edge of a 480-wide window
        assertTrue(config.advisorEasyMode != rankMode && line(Host.execute("render"), rankMode ? "Rank: Profit" : "Rank: Farm rate") != null);
        int top = line(renderUntil("Selected tree"), "Where to get it").y();
        // Scrolling down moves "Where to get it" up or off the panel; Refresh must put it back at
        // its original y.
        Host.execute("scroll 300 150 -1");
        Host.execute("render");
        frame = Host.execute("render");
        assertTrue(line(frame, "Where to get it") == null || line(frame, "Where to get it").y() < top, String.join("\n", frame));
        click(frame, "Refresh");
        assertEquals(top, line(renderUntil("Selected tree"), "Where to get it").y());
        // With 6 Groupers the left input's 5 leave only 1 for the right one, so 4 must be bought.
        Minecraft.getInstance().player.getInventory().setItem(0, shard("Grouper", 6));
        // The inventory is only rescanned every inventoryScanIntervalTicks ticks, so the test
        // ticks through one full interval before asking for a refresh.
        for (int tick = 0; tick < config.inventoryScanIntervalTicks; tick++) {
            Host.execute("tick");
        }
        click(frame, "Refresh");
        frame = renderUntil("Selected tree");
        ShardTestData.Line route = line(frame, "5× Grouper + 5× Grouper → 1× Tiger");
        ShardTestData.Line cost = line(frame, "1 step(s) · " + (config.advisorUseSellOfferPrices ? "480" : "400") + " input");
        // The cost summary is drawn on the row exactly 12 pixels below its route line, and the
        // cost depends on the price mode chosen above.
        assertTrue(cost != null && cost.y() == route.y() + 12, String.join("\n", frame));
        // Ten Groupers cover both inputs of 5, so nothing has to be bought any more.
        Minecraft.getInstance().player.getInventory().setItem(0, shard("Grouper", 10));
        for (int tick = 0; tick < config.inventoryScanIntervalTicks; tick++) {
            Host.execute("tick");
        }
        click(frame, "Refresh");

        click(frame, "Bazaar");
        assertInstanceOf(BazaarCraftFlipScreen.class, screen());
        Host.execute("press 256");
        // Escape from the Bazaar screen returns to the Hunting Box, so the parent is carried
        // across the switch from the tree screen.
        assertSame(box, screen());
    }

    @Test
    void bazaarScreenPricesRecipesInEachModeSearchesPinsAndSwitchesToShards() {
        ShardConfig config = ConfigManager.get().shards;
        ShardOverlayBridge.openBazaarFlipScreen(null);
        List<String> frame = shown("Gem Block", "Purchase cost", "Bazaar tax", "Net profit", "Margin");
        // Instant buy prices the Gem Block's 2 Gems at 10 each, giving 20 coins.
        assertEquals("20 coins", valueOf(frame, "Purchase cost"));
        // The Rune Sword is hidden while inputs and outputs are limited to the Bazaar, because its
        // rune and sword are auction-house items.
        assertNull(line(frame, "Rune Sword"));

        click(frame, "Buy: Instant");
        // With buy orders the same 2 Gems cost 2 × 8 = 16 coins.
        frame = renderUntil("16 coins");
        assertTrue(config.marketUseBuyOrderPrice);
        click(frame, "Bazaar: Instant");
        assertTrue(config.marketUseSellOfferPrice);
        click(frame, "Inputs: Bazaar");
        click(Host.execute("render"), "Outputs: Bazaar");
        // After the source toggles, the AH-only Rune Sword is listed too, and every button label
        // shows its new mode.
        frame = shown("Rune Sword", "Gem Block", "Outputs: Bazaar + AH", "Inputs: Any", "Bazaar: Offer", "Buy: Order");

        click(frame, "");
        Host.execute("type sword");
        frame = Host.execute("render");
        assertNull(line(frame, "Gem Block"));
        // An auction-house output reports its fees as not modelled instead of a number.
        assertEquals("Not modelled", valueOf(frame, "Auction fees"));
        frame = click(frame, "Pin");
        // Pinning stores the recipe id in the config list, and unpinning removes it again.
        assertEquals(List.of("sword_1"), config.pinnedBazaarFlipRecipeIds);
        frame = click(frame, "Unpin");
        assertEquals(List.of(), config.pinnedBazaarFlipRecipeIds);
        assertTrue(line(frame, "Pin") != null);

        click(frame, "Shards");
        assertInstanceOf(ShardFusionTreeScreen.class, screen());
    }

    @Test
    void sidePanelsOnShardMenusPinRoutesOpenBrowsersAndHaveWorkingHeaders() {
        ShardConfig config = ConfigManager.get().shards;
        Screen box = ShardTestData.openContainer("Hunting Box", shard("Newt", 1, "Owned: 10 Shards")).screen();
        // The Newt owned in the box drives the side panels; this line waits until both panels and
        // all their sections are drawn.
        List<String> frame = shown("Newt → Tiger ×1", "Shard Fusion Trees", "Bazaar Crafting Flips", "Partner ranking:",
                "Value basis:", "Other profitable one-step uses", "Best craft-and-resell recipes");
        frame = click(frame, "Tiger");
        // In the side panel, clicking a route pins it and clicking it again unpins it.
        frame = click(renderUntil("click to pin"), "5× Grouper + 2× Newt → 1× Tiger");
        assertTrue(line(frame, "Pinned fusion: Tiger") != null, String.join("\n", frame));
        frame = click(frame, "5× Grouper + 2× Newt → 1× Tiger");
        assertNull(line(frame, "Pinned fusion: Tiger"));
        boolean valueMode = config.advisorUseSellOfferPrices;
        // The header line itself acts as a toggle for the value basis.
        click(frame, "Value basis:");
        assertNotEquals(valueMode, config.advisorUseSellOfferPrices);

        click(frame, "Full browser:");
        assertInstanceOf(ShardFusionTreeScreen.class, screen());
        Host.execute("press 256");
        click(Host.execute("render"), "Full flipper:");
        assertInstanceOf(BazaarCraftFlipScreen.class, screen());
        Host.execute("press 256");
        assertSame(box, screen());

        frame = Host.execute("render");
        ShardTestData.Line title = line(frame, "Bazaar Crafting Flips");
        Host.execute("click " + (title.x() + 1) + " " + (title.y() + 1));
        // Pressing one pixel inside the title and dragging to x − 9 moves the mouse by −10, so the
        // whole panel shifts left by 10.
        Host.execute("drag " + (title.x() - 9) + " " + (title.y() + 1));
        frame = Host.execute("render");
        assertEquals(title.x() - 10, line(frame, "Bazaar Crafting Flips").x(), String.join("\n", frame));
        // The gear is found among the parsed frame lines as a "⚙" drawn one pixel below the title
        // row.
        ShardTestData.Line settings = frame.stream().filter(text -> text.startsWith("(")).map(ShardTestData.Line::parse)
                .filter(text -> text.text().equals("⚙") && text.y() == title.y() + 1).findFirst().orElseThrow();
        Host.execute("click " + (settings.x() + 1) + " " + (settings.y() + 1));
        assertInstanceOf(DandelionScreen.class, screen());
        Host.execute("press 256");
        assertSame(box, screen());
        frame = Host.execute("render");
        click(frame, "_");
        // Either panel's "_" may be the one clicked first, so the test only requires that one of
        // them collapsed.
        assertTrue(config.advisorPanelCollapsed || config.marketPanelCollapsed);
        click(Host.execute("render"), "X");
        // "X" hides a panel, so at least one of the two panels is now switched off.
        assertFalse(config.showFusionAdvisorPanel && config.showMarketFlipPanel);

        ShardTestData.openContainer("Shard Fusion");
        assertTrue(line(Host.execute("render"), "Shard Fusion") != null);
    }

    @Test
    void pinnedHudsAndLaunchersDrawOpenScreensAndAppearInTheLayoutEditor() {
        ShardConfig config = ConfigManager.get().shards;
        ShardOverlayBridge.openBazaarFlipScreen(null);
        click(renderUntil("Gem Block"), "Gem Block");
        click(Host.execute("render"), "Pin");
        // Opening a Bazaar submenu shows the pinned-flips HUD together with the launcher button.
        Screen bazaar = ShardTestData.openContainer("Bazaar ➜ Mining").screen();
        List<String> frame = shown("Pinned Bazaar flips", "Gem Block", "Current configured buy/sell modes", "Bazaar Flipper");
        // Clearing the pins through the config directly leaves no pinned flip behind for later
        // tests.
        config.pinnedBazaarFlipRecipeIds = List.of();
        click(frame, "Bazaar Flipper");
        // A launcher opens its screen one tick later, just like the commands.
        Host.execute("tick");
        assertInstanceOf(BazaarCraftFlipScreen.class, screen());
        Host.execute("press 256");
        assertSame(bazaar, screen());

        ShardTestData.openContainer("Hunting Box");
        click(renderUntil("Shard Trees"), "Shard Trees");
        Host.execute("tick");
        assertInstanceOf(ShardFusionTreeScreen.class, screen());
        click(tigerRoutes(), "Pin tree");
        Minecraft.getInstance().gui.setScreen(null);
        assertTrue(line(Host.execute("render"), "Pinned fusion: Tiger") != null);
        ShardTestData.openContainer("Hunting Box");
        // With the box open, two drawn lines end with the pinned title, against one when no screen
        // is open.
        assertEquals(2, Host.execute("render").stream().filter(text -> text.endsWith("Pinned fusion: Tiger")).count());
        ShardOverlayBridge.openShardTreeScreen(null);
        // Unpinning here leaves no pinned fusion, so the layout editor falls back to its "Example
        // Shard" placeholder.
        click(tigerRoutes(), "Unpin tree");

        Minecraft.getInstance().gui.setScreen(null);
        // The key binding likewise needs a tick before the layout editor appears, and the editor
        // lists every pinned HUD and launcher.
        Host.execute("key key.skyblockcompanion.open_hud_layout_editor");
        Host.execute("tick");
        shown("Arrange HUD", "Pinned fusion: Example Shard", "Pinned Bazaar flips", "Shard Trees", "Bazaar Flipper");
    }
}
