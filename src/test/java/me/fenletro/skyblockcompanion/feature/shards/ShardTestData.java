/*
 * Shared fixtures for the shard UI tests. They write the fusion dataset file, fill the shard,
 * Bazaar, inventory and profile-box state the mod reads, build shard items and opened chest
 * screens, and read back printed frames. ShardToolsJobsTest calls writeDataset and setUpShards
 * before booting the host. A frame is a list of strings; only those starting with "(" are text
 * records that Line can parse, and every lookup skips the rest.
 */
package me.fenletro.skyblockcompanion.feature.shards;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import at.hannibal2.skyhanni.config.storage.ProfileSpecificStorage;
import at.hannibal2.skyhanni.data.ProfileStorageData;
import de.hysky.skyblocker.skyblock.hunting.Attribute;
import de.hysky.skyblocker.skyblock.hunting.Attributes;
import de.hysky.skyblocker.skyblock.item.tooltip.info.TooltipInfoType;
import de.hysky.skyblocker.utils.BazaarProduct;
import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * A small shard world: Grouper (5 per fusion, fuses into Tiger), Newt (a Reptile, 2 per fusion)
 * and Tiger, with Bazaar prices, ten Groupers in the inventory and ten Newts in the Hunting Box.
 * Instant sell: 10×100 + 10×50 = 1.5k; two Grouper+Newt fusions give 2 Tigers + 6 Newts = 4.3k.
 */
final class ShardTestData {
    private ShardTestData() {
    }

    /** The fusion dataset the mod reads from its cache file: the three shards plus 47 unowned ones. */
    static void writeDataset(Path gameDir) throws IOException {
        // C1 names Tiger as its ID result, which is what gives the Grouper+Newt fusion; its rate
        // of 30 is the only one given.
        StringBuilder json = new StringBuilder("{\"C1\":{\"name\":\"Grouper\",\"rarity\":\"common\",\"category\":\"Water\",\"id_result\":\"Tiger\",\"rate\":30},"
                + "\"C2\":{\"name\":\"Newt\",\"rarity\":\"common\",\"category\":\"Forest\",\"family\":[\"Reptile\"]},"
                + "\"U1\":{\"name\":\"Tiger\",\"rarity\":\"uncommon\",\"category\":\"Forest\"}");
        // Ids C3 to C49 inclusive make the 47 fillers, all common with no category or family.
        for (int id = 3; id <= 49; id++) {
            json.append(",\"C").append(id).append("\":{\"name\":\"Filler ").append(id).append("\",\"rarity\":\"common\"}");
        }
        // The path is resolved against the game directory passed in, so each test class's temp dir
        // gets its own copy.
        Path file = gameDir.resolve("config/skyblockcompanion/fusion-properties.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.append('}').toString());
    }

    static void setUpShards() {
        // Each attribute ties a display name to SHARD_<NAME>, the same id used as a key in the
        // Bazaar map below.
        Attributes.attributes = List.of(attribute("Grouper"), attribute("Newt"), attribute("Tiger"));
        // Buy price comes first, then sell. Selling at 100, 50 and 2000 gives the class's 1.5k and
        // 4.3k.
        TooltipInfoType.BAZAAR.data = Map.of(
                "SHARD_GROUPER", product("SHARD_GROUPER", 120, 100),
                "SHARD_NEWT", product("SHARD_NEWT", 60, 50),
                "SHARD_TIGER", product("SHARD_TIGER", 2400, 2000));
        // Ten Groupers sit in inventory slot 0. The Newts are counted only through the profile's
        // box storage below.
        Minecraft.getInstance().player.getInventory().setItem(0, shard("Grouper", 10));
        ProfileSpecificStorage storage = new ProfileSpecificStorage();
        storage.profileName = "Apple";
        ProfileSpecificStorage.AttributeShardData newts = new ProfileSpecificStorage.AttributeShardData();
        newts.amountInBox = 10;
        storage.attributeShards.put("Newt", newts);
        ProfileStorageData.INSTANCE.profileSpecific = storage;
    }

    static Attribute attribute(String name) {
        String id = name.toUpperCase();
        // The last id, ATTRIBUTE_SHARD_<NAME>;1, is the form the Tiger mob-drop recipe in
        // ShardToolsJobsTest lists as its drop.
        return new Attribute(name + " Ability", name, id, "SHARD_" + id, "ATTRIBUTE_SHARD_" + id + ";1");
    }

    static BazaarProduct product(String id, double buy, double sell) {
        // Both trailing volumes are fixed at 5 for every product.
        return new BazaarProduct(id, id, OptionalDouble.of(buy), OptionalDouble.of(sell), 5, 5);
    }

    static ItemStack shard(String name, int count, String... lore) {
        // Shards are player heads named "<name> Shard". Each lore line becomes a literal
        // component, for example "Owned: 10 Shards".
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD, count, name + " Shard");
        stack.set(DataComponents.LORE, new ItemLore(List.of(lore).stream().map(line -> (Component) Component.literal(line)).toList()));
        return stack;
    }

