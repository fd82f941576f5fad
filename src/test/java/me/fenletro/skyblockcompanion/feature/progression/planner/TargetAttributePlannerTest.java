/*
 * Tests route search on a two-shard planning catalog. catalog builds the fusion metadata, owned
 * counts and a price function. plan always targets B with fixed search limits, varying only the
 * needed count, objective, blocked recipes, coin budget and fusion limit. The assertions check
 * found, cost, fusion steps, purchases and the owned shards used.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCategory;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionDataSnapshot;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRarity;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionShardMetadata;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;

import org.junit.jupiter.api.Test;

/** Route choice: A (1 coin) fuses 5 + 5 into one B (100 coins); B is the target. */
class TargetAttributePlannerTest {
    static final ShardDefinition A = new ShardDefinition("Alpha", "A", "", "SHARD_A", "");
    static final ShardDefinition B = new ShardDefinition("Beta", "B", "", "SHARD_B", "");

    static FusionCatalog catalog(Map<String, Integer> owned, boolean bPriced) {
        // The "B" argument in A's metadata is what links A's fusion to B. B's metadata has no such
        // link.
        FusionShardMetadata a = new FusionShardMetadata("C1", "A", FusionRarity.COMMON, FusionCategory.UNKNOWN, List.of(), "", "", "B", 0);
        FusionShardMetadata b = new FusionShardMetadata("C2", "B", FusionRarity.COMMON, FusionCategory.UNKNOWN, List.of(), "", "", "", 0);
        FusionDataSnapshot data = new FusionDataSnapshot(FusionDataSnapshot.Status.READY, Map.of("a", a, "b", b), List.of(a, b),
                Instant.EPOCH, Instant.EPOCH, "", "test", "hash", false);
        // A always costs 1. B costs 100 when bPriced; otherwise it is unpriced and can only be
        // made by fusion.
        return FusionCatalog.createForPlanning(List.of(A, B), owned, data,
                shard -> shard == A ? OptionalDouble.of(1) : bPriced ? OptionalDouble.of(100) : OptionalDouble.empty());
    }

    static TargetAttributePlanner.SearchResult plan(FusionCatalog catalog, int needed, PlanObjective objective,
            Set<FusionRecipeKey> blocked, double budget, int fusionLimit) {
        // The fixed arguments 16, 10_000, five seconds, the empty map, 0 and 5 are passed as they
        // stand. As the first tests show, a budget or fusion limit of 0 puts no cap on the search.
        return new TargetAttributePlanner().plan(new TargetAttributePlanner.Request(catalog, catalog.indexOfName("B"), needed,
                objective, 16, 10_000, Duration.ofSeconds(5), blocked, Map.of(), budget, fusionLimit, 0, 5));
    }

    @Test
    void objectiveChoosesBetweenFusingCheapInputsAndBuyingTheTarget() {
        // Two B by fusion take two repetitions of 5 A + 5 A, which is 20 A at 1 coin for 20 coins,
        // against 200 to buy two B.
        TargetAttributePlanner.SearchResult cheapest = plan(catalog(Map.of(), true), 2, PlanObjective.LOWEST_COINS, Set.of(), 0, 0);
        assertTrue(cheapest.found());
        assertEquals(20.0, cheapest.purchaseCost());
        PlannerFusionStep step = cheapest.fusions().getFirst();
        assertEquals(List.of("SHARD_A", "SHARD_A", "SHARD_B", 2), List.of(step.leftKey(), step.rightKey(), step.outputKey(), step.repetitions()));

        // FEWEST_FUSIONS chooses to buy both B at 100 each rather than make any fusion.
        TargetAttributePlanner.SearchResult fewest = plan(catalog(Map.of(), true), 2, PlanObjective.FEWEST_FUSIONS, Set.of(), 0, 0);
        assertTrue(fewest.fusions().isEmpty());
        assertEquals(List.of(new PlannerPurchase("SHARD_B", "B", 2, 100)), fewest.purchases());
    }

    @Test
    void ownedShardsAreSpentBeforeBuying() {
        FusionCatalog catalog = catalog(Map.of("SHARD_A", 10), true);
        // Ten owned A cover exactly one repetition, so nothing is bought. ownedUsed, indexed by
        // catalog position, records all 10.
        TargetAttributePlanner.SearchResult result = plan(catalog, 1, PlanObjective.LOWEST_COINS, Set.of(), 0, 0);
        assertTrue(result.purchases().isEmpty());
        assertEquals(10, result.ownedUsed()[catalog.indexOfName("A")]);
    }

    @Test
    void blockedRecipesBudgetsAndFusionLimitsRuleRoutesOut() {
        Set<FusionRecipeKey> blocked = Set.of(new FusionRecipeKey("SHARD_A", "SHARD_A", "SHARD_B"));
        // With A+A→B blocked, buying B is the only route; once B is also unpriced, no route is
        // found.
        assertEquals(List.of(new PlannerPurchase("SHARD_B", "B", 1, 100)),
                plan(catalog(Map.of(), true), 1, PlanObjective.LOWEST_COINS, blocked, 0, 0).purchases());
        assertFalse(plan(catalog(Map.of(), false), 1, PlanObjective.LOWEST_COINS, blocked, 0, 0).found());
        // Two B need 20 A. A budget of 15 is too small, and a fusion limit of 1 allows only one
        // repetition; budget 20 with limit 2 just fits.
        assertFalse(plan(catalog(Map.of(), false), 2, PlanObjective.LOWEST_COINS, Set.of(), 15, 0).found());
        assertFalse(plan(catalog(Map.of(), false), 2, PlanObjective.LOWEST_COINS, Set.of(), 0, 1).found());
        assertTrue(plan(catalog(Map.of(), false), 2, PlanObjective.LOWEST_COINS, Set.of(), 20, 2).found());
    }
}
