/*
 * Checks the shard logic without a running game: the fusion optimizer, recipe amounts and selector
 * parsing, which fusions the enumerator offers, how a live menu grid splits into recipes, and how
 * the hunting-box cache loads, migrates and saves its file. The static helpers build metadata and
 * catalogs from plain values, so each test states its whole world inline, and WORLD is shared by
 * the first two tests. The cache test points the game directory at the class-wide temp dir before
 * creating any HuntingBoxCache, because every new cache reads its files from there.
 */
package me.fenletro.skyblockcompanion.feature.shards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCategory;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionDataSnapshot;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRarity;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeEnumerator;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionSelector;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionShardMetadata;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionType;
import me.fenletro.skyblockcompanion.feature.shards.fusion.LiveFusionGridParser;
import me.fenletro.skyblockcompanion.feature.shards.fusion.LiveFusionGridParser.Cell;
import me.fenletro.skyblockcompanion.feature.shards.inventory.HuntingBoxCache;
import me.fenletro.skyblockcompanion.feature.shards.model.HuntingBoxDataSource;
import me.fenletro.skyblockcompanion.feature.shards.model.OwnedShard;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.ShardOptimizer;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the shard jobs rest on: recipes, the optimizer, live-menu parsing and the box cache. */
class ShardRulesTest {
    /**
     * Static, so every test in the class shares one directory; only the cache test writes into it.
     */
    @TempDir
    static Path dir;

    /**
     * The fifth argument becomes the ID-fusion result name, and any trailing families are kept in
     * order. The two strings that the Tiger entry in the second test sets to "Water" and "Reptile"
     * are left empty here.
     */
    static FusionShardMetadata shard(String id, String name, String rarity, String category, String idResult, String... families) {
        return new FusionShardMetadata(id, name, FusionRarity.parse(rarity), FusionCategory.parse(category), List.of(families), "", "", idResult, 0);
    }

    /** A catalog of the owned shards (name, amount, price or NaN for none) over the given metadata. */
    static FusionCatalog catalog(List<FusionShardMetadata> metadata, Object... owned) {
        // LinkedHashMap keeps the owned shards in the order the arguments list them.
        Map<String, OwnedShard> shards = new LinkedHashMap<>();
        // Arguments come in triples of name, amount and price. A count that is not a multiple of
        // three ends in an index error on the partial triple, and wrong types fail the casts.
        for (int i = 0; i < owned.length; i += 3) {
            String name = (String) owned[i];
            double price = (Double) owned[i + 2];
            // The id is "SHARD_" plus the upper-cased name, so Grouper becomes SHARD_GROUPER,
            // which is what the FusionRecipeKey assertions compare against.
            shards.put(name, new OwnedShard(new ShardDefinition(name, name, "", "SHARD_" + name.toUpperCase(), ""), (Integer) owned[i + 1], 0,
                    Double.isNaN(price) ? OptionalDouble.empty() : OptionalDouble.of(price)));
        }
        // The dataset is READY, carries the given metadata and has an empty map.
        FusionDataSnapshot data = new FusionDataSnapshot(FusionDataSnapshot.Status.READY, Map.of(), metadata, Instant.now(), Instant.now(),
                "", "test", "hash", false);
        return FusionCatalog.create(new ShardInventorySnapshot(shards, Instant.now(), Instant.EPOCH, HuntingBoxDataSource.NONE, true, true), data);
    }

    /**
     * Grouper names Tiger as its ID-fusion result, so Grouper plus Newt can fuse into Tiger; Newt
     * is the only Reptile.
     */
    static final List<FusionShardMetadata> WORLD = List.of(
            shard("C1", "Grouper", "common", "Water", "Tiger"),
            shard("C2", "Newt", "common", "Forest", "", "Reptile"),
            shard("U1", "Tiger", "uncommon", "Forest", ""));

