/*
 * Four ordered tests share one booted host, the written dataset and the config, and later tests
 * rely on state left by earlier ones, such as the Hunting Box contents and the saved config. They
 * cover valuing owned shards, panel input and its persistence, checking fusion menus against
 * recipes, and a SkyHanni fusion event updating the box cache and listeners. Panel text is found
 * through ShardTestData's line, valueOf and renderUntil helpers. The last test reaches the live
 * ShardFeature by reflection through ShardOverlayBridge's static overlay field.
 */
package me.fenletro.skyblockcompanion.feature.shards;

import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.line;
import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.renderUntil;
import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.shard;
import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.valueOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.events.item.ShardEvent;
import at.hannibal2.skyhanni.events.item.ShardSource;
import at.hannibal2.skyhanni.features.inventory.attribute.AttributeShardsData;
import at.hannibal2.skyhanni.features.inventory.attribute.CurrentFusionData;
import at.hannibal2.skyhanni.features.inventory.attribute.FusionData;
import at.hannibal2.skyhanni.features.inventory.attribute.FusionShard;
import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.shards.model.ResolvedFusionMutation;
import me.fenletro.skyblockcompanion.feature.shards.ui.ShardOverlayBridge;
import net.minecraft.world.SimpleContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The shard optimizer as a player meets it: the panel beside a Hunting Box or fusion menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShardOptimizerJobsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws IOException {
        ShardTestData.writeDataset(dir);
        ShardTestData.setUpShards();
        Host.boot(dir);
        ShardTestData.onlyTheOptimizerPanel();
    }

    @Test
    @Order(1)
    void panelValuesTheOwnedShardsAndShowsTheBestPath() {
        ShardTestData.openContainer("Hunting Box", shard("Newt", 1, "Owned: 10 Shards"));
        // Waits for the 4.3k total, the 1.5k direct value plus the 2.8k additional value from
        // fusing.
        List<String> frame = renderUntil("4.3k");
        assertTrue(frame.contains("(243,29) #E0E0E0 Shard Optimizer"), String.join("\n", frame));
        assertEquals("1.5k", valueOf(frame, "Direct value"));
        assertEquals("+2.8k", valueOf(frame, "Additional value"));
        assertEquals("20", valueOf(frame, "Detected shards"));
        assertEquals("Live", valueOf(frame, "Box data"));
        assertEquals("now", valueOf(frame, "Snapshot"));
        assertEquals("Local cache (cached)", valueOf(frame, "Recipe data"));

        // A large negative scroll over the panel brings the fusion plan steps into view.
        Host.execute("scroll 300 150 -10");
        frame = Host.execute("render");
        assertTrue(line(frame, "Sell Tiger ×2") != null && line(frame, "Create Tiger ×2") != null, String.join("\n", frame));
        assertTrue(line(frame, "Left: Grouper ×10") != null && line(frame, "Right: Newt ×4") != null, String.join("\n", frame));
    }

    @Test
    @Order(2)
    void panelInputTogglesPricesHighlightsScrollsCollapsesAndMoves() throws IOException {
        // No shards are placed this time, yet the 4.3k total returns, so the panel values the box
        // contents kept from the previous test.
        ShardTestData.openContainer("Hunting Box");
        List<String> frame = renderUntil("4.3k");
        ShardConfig config = ConfigManager.get().shards;

        // Clicking the price-mode row switches to sell-offer prices and saves the config at once;
        // a 1.8k value then appears.
        Host.execute("click 300 " + line(frame, "Price mode").y());
        assertTrue(config.useSellOfferPrices);
        assertTrue(Files.readString(ConfigManager.path()).contains("\"useSellOfferPrices\": true"));
        frame = renderUntil("1.8k");
        assertEquals("Sell offer", valueOf(frame, "Price mode"));
        // A second click switches back, and 1.5k appears again.
        Host.execute("click 300 " + line(frame, "Price mode").y());
        frame = renderUntil("1.5k");
        Host.execute("click 300 " + line(frame, "Recipe data").y());
        assertEquals("Local cache (cached)", valueOf(renderUntil("4.3k"), "Recipe data"));

        int ownedY = line(frame, "Owned shards").y();
        Host.execute("scroll 300 150 -2");
        frame = Host.execute("render");
        // Two scroll steps move the content up by 40, i.e. 20 pixels per step.
        assertEquals(ownedY - 40, line(frame, "Owned shards").y());

        // A click toggles the row's highlight to green, and a second click restores the default
        // colour.
        Host.execute("click 300 " + line(frame, "Grouper ×10").y());
        assertEquals(0x55FF55, line(Host.execute("render"), "Grouper ×10").color());
        Host.execute("click 300 " + line(frame, "Grouper ×10").y());
        assertEquals(0xE0E0E0, line(Host.execute("render"), "Grouper ×10").color());

        Host.execute("scroll 300 150 -10");
        frame = Host.execute("render");
        // Clicking a plan step hides the step that follows it, and a second click shows it again.
        Host.execute("click 300 " + line(frame, "Sell Tiger ×2").y());
        assertEquals(null, line(Host.execute("render"), "Create Tiger ×2"));
        Host.execute("click 300 " + line(frame, "Sell Tiger ×2").y());
        assertTrue(line(Host.execute("render"), "Create Tiger ×2") != null);

        // Pressing on the title at (300,30) and dragging to (250,40) moves the panel by −50, +10,
        // so the title goes from (243,29) to (193,39).
        Host.execute("click 300 30");
        Host.execute("drag 250 40");
        assertEquals(new ShardTestData.Line(193, 39, 0xE0E0E0, "Shard Optimizer"), line(Host.execute("render"), "Shard Optimizer"));
        assertTrue(config.hasCustomPanelPosition(false));
        assertTrue(Files.readString(ConfigManager.path()).contains("\"panelXOther\": " + config.panelXOther));
        // A click with the extra argument 1 clears the custom position, and the panel returns to
        // its default x of 243.
        Host.execute("click 200 60 1");
        assertEquals(243, line(Host.execute("render"), "Shard Optimizer").x());
        assertFalse(config.hasCustomPanelPosition(false));
    }

    @Test
    @Order(3)
    void fusionMenusShowTheNextStepAndBlockARecipeTheMenuDisagreesWith() {
        // A fusion menu whose lore gives the amounts each input requires and marks the output.
        ShardTestData.openContainer("Shard Fusion", shard("Grouper", 1, "Required to fuse: 5"),
                shard("Newt", 1, "Required to fuse: 2"), shard("Tiger", 1, "Click to fuse"));
        List<String> frame = renderUntil("4.3k");
        Host.execute("scroll 300 150 -5");
        // A few ticks let the menu be read before the fusion step is drawn.
        Host.execute("tick 3");
        frame = Host.execute("render");
        assertEquals("Grouper ×5", valueOf(frame, "Left"));
        assertEquals("Newt ×2", valueOf(frame, "Right"));
        assertEquals("Tiger ×1", valueOf(frame, "Output"));
        assertEquals("+2.8k", valueOf(frame, "Expected gain"));
        assertEquals("Ready", valueOf(frame, "Status"));
        assertEquals("Verified", valueOf(frame, "Recipe check"));

        // The confirmation asks for 3 Newts where the dataset says 2: the recipe is blocked and the
        // plan falls back to fusing Groupers alone. SkyHanni tells the Confirm Fusion menu apart.
        AttributeShardsData.INSTANCE.confirmFusionInventory.inside = true;
        // The menu's inputs sit in slots 12 and 14 and its output in slot 31.
        SimpleContainer confirm = ShardTestData.openContainer("Confirm Fusion").container();
        confirm.setItem(12, shard("Grouper", 1, "Required to fuse: 5"));
        confirm.setItem(14, shard("Newt", 1, "Required to fuse: 3"));
        confirm.setItem(31, shard("Tiger", 1));
        Host.execute("tick 8");
        // With the recipe blocked, the total drops and a 2.5k value appears, along with a note
        // about the rejected recipe.
        frame = renderUntil("2.5k");
        assertTrue(frame.stream().anyMatch(text -> text.endsWith("! 1 recipe was rejected by the live")), String.join("\n", frame));
        Host.execute("scroll 300 150 -5");
        assertEquals("Grouper ×5", valueOf(Host.execute("render"), "Right"));
        // Clears the flag so the confirm menu does not stay active for the next test.
        AttributeShardsData.INSTANCE.confirmFusionInventory.inside = false;
    }

    @Test
    @Order(4)
    void aSkyHanniFusionUpdatesTheBoxCacheAndReachesTheListeners() throws ReflectiveOperationException, IOException {
        List<ResolvedFusionMutation> seen = new ArrayList<>();
        // The overlay is static, and the feature is read from the overlay instance, so the
        // listener attaches to the live ShardFeature.
        Field overlay = ShardOverlayBridge.class.getDeclaredField("overlay");
        overlay.setAccessible(true);
        Object panel = overlay.get(null);
        Field feature = panel.getClass().getDeclaredField("shardFeature");
        feature.setAccessible(true);
        ((ShardFeature) feature.get(panel)).registerFusionMutationListener(seen::add);

        // Sets the fusion in progress (5 Groupers with 2 Newts into a Tiger) before the event, so
        // the event can be matched to it.
        FusionData.INSTANCE.currentFusionData = new CurrentFusionData(new FusionShard("ATTRIBUTE_SHARD_GROUPER;1", 5),
                new FusionShard("ATTRIBUTE_SHARD_NEWT;1", 2), "ATTRIBUTE_SHARD_TIGER;1");
        SkyHanniEvents.INSTANCE.post(new ShardEvent("ATTRIBUTE_SHARD_TIGER;1", 1, ShardSource.FUSE));

        assertEquals(1, seen.size());
        // The recorded mutation drops the ATTRIBUTE_ prefix and the ";1" suffix from each id. The
        // observed time is taken from the actual record, since it depends on the clock.
        assertEquals(new ResolvedFusionMutation("SHARD_GROUPER", 5, "SHARD_NEWT", 2, "SHARD_TIGER", 1, seen.getFirst().observedAtMs()),
                seen.getFirst());
        String cache = Files.readString(dir.resolve("config/skyblockcompanion-hunting-box-cache.json"));
        // The box held 10 Newts; the fusion uses 2, leaving 8, and adds 1 Tiger.
        assertTrue(cache.contains("\"SHARD_NEWT\": 8") && cache.contains("\"SHARD_TIGER\": 1"), cache);
    }
}