    /** The other shard panels and launchers are switched off so clicks reach the optimizer panel. */
    static void onlyTheOptimizerPanel() {
        ShardConfig config = ConfigManager.get().shards;
        config.showFusionAdvisorPanel = false;
        config.showMarketFlipPanel = false;
        config.showShardTreeLauncher = false;
        config.showBazaarFlipperLauncher = false;
    }

    /** The server opens a large chest with these items in its first slots, as the game shows it. */
    static Opened openContainer(String title, ItemStack... items) {
        // 54 slots is the six-row large chest; items fill from slot 0 and the remaining slots stay
        // empty.
        SimpleContainer container = new SimpleContainer(54);
        for (int slot = 0; slot < items.length; slot++) {
            container.setItem(slot, items[slot]);
        }
        Minecraft minecraft = Minecraft.getInstance();
        AbstractContainerMenu menu = new AbstractContainerMenu(container, minecraft.player.getInventory());
        // The menu is set on the player as well as wrapped in the screen, so code reading either
        // one sees the same container.
        minecraft.player.containerMenu = menu;
        ContainerScreen screen = new ContainerScreen(menu, Component.literal(title));
        minecraft.gui.setScreen(screen);
        return new Opened(screen, container);
    }

    record Opened(ContainerScreen screen, SimpleContainer container) {
    }

    /** One text of a printed frame: "(x,y) #RRGGBB text". */
    record Line(int x, int y, int color, String text) {
        static Line parse(String printed) {
            int comma = printed.indexOf(',');
            int close = printed.indexOf(')');
            // For "(12,40) #FFFFFF Tiger", close is 6. The colour is read from index 9 to 15,
            // after ") #", and the text starts at 16, after one space.
            return new Line(Integer.parseInt(printed.substring(1, comma)), Integer.parseInt(printed.substring(comma + 1, close)),
                    Integer.parseInt(printed.substring(close + 3, close + 9), 16), printed.substring(close + 10));
        }
    }

    /** The first text of the frame that reads exactly so, or null. */
    static Line line(List<String> frame, String text) {
        // Entries not starting with "(" are skipped before parsing, and a match must equal the
        // whole text.
        return frame.stream().filter(printed -> printed.startsWith("(")).map(Line::parse).filter(line -> line.text().equals(text))
                .findFirst().orElse(null);
    }

    /** The text drawn on the same row right of the key, as in "Direct value ... 1.5k". */
    static String valueOf(List<String> frame, String key) {
        Line label = line(frame, key);
        if (label == null) {
            // fail throws, so this return only gives the compiler the String it needs.
            return fail("No row " + key + " in " + String.join("\n", frame));
        }
        // Picks the first entry in frame order on the label's row and to its right, not the
        // nearest one; null if there is none.
        return frame.stream().filter(printed -> printed.startsWith("(")).map(Line::parse)
                .filter(line -> line.y() == label.y() && line.x() > label.x())
                .map(Line::text).findFirst().orElse(null);
    }

    /** Ticks and draws frames until one shows the text (the optimizer runs in the background). */
    static List<String> renderUntil(String text) {
        List<String> frame = List.of();
        // 200 tries with a 20 ms pause give the background work about four seconds of waiting
        // before the test fails.
        for (int attempt = 0; attempt < 200; attempt++) {
            Host.execute("tick");
            frame = Host.execute("render");
            // endsWith lets a drawn text that has something before the wanted words still count as
            // a match.
            if (frame.stream().anyMatch(line -> line.endsWith(text))) {
                return frame;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag. With it set, later sleeps throw at once, so the
                // remaining tries run without pausing.
                Thread.currentThread().interrupt();
            }
        }
        return fail("No frame showed " + text + ": " + frame);
    }
}