    @Test
    void optimizerFindsTheBestPathAndAvoidsBlockedAndUnpricedRecipes() {
        // Ten Groupers at 100 and ten Newts at 50 sell for 1500 as they stand. Tiger is unowned
        // but priced at 2000, so making it can pay.
        FusionCatalog catalog = catalog(WORLD, "Grouper", 10, 100.0, "Newt", 10, 50.0, "Tiger", 0, 2000.0);
        ShardOptimizer optimizer = new ShardOptimizer();
        ShardOptimizer.SearchResult best = optimizer.optimize(catalog);
        // Two fusions each use 5 Groupers and 2 Newts and give one Tiger: 2×2000 plus the 6 Newts
        // left ×50 = 4300.
        assertEquals(1500, best.directValue(), 0.001);
        assertEquals(4300, best.optimizedValue(), 0.001);
        assertTrue(best.complete() && best.profitable());
        assertEquals(1, best.operations().size());
        assertEquals(2, best.operations().getFirst().repetitions());
        assertEquals(new FusionRecipeKey("SHARD_GROUPER", "SHARD_NEWT", "SHARD_TIGER"),
                FusionRecipeKey.from(catalog, best.operations().getFirst().recipe()));

        // Blocking that one key forces a different plan, whose first recipe has Grouper as its
        // right input and whose total is 2500.
        ShardOptimizer.SearchResult blocked = optimizer.optimize(catalog, 16, 150_000, Duration.ofSeconds(2),
                Set.of(new FusionRecipeKey("SHARD_GROUPER", "SHARD_NEWT", "SHARD_TIGER")));
        assertEquals(2500, blocked.optimizedValue(), 0.001);
        assertEquals(catalog.indexOfName("Grouper"), blocked.operations().getFirst().recipe().rightIndex());

        // Owning a Tiger with no price leaves that holding's value unknown, so the result is not
        // profitable, and the catalog counts one unpriced owned type.
        FusionCatalog unpriced = catalog(WORLD, "Grouper", 10, 100.0, "Newt", 10, 50.0, "Tiger", 1, Double.NaN);
        assertFalse(optimizer.optimize(unpriced).profitable());
        assertEquals(1, unpriced.unpricedOwnedTypes());
        // Cutting the third argument from 150,000 to 1 stops the search early. This shows up as
        // complete() being false rather than as an error.
        ShardOptimizer.SearchResult cut = optimizer.optimize(catalog, 16, 1, Duration.ofSeconds(2));
        assertFalse(cut.complete());
    }

    @Test
    void recipeRulesAmountsSelectorsSpecialAndChameleonFusions() {
        // Grouper, a plain common, needs 5 per fusion; Newt, a common in the Reptile family, needs
        // 2; a legendary Chameleon needs 1.
        assertEquals(5, WORLD.get(0).requiredInputAmount());
        assertEquals(2, WORLD.get(1).requiredInputAmount());
        assertEquals(1, shard("L9", "Chameleon", "legendary", "", "").requiredInputAmount());
        // One shard on both sides draws on one pool: 7 held, 2 + 2 a fusion, one fusion.
        assertEquals(1, new FusionRecipe(FusionType.ID, 0, 2, 0, 2, 1, 1).maxRepetitions(new int[] {7, 0}));
        // Arguments run type, then index and amount for left, right and output. Taking 5 of shard
        // 0 and 2 of shard 1 per fusion, with 10 and 5 held, allows min(10/5, 5/2) = 2.
        assertEquals(2, new FusionRecipe(FusionType.ID, 0, 5, 1, 2, 2, 1).maxRepetitions(new int[] {10, 5, 0}));

        FusionShardMetadata rareWater = shard("R1", "Eel", "rare", "Water", "", "Eel");
        // A rarity with a trailing plus means that rarity or higher: rare passes Uncommon+ but not
        // Epic+.
        assertTrue(FusionSelector.parse("Uncommon+").matches(rareWater));
        assertFalse(FusionSelector.parse("Epic+").matches(rareWater));
        // "&" needs both sides to match (Water category, Eel family), while "|" needs either, and
        // a name may carry the word Shard. A selector made only of an operator matches nothing.
        assertTrue(FusionSelector.parse("Water & Eel family").matches(rareWater));
        assertFalse(FusionSelector.parse("Forest & Eel").matches(rareWater));
        assertTrue(FusionSelector.parse("Tiger | Eel Shard").matches(rareWater));
        assertFalse(FusionSelector.parse(" & ").matches(rareWater));
        assertTrue(FusionRarity.LEGENDARY.isAtLeast(FusionRarity.EPIC) && !FusionRarity.UNKNOWN.isAtLeast(FusionRarity.COMMON));

        // Grouper is Water and Newt a Reptile, matching the two strings Tiger carries. The
        // expected SPECIAL Grouper+Newt line gives two Tigers.
        List<FusionShardMetadata> world = List.of(
                shard("C1", "Grouper", "common", "Water", ""),
                shard("C2", "Newt", "common", "Forest", "", "Reptile"),
                shard("C3", "Frog", "common", "Water", ""),
                shard("C4", "Toad", "common", "Water", ""),
                shard("L9", "Chameleon", "legendary", "Forest", ""),
                new FusionShardMetadata("U1", "Tiger", FusionRarity.UNCOMMON, FusionCategory.FOREST, List.of(), "Water", "Reptile", "", 0));
        // The held counts are just enough for one fusion each: 5 Groupers, 2 Newts and one
        // Chameleon. Frog, Toad and Tiger are held at zero.
        FusionCatalog catalog = catalog(world, "Grouper", 5, 1.0, "Newt", 2, 1.0, "Frog", 0, 1.0, "Toad", 0, 1.0, "Chameleon", 1, 1.0,
                "Tiger", 0, 1.0);
        List<String> available = FusionRecipeEnumerator.enumerateAvailable(catalog, catalog.initialCounts()).stream()
                .map(recipe -> recipe.type() + " " + catalog.entry(recipe.leftIndex()).name() + "+" + catalog.entry(recipe.rightIndex()).name()
                        + "=" + catalog.entry(recipe.outputIndex()).name() + "x" + recipe.outputAmount())
                .toList();
        // The list is compared exactly, so this checks both the order of the recipes and that no
        // recipe takes an unheld shard as input.
        assertEquals(List.of("SPECIAL Grouper+Newt=Tigerx2", "CHAMELEON Chameleon+Grouper=Newtx1", "CHAMELEON Chameleon+Grouper=Frogx1",
                "CHAMELEON Chameleon+Grouper=Toadx1", "CHAMELEON Chameleon+Newt=Frogx1", "CHAMELEON Chameleon+Newt=Toadx1"), available);
    }

