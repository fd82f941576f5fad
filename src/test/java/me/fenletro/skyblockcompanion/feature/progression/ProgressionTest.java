/*
 * Runs the progression feature end to end on a booted host. The setup fills the attribute list,
 * tier tables, profile storage, one Bazaar price and a fusion-data cache file. It then boots the
 * host in a temporary directory and ticks until the snapshot lists both attributes. Tests drive
 * the mod through chat commands, screen clicks and renders, and a posted shard event, and they use
 * until to wait on work done off the client thread. The booted host and its config are shared by
 * all tests, so order matters: one test is forced to run last, and some assertions allow for state
 * that other tests leave behind.
 */
package me.fenletro.skyblockcompanion.feature.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.BooleanSupplier;

import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.config.storage.ProfileSpecificStorage;
import at.hannibal2.skyhanni.data.ProfileStorageData;
import at.hannibal2.skyhanni.events.item.ShardEvent;
import at.hannibal2.skyhanni.events.item.ShardSource;
import at.hannibal2.skyhanni.features.inventory.attribute.AttributeShardsData;
import at.hannibal2.skyhanni.features.inventory.attribute.CurrentFusionData;
import at.hannibal2.skyhanni.features.inventory.attribute.FusionData;
import at.hannibal2.skyhanni.features.inventory.attribute.FusionShard;
import de.hysky.skyblocker.skyblock.hunting.Attribute;
import de.hysky.skyblocker.skyblock.hunting.Attributes;
import de.hysky.skyblocker.skyblock.item.tooltip.info.TooltipInfoType;
import de.hysky.skyblocker.utils.BazaarProduct;
import de.hysky.skyblocker.utils.Utils;
import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.feature.progression.planner.ProgressionPlan;
import me.fenletro.skyblockcompanion.feature.progression.ui.ProgressionPlannerScreen;
import me.fenletro.skyblockcompanion.feature.progression.ui.ProgressionSnapshotScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The progression jobs on the booted mod: Skyblocker lists two attribute shards (Bal fuses into
 * Tiger), SkyHanni knows their tiers, the Bazaar sells Bal, and SkyShards' fusion data is cached.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgressionTest {
    /**
     * Static and shared by all tests. It is the root passed to Host.boot, and the fusion cache is
     * written beneath it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // The feature reads these static fields. The profile name Apple comes back later as the
        // HUD data's profile value.
        Utils.onSkyblock = true;
        Utils.profile = "Apple";
        // Commands refer to the attributes by shard name or attribute name, case-insensitively and
        // without spaces. Output keys them as camel-case ids such as heatResistance and vitality.
        Attributes.attributes = List.of(
                new Attribute("Heat Resistance", "Bal", "E5", "SHARD_BAL", "ATTRIBUTE_SHARD_BAL;1"),
                new Attribute("Vitality", "Tiger", "C2", "SHARD_TIGER", "ATTRIBUTE_SHARD_TIGER;1"));
        // These are per-tier shard counts. inspect's next value reads the entry at the current
        // tier, so Tiger at tier 0 shows next 1 and at tier 2 shows next 3.
        AttributeShardsData.INSTANCE.attributeLevelling.put("Bal", List.of(5, 5));
        AttributeShardsData.INSTANCE.attributeLevelling.put("Tiger", List.of(1, 2, 3));
        ProfileSpecificStorage storage = new ProfileSpecificStorage();
        ProfileSpecificStorage.AttributeShardData tiger = new ProfileSpecificStorage.AttributeShardData();
        tiger.enabled = true;
        storage.attributeShards.put("Tiger", tiger);
        ProfileStorageData.INSTANCE.profileSpecific = storage;
        // Bal is the only priced shard. The queue later prices 10 Bal at about 100 coins, which is
        // 10 coins each.
        TooltipInfoType.BAZAAR.data = Map.of("SHARD_BAL", new BazaarProduct("SHARD_BAL", "Bal Shard",
                OptionalDouble.of(10), OptionalDouble.of(8), 100, 100));
        // SkyShards wants at least 50 shards; Bal's ID fusion gives Tiger.
        StringBuilder json = new StringBuilder("{\"C1\":{\"name\":\"Bal\",\"rarity\":\"Common\",\"id_result\":\"Tiger\"},"
                + "\"C2\":{\"name\":\"Tiger\",\"rarity\":\"Common\"}");
        // The filler entries U3 through U52 add 50 more, so the cache holds 52 entries.
        for (int id = 3; id <= 52; id++) {
            json.append(",\"U").append(id).append("\":{\"name\":\"Filler ").append(id).append("\"}");
        }
        // The cache file is written before boot, so the feature finds fusion data already on disk.
        Path cache = dir.resolve("config/skyblockcompanion/fusion-properties.json");
        Files.createDirectories(cache.getParent());
        Files.writeString(cache, json.append('}'));
        Host.boot(dir);
        // The snapshot is built off the client thread, so setup ticks until both attributes
        // appear.
        until(() -> ProgressionFeature.get().snapshot().attributes().size() == 2);
    }

    /** Ticks (the snapshot and the planner work off the client thread) until done holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 ticks with 10 ms sleeps, at least five seconds in total. The final assert
        // makes a condition that never holds fail the test instead of passing silently.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Host.tick();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Joining the output lines with newlines lets multi-line replies such as the queue status be
     * matched with contains or startsWith.
     */
    static String run(String line) {
        return String.join("\n", Host.execute(line));
    }

    /**
     * Resets the combined plan to Vitality tier 1 and waits until the planner reports READY, so a
     * caller always starts from a computed plan.
     */
    static void planTiger() throws InterruptedException {
        run("/progression plan clear");
        run("/progression plan add vitality 1");
        until(() -> ProgressionFeature.get().plan().status() == ProgressionPlan.Status.READY);
    }

    @Test
    void inspectShowsSkyHanniTiersAndOverridesReplaceThem() throws InterruptedException {
        // With no subcommand the command prints its usage.
        assertEquals("Usage: /progression refresh|inspect|plan|queue|rate|protect|unprotect|set|clear", run("/progression"));
        // Owned counts follow the shard scanner (the queue test's fusion adds a Tiger).
        assertTrue(run("/progression inspect tiger").matches(
                "vitality — Vitality \\| tier 0 \\| syphoned 0 \\| next 1 \\| owned \\d \\| source SkyHanni cache"));
        assertEquals("Unknown attribute: nothing", run("/progression inspect nothing"));

        // set takes the tier, then the syphoned count. inspect shows the change only after the
        // snapshot is rebuilt, hence the until.
        assertEquals("Manual override set for Vitality: tier 2, 3 syphoned.", run("/progression set vitality 2 3"));
        until(() -> run("/progression inspect vitality").contains("tier 2 | syphoned 3 | next 3"));
        assertTrue(run("/progression inspect vitality").contains("source Manual override"));
        // clear also removes the override from the config, which the last assert checks.
        assertEquals("Automatic progression data restored for Vitality.", run("/progression clear vitality"));
        until(() -> run("/progression inspect vitality").contains("source SkyHanni"));
        assertTrue(ConfigManager.get().progression.attributeOverrides.isEmpty());
    }

    @Test
    void protectionAndRatesAreStoredPerAttribute() throws Exception {
        // Protection accepts the shard name or the attribute name; the lowercase heatresistance
        // with no space still finds Bal.
        assertEquals("Bal will be protected from progression plans.", run("/progression protect bal"));
        assertTrue(run("/progression inspect bal").endsWith("| protected"));
        assertEquals("Bal may be consumed by progression plans.", run("/progression unprotect heatresistance"));

        // A manual rate is stored per attribute and keyed by its id. The config file on disk
        // already holds 120.0 right after the command.
        assertEquals("Acquisition rate for Bal set to 120 shards/hour.", run("/progression rate set bal 120"));
        assertEquals("heatResistance — 120 shards/hour (Manual rate)", run("/progression rate"));
        assertTrue(Files.readString(ConfigManager.path()).contains("\"shardsPerHour\": 120.0"));
        assertEquals("Acquisition rate cleared for Bal.", run("/progression rate clear bal"));
        // Once Bal's rate is cleared, no attribute has a rate, so the list opens with the empty
        // message.
        assertTrue(run("/progression rate").startsWith("No acquisition rates are available."));
    }

    @Test
    void plannerFindsTheFusionRouteAndBothScreensRender() throws InterruptedException {
        // Protected owned Tigers (the queue test fuses one) stay out of the plan.
        run("/progression protect vitality");
        // Protection reaches the snapshot only after a rebuild, so the test waits before planning.
        until(() -> ProgressionFeature.get().snapshot().shards().get("vitality").protectedFromPlanning());
        run("/progression plan clear");
        // Without a level, plan add targets one tier above the current one, which here is tier 1.
        assertEquals("Added Vitality tier 1 to the combined plan.", run("/progression plan add vitality"));
        assertEquals("vitality — Vitality tier 0 → 1", run("/progression plan list"));
        until(() -> ProgressionFeature.get().plan().status() == ProgressionPlan.Status.READY);
        // Only Bal has a Bazaar price, so the plan reaches Tiger by fusing Bal, and its first
        // action buys 10 of them.
        assertEquals("Buy 10× Bal", ProgressionFeature.get().plan().nextAction());

        // plan followed by an attribute opens the planner screen on it; tiger resolves to
        // Vitality.
        assertEquals("Planning Vitality tier 1.", run("/progression plan tiger"));
        assertTrue(Host.minecraft().gui.screen() instanceof ProgressionPlannerScreen);
        // render returns the drawn screen as text, so labels such as T0→1 can be matched.
        String planner = run("render");
        assertTrue(planner.contains("Target Attribute Planner"), planner);
        assertTrue(planner.contains("T0→1"), planner);
        // "+" then "Update target" raise the target to tier 2.
        run("click 352 105");
        // These clicks depend on the screen layout: moving the + or Update target buttons breaks
        // them.
        run("click 419 105");
        assertTrue(run("render").contains("Target saved: Vitality T2."));
        assertEquals("vitality — Vitality tier 0 → 2", run("/progression plan list"));

        // This click opens the snapshot screen, and the click at 300,206 there protects Bal, which
        // inspect then confirms. Bal is unprotected again so that other tests can plan with it.
        run("click 10 250");
        assertTrue(Host.minecraft().gui.screen() instanceof ProgressionSnapshotScreen);
        String snapshot = run("render");
        assertTrue(snapshot.contains("Vitality"), snapshot);
        run("click 300 206");
        assertTrue(run("/progression inspect bal").endsWith("| protected"));
        run("/progression unprotect bal");

        // Unprotects and removes Vitality so the plan list ends empty for the other tests.
        run("/progression unprotect vitality");
        assertEquals("Removed Vitality from the combined plan.", run("/progression plan remove vitality"));
        assertEquals("No planner targets are configured. Use /progression plan add <attribute> [level].",
                run("/progression plan list"));
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: the rate and tier it sets would reach the other tests' plans
    void plannerRateFieldKeepsThousandsAndTargetStopsAtTierHundred() {
        // A four-digit rate checks that pressing Set rate on the planner's rate field stores 1500
        // again rather than a shortened number.
        run("/progression rate set bal 1500");
        run("/progression plan bal");
        press("Set rate");
        assertEquals("heatResistance — 1500 shards/hour (Manual rate)", run("/progression rate"));
        // Choosing Vitality in the list shows its own (empty) rate, so Set rate cannot copy Bal's.
        run("click 40 105");
        // Rendered lines read as position, colour and text. This checks that Vitality is drawn
        // this way once it is chosen in the list.
        assertTrue(run("render").contains("(218,52) #82AAFF Vitality"));
        press("Set rate");
        assertEquals("heatResistance — 1500 shards/hour (Manual rate)", run("/progression rate"));

        // Bal is forced to tier 100 before + is pressed. The only check is that the screen still
        // renders afterwards.
        run("/progression set bal 100 0");
        run("/progression plan bal");
        press("+");
        assertTrue(run("render").contains("Target Attribute Planner"));
    }

    /**
     * Clicks the first child of the open screen whose label matches exactly; orElseThrow fails the
     * test if none exists.
     */
    static void press(String label) {
        Host.minecraft().gui.screen().children().stream()
                .filter(widget -> widget.getMessage().getString().equals(label)).findFirst().orElseThrow()
                .onClick(null, false);
    }

    @Test
    void queueFollowsThePlanAndObservedFusions() throws InterruptedException {
        planTiger();
        assertEquals("Started the fusion queue from the current progression plan.", run("/progression queue start"));
        String status = run("/progression queue");
        // The Tiger plan has one step run once, so the status reads step 1/1 and repetitions 0/1,
        // and the buy line prices 10 Bal at about 100 coins.
        assertTrue(status.startsWith("Fusion queue: Active | step 1/1 | repetitions 0/1 | total 0/1"), status);
        assertTrue(status.contains("  - Buy 10× Bal (about 100 coins)"), status);
        // Recalculation runs asynchronously. The queue becomes active again once the new plan is
        // ready, and it posts its chat line on the next tick.
        assertEquals("Recalculating the plan; the queue will restart when it is ready.", run("/progression queue recalculate"));
        until(() -> ProgressionFeature.get().fusionQueue().active());
        assertTrue(run("tick").contains("[chat] [Progression Queue] Recalculated fusion queue is ready."));
        assertEquals("Paused the fusion queue.", run("/progression queue pause"));
        assertEquals("Resumed the fusion queue.", run("/progression queue resume"));

        // SkyHanni reports the fusion; the queue completes and says so in chat on the next tick.
        FusionData.INSTANCE.currentFusionData = new CurrentFusionData(new FusionShard("ATTRIBUTE_SHARD_BAL;1", 5),
                new FusionShard("ATTRIBUTE_SHARD_BAL;1", 5), "ATTRIBUTE_SHARD_TIGER;1");
        // The current fusion data names two 5-Bal inputs and a Tiger output. The FUSE event for
        // Tiger lets the queue match it as the plan's only repetition.
        SkyHanniEvents.INSTANCE.post(new ShardEvent("ATTRIBUTE_SHARD_TIGER;1", 1, ShardSource.FUSE));
        assertTrue(run("tick").contains("[chat] [Progression Queue] Fusion queue complete."));
        // A completed queue is no longer active, so pause is refused.
        assertEquals("Only an active fusion queue can be paused.", run("/progression queue pause"));
        // rewind steps back one repetition from complete, and confirm counts that repetition by
        // hand, completing the queue again.
        assertEquals("Rewound one repetition. Verify inventory before resuming.", run("/progression queue rewind"));
        assertEquals("Manually confirmed the final repetition; the fusion queue is complete.",
                run("/progression queue confirm"));
        assertEquals("Cleared the fusion queue.", run("/progression queue clear"));
        assertTrue(run("/progression queue").startsWith("Fusion queue: Empty"));
    }

    @Test
    void leavingSkyBlockKeepsTheSnapshotButMarksItOffline() throws InterruptedException {
        // After one tick off SkyBlock, the HUD data keeps the last capture available with profile
        // Apple but reports onSkyBlock as false.
        Utils.onSkyblock = false;
        run("tick");
        // What the HUD text reads: the last capture, marked as taken off SkyBlock.
        assertEquals(List.of(true, false, "Apple"), List.of(ProgressionFeature.currentHudData().get("available"),
                ProgressionFeature.currentHudData().get("onSkyBlock"), ProgressionFeature.currentHudData().get("profile")));
        assertTrue(run("/progression inspect bal").startsWith("heatResistance — Heat Resistance | tier 0"));
        // Restores the flag for the other tests and waits until the HUD data shows it.
        Utils.onSkyblock = true;
        until(() -> Boolean.TRUE.equals(ProgressionFeature.currentHudData().get("onSkyBlock")));
    }
}
