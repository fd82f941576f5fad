/*
 * Runs the IntegrationRegistry that SkyBlockCompanionClient builds during Host.boot against
 * SkyHanni and Skyblocker singletons whose static fields the tests write directly. Each test fills
 * scoreboard, tab list, bazaar, recipe or profile data, or posts events, then checks what the
 * skyblocker() and skyHanni() adapters answer. The registry is read once from a private static
 * field by reflection. Nothing here resets those static fields, or the listeners registered on the
 * adapters, between tests.
 */
package me.fenletro.skyblockcompanion.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.config.storage.ProfileSpecificStorage;
import at.hannibal2.skyhanni.data.ProfileStorageData;
import at.hannibal2.skyhanni.data.ScoreboardData;
import at.hannibal2.skyhanni.data.mob.Mob;
import at.hannibal2.skyhanni.data.mob.MobData;
import at.hannibal2.skyhanni.events.PlaySoundEvent;
import at.hannibal2.skyhanni.events.entity.EntityDeathEvent;
import at.hannibal2.skyhanni.events.item.ShardEvent;
import at.hannibal2.skyhanni.events.item.ShardSource;
import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.features.gui.customscoreboard.ScoreboardLine;
import at.hannibal2.skyhanni.features.gui.customscoreboard.elements.ScoreboardElementPurse;
import at.hannibal2.skyhanni.features.inventory.attribute.AttributeShardsData;
import at.hannibal2.skyhanni.features.inventory.attribute.CurrentFusionData;
import at.hannibal2.skyhanni.features.inventory.attribute.FusionData;
import at.hannibal2.skyhanni.features.inventory.attribute.FusionShard;
import at.hannibal2.skyhanni.utils.LorenzVec;
import de.hysky.skyblocker.events.ItemPriceUpdateEvent;
import de.hysky.skyblocker.skyblock.hunting.Attribute;
import de.hysky.skyblocker.skyblock.hunting.Attributes;
import de.hysky.skyblocker.skyblock.item.tooltip.info.TooltipInfoType;
import de.hysky.skyblocker.skyblock.itemlist.ItemRepository;
import de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockCraftingRecipe;
import de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockMobDropRecipe;
import de.hysky.skyblocker.skyblock.tabhud.util.PlayerListManager;
import de.hysky.skyblocker.utils.BazaarProduct;
import de.hysky.skyblocker.utils.Utils;
import host.Host;
import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.FusionMutation;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.MobDeathObservation;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.SkyHanniAttributeProgress;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationsTest {
    /**
     * Serves as Skyblocker's attribute list entry and, through its accessors, as the source of the
     * matching ShardDefinition; SHARD_BAL is the key the bazaar data, the progress map and the
     * name lookup use, and neuId is the item id on the mob-drop recipe's drop.
     */
    private static final Attribute BAL = new Attribute("Heat Resistance", "Bal", "E5", "SHARD_BAL", "ATTRIBUTE_SHARD_BAL;1");

    @TempDir
    static Path dir;

    static IntegrationRegistry integrations;

    @BeforeAll
    static void start() throws ReflectiveOperationException {
        Host.boot(dir);
        // The field is private and static, so it is opened with setAccessible and read with a null
        // receiver, only after Host.boot has run.
        Field field = SkyBlockCompanionClient.class.getDeclaredField("integrations");
        field.setAccessible(true);
        integrations = (IntegrationRegistry) field.get(null);
    }

    /**
     * Builds a named player head with the given count, whose custom data holds only the id key and
     * whose lore has one literal line per argument; with no lore arguments the lore is empty.
     */
    static ItemStack item(String id, String name, int count, String... lore) {
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD, count, name);
        stack.set(DataComponents.CUSTOM_DATA, new CustomData(Map.of("id", id)));
        stack.set(DataComponents.LORE, new ItemLore(List.of(lore).stream().map(line -> (Component) Component.literal(line)).toList()));
        return stack;
    }

    @Test
    void queriesAnswerFromTheStandInData() {
        Utils.onSkyblock = true;
        Utils.profile = "Apple";
        // The scoreboard names Dragon's Lair while the tab list says Crystal Hollows; the area
        // assertion below shows the scoreboard line is the one used.
        Utils.STRING_SCOREBOARD.addAll(List.of("Winter 3rd", "⏣ Dragon's Lair", "Piggy: 1,500"));
        PlayerListManager.playerStringList = List.of("§b§lArea: §7Crystal Hollows", "Bank: 2.5m");
        PlayerListManager.footer = "§aActive Effects";
        Attributes.attributes = List.of(BAL);
        TooltipInfoType.BAZAAR.data = Map.of("SHARD_BAL", new BazaarProduct("SHARD_BAL", "Bal",
                OptionalDouble.of(120.0), OptionalDouble.of(100.0), 5, 5));
        ItemRepository.recipes = List.of(
                new SkyblockCraftingRecipe(List.of(item("ENCHANTED_COAL", "Enchanted Coal", 32), ItemStack.EMPTY,
                        item("ENCHANTED_COAL", "Enchanted Coal", 16)), item("ENCHANTED_COAL_BLOCK", "Block", 1), Component.empty()),
                new SkyblockMobDropRecipe(Component.literal("Bal"), List.of(item(BAL.neuId(), "Bal Shard", 1)),
                        List.of(Component.literal("Magma Fields"))));
        // Marks the recipe import done; the last test shows that until this runs the adapter
        // reports the repository as loading.
        ItemRepository.finishImport();
        ScoreboardData.INSTANCE.sidebarLinesFormatted = List.of("§7⏣ §cDragon's Lair", "Purse: §61,234");
        ScoreboardData.INSTANCE.objectiveTitle = "§e§lSKYBLOCK";
        // The purse element's line says 2,000 while the sidebar says 1,234; SkyHanni's purse in
        // the HUD data is the element's value.
        ScoreboardElementPurse.INSTANCE.lines = List.of(new ScoreboardLine("Purse: §62,000", ScoreboardLine.Alignment.LEFT));

        var skyblocker = integrations.skyblocker();
        Map<String, Object> hud = skyblocker.getHudData();
        assertEquals("Dragon's Lair", hud.get("area"));
        assertEquals("Apple", hud.get("profile"));
        // 1,500 loses its thousands comma, and 2.5m below is read with m as millions, giving
        // 2,500,000.
        assertEquals(1500.0, hud.get("piggy"));
        assertEquals(2_500_000.0, hud.get("bank"));
        assertTrue(skyblocker.isOnSkyBlock());
        ShardDefinition bal = skyblocker.getAllShards().getFirst();
        assertEquals("SHARD_BAL", bal.key());
        // Found from the display name alone, since this stack has no custom data; the trailing x2
        // does not stop the match.
        assertEquals(bal, skyblocker.identifyShard(new ItemStack(Items.PLAYER_HEAD, 2, "Bal Shard x2")).orElseThrow());
        assertEquals(OptionalInt.of(1234), skyblocker.getHuntingBoxAmount(item("X", "Bal", 1, "Owned: 1,234 Shards")));
        // The boolean chooses which of the bazaar's two prices, 120 or 100, is returned, and sale
        // and purchase pick them in opposite order for the same flag.
        assertEquals(OptionalDouble.of(120.0), skyblocker.getShardSalePrice(bal, true));
        assertEquals(OptionalDouble.of(100.0), skyblocker.getShardSalePrice(bal, false));
        assertEquals(OptionalDouble.of(100.0), skyblocker.getShardPurchasePrice(bal, true));
        assertEquals(OptionalDouble.of(120.0), skyblocker.getShardPurchasePrice(bal, false));
        var recipe = skyblocker.getCraftingRecipes().getFirst();
        assertEquals("ENCHANTED_COAL_BLOCK", recipe.output().itemId());
        // The empty middle slot is dropped and the two same-id stacks are summed: 32 + 16 = 48.
        assertEquals(48.0, recipe.inputs().getFirst().amount());
        assertEquals(List.of("Bal"), skyblocker.getShardAcquisitionInfo(bal).mobNames());
        // The footer comes back with its § colour codes kept, as do SkyHanni's raw lines and title
        // below.
        assertEquals("§aActive Effects", skyblocker.getRawTabListData().orElseThrow().footer());

        var skyHanni = integrations.skyHanni();
        var raw = skyHanni.getRawScoreboardData().orElseThrow();
        assertEquals(List.of("§7⏣ §cDragon's Lair", "Purse: §61,234"), raw.linesFormatted());
        assertEquals("§e§lSKYBLOCK", raw.titleFormatted());
        assertEquals(2000.0, skyHanni.getHudData().get("purse"));
    }

    @Test
    void priceRefreshReachesListenersAndMovesTheRevision() {
        List<String> seen = new ArrayList<>();
        integrations.skyblocker().registerPriceUpdateListener(() -> seen.add("refresh"));
        // Read after registering, so the one price event below must move it by exactly one.
        long before = integrations.skyblocker().getPriceRevision();
        ItemPriceUpdateEvent.ON_PRICE_UPDATE.invoker().onPriceUpdate();
        assertEquals(List.of("refresh"), seen);
        assertEquals(before + 1, integrations.skyblocker().getPriceRevision());
    }

    @Test
    void skyHanniEventsReachTheListeners() {
        var skyHanni = integrations.skyHanni();
        List<Object> seen = new ArrayList<>();
        // One list collects what every listener receives, so the order of the posts below is the
        // order of the entries.
        skyHanni.registerChatListener(seen::add);
        skyHanni.registerSoundListener(seen::add);
        skyHanni.registerWorldRenderListener(seen::add);
        skyHanni.registerMobDeathListener(seen::add);
        skyHanni.registerFusionListener(seen::add);

        Host.execute("chat §6[NPC] Hello");
        PlaySoundEvent sound = new PlaySoundEvent("mob.enderdragon.growl", new LorenzVec(1, 2, 3), 1.0F, 2.0F, 40.0);
        SkyHanniEvents.INSTANCE.post(sound);
        SkyHanniRenderWorldEvent frame = new SkyHanniRenderWorldEvent(0.5F);
        SkyHanniEvents.INSTANCE.post(frame);
        LivingEntity zombie = new LivingEntity();
        // Registering the zombie in MobData gives its death a mob name and level; the armor stand
        // posted next has no entry.
        MobData.INSTANCE.entityToMob.put(zombie, new Mob(zombie, "Graveyard Zombie", 12, Mob.Type.BASIC));
        SkyHanniEvents.INSTANCE.post(new EntityDeathEvent<>(zombie));
        SkyHanniEvents.INSTANCE.post(new EntityDeathEvent<>(new ArmorStand()));
        // The current fusion supplies both inputs and their counts, while the FUSE shard event
        // supplies the output count 2.
        FusionData.INSTANCE.currentFusionData = new CurrentFusionData(new FusionShard("SHARD_A", 5), new FusionShard("SHARD_B", 3), "SHARD_C");
        SkyHanniEvents.INSTANCE.post(new ShardEvent("SHARD_C", 2, ShardSource.FUSE));
        SkyHanniEvents.INSTANCE.post(new ShardEvent("SHARD_C", 2, ShardSource.HUNT));

        // Five entries: chat, sound, frame, the zombie's death and the FUSE event; the armor
        // stand's death and the HUNT event add nothing.
        assertEquals(5, seen.size(), seen.toString());
        assertEquals("§6[NPC] Hello", seen.get(0));
        assertEquals(sound, seen.get(1));
        assertEquals(frame, seen.get(2));
        MobDeathObservation death = (MobDeathObservation) seen.get(3);
        assertEquals("Graveyard Zombie", death.name());
        assertEquals(12, death.level());
        FusionMutation fusion = (FusionMutation) seen.get(4);
        // observedAtMs is copied from the actual record because it is a clock reading, so every
        // other field is compared exactly.
        assertEquals(new FusionMutation("SHARD_A", 5, "SHARD_B", 3, "SHARD_C", 2, fusion.observedAtMs()), fusion);
    }

    @Test
    void attributeProgressFollowsSkyHannisLevellingTable() {
        // Per-level costs 1, 2 and 3, so levels one to three need 1, 3 and 6 syphoned in total.
        AttributeShardsData.INSTANCE.attributeLevelling.put("Bal", List.of(1, 2, 3));
        ProfileSpecificStorage storage = new ProfileSpecificStorage();
        ProfileSpecificStorage.AttributeShardData data = new ProfileSpecificStorage.AttributeShardData();
        data.amountSyphoned = 4;
        data.enabled = true;
        // Stored under the key bal shard; the first assertion shows the adapter finds it from the
        // Bal definition.
        storage.attributeShards.put("bal shard", data);
        ProfileStorageData.INSTANCE.profileSpecific = storage;
        ShardDefinition bal = new ShardDefinition(BAL.name(), BAL.shardName(), BAL.id(), BAL.apiId(), BAL.neuId());
        // Has no levelling table or storage entry, so it is left out of the progress map and gets
        // empty answers.
        ShardDefinition unknown = new ShardDefinition("Nothing", "Nothing", "", "SHARD_NONE", "");
        var skyHanni = integrations.skyHanni();

        // 4 syphoned of 1+2+3: level 2, 2 more for level 3, 2 more to the end.
        assertEquals(Map.of("SHARD_BAL", new SkyHanniAttributeProgress(2, 4, 2, 2, true, false)),
                skyHanni.getAttributeProgress(List.of(bal, unknown)));
        // 9 syphoned is past the total of 6: the level stays at the top of the table, the
        // next-level figure is -1 and the remaining count is 0 rather than negative.
        assertEquals(new SkyHanniAttributeProgress(3, 9, -1, 0, false, true),
                skyHanni.calculateAttributeProgress(bal, 9, false).orElseThrow());
        // Levels need the cumulative count: level 2 is 1 + 2 = 3 and level 3 is 6, while a level
        // beyond the table or an unknown shard gives empty.
        assertEquals(OptionalInt.of(3), skyHanni.getSyphonedRequiredForLevel(bal, 2));
        assertEquals(OptionalInt.of(6), skyHanni.getSyphonedRequiredForLevel(bal, 3));
        assertEquals(OptionalInt.empty(), skyHanni.getSyphonedRequiredForLevel(bal, 4));
        assertEquals(OptionalInt.empty(), skyHanni.getSyphonedRequiredForLevel(unknown, 1));
        // Name resolution reads SkyHanni's internal-name map, so an id absent from it resolves to
        // empty.
        AttributeShardsData.INSTANCE.internalNameToShard.put("SHARD_BAL", "Bal");
        assertEquals("Bal", skyHanni.resolveShardName("SHARD_BAL").orElseThrow());
        assertTrue(skyHanni.resolveShardName("SHARD_NONE").isEmpty());
    }

    @Test
    void recipesAreReadAgainOnlyWhenTheRepositoryReloads() {
        var skyblocker = integrations.skyblocker();
        ItemRepository.recipes = List.of(new SkyblockCraftingRecipe(List.of(item("A", "A", 2)), item("B", "B", 1), Component.empty()));
        ItemRepository.finishImport();
        // Revision after the first import; it must hold while the repository is loading and rise
        // by one once the import finishes again.
        long loaded = skyblocker.getCraftingRecipeSourceRevision();
        assertEquals("B", skyblocker.getCraftingRecipes().getFirst().output().itemId());
        // Flagging the import as unfinished is what makes the adapter report loading; the emptied
        // list is checked only after the next finishImport, where it comes back empty.
        ItemRepository.filesImported = false;
        ItemRepository.recipes = List.of();
        assertTrue(skyblocker.isCraftingRecipeRepositoryLoading());
        assertEquals(loaded, skyblocker.getCraftingRecipeSourceRevision());
        ItemRepository.finishImport();
        assertFalse(skyblocker.isCraftingRecipeRepositoryLoading());
        assertEquals(loaded + 1, skyblocker.getCraftingRecipeSourceRevision());
        assertTrue(skyblocker.getCraftingRecipes().isEmpty());
    }
}