    @Test
    void liveGridRowsAreTwoInputsThenClickableOutputs() {
        // Cells give slot, x and y first; the last two numbers hold the input amount and the
        // output count. Row y=18 is the one good recipe: A×5 + B×2 giving C×2 and D×1.
        List<LiveFusionGridParser.VisibleRecipe> recipes = LiveFusionGridParser.parse(List.of(
                new Cell(0, 8, 18, "A", "A", false, 5, 1), new Cell(1, 26, 18, "B", "B", false, 2, 1),
                new Cell(2, 44, 18, "C", "C", true, 0, 2), new Cell(3, 62, 18, "D", "D", true, 0, 1),
                // a gap wider than one slot starts a new run: a lone pair with no output is no recipe
                new Cell(4, 98, 18, "E", "E", false, 0, 1), new Cell(5, 116, 18, "F", "F", false, 0, 1),
                // an output that cannot be clicked, or a clickable input, spoils the row
                new Cell(9, 8, 36, "A", "A", false, 0, 1), new Cell(10, 26, 36, "B", "B", false, 0, 1), new Cell(11, 44, 36, "C", "C", false, 0, 1),
                new Cell(18, 8, 54, "A", "A", true, 0, 1), new Cell(19, 26, 54, "B", "B", false, 0, 1), new Cell(20, 44, 54, "C", "C", true, 0, 1)));
        assertEquals(1, recipes.size());
        LiveFusionGridParser.VisibleRecipe row = recipes.getFirst();
        // Inputs match in either order, but the amounts must equal those drawn, 5 and 2, so 5 and
        // 3 fail.
        assertTrue(row.matchesInputs("A", "B") && row.matchesReversedInputs("B", "A"));
        assertTrue(row.matchesInputAmounts(5, 2) && !row.matchesInputAmounts(5, 3));
        assertEquals(List.of("C ×2", "D ×1"), row.outputs().stream().map(LiveFusionGridParser.Output::displayName).toList());
    }

    @Test
    void boxCacheMigratesTheLegacyFileSavesChangesAndSurvivesABrokenFile() throws IOException {
        // Points the loader's game directory at the temp dir before any cache is built, so every
        // file below lands there.
        FabricLoader.getInstance().gameDir = dir;
        Path config = Files.createDirectories(dir.resolve("config"));
        Path current = config.resolve("skyblockcompanion-hunting-box-cache.json");
        // At first only the file under the older name exists; it holds ten Newts for profile p,
        // captured at 5000 ms.
        Files.writeString(config.resolve("soulhuntinghelper-hunting-box-cache.json"),
                "{\"profiles\":{\"p\":{\"amounts\":{\"SHARD_NEWT\":10},\"capturedAtEpochMillis\":5000}}}");

        // Constructing the cache reads the older file and writes its contents under the current
        // name, as the next three assertions show.
        HuntingBoxCache cache = new HuntingBoxCache();
        assertEquals(Map.of("SHARD_NEWT", 10), cache.get("p").amounts());
        assertEquals(Instant.ofEpochMilli(5000), cache.get("p").capturedAt());
        assertTrue(Files.readString(current).contains("\"SHARD_NEWT\": 10"));

        // Deltas are added to the stored amounts: Newt ends at 10 − 12 = −2 and is removed rather
        // than kept negative, while Tiger appears at 1.
        HuntingBoxCache.Snapshot after = cache.applyDeltas("p", Map.of(), Map.of("SHARD_NEWT", -12, "SHARD_TIGER", 1), Instant.ofEpochMilli(9000));
        assertEquals(Map.of("SHARD_TIGER", 1), after.amounts());
        // A fresh cache reads the change back, so applyDeltas wrote the file; a profile never
        // stored gives an empty snapshot.
        assertEquals(Map.of("SHARD_TIGER", 1), new HuntingBoxCache().get("p").amounts());
        assertTrue(new HuntingBoxCache().get("other").isEmpty());

        // A current file that is not JSON yields empty snapshots instead of an exception. The
        // older file, still present, is not read again in its place.
        Files.writeString(current, "{ not json");
        assertTrue(new HuntingBoxCache().get("p").isEmpty());
    }
}
