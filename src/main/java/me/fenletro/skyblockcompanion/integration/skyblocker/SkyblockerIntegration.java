/*
 * Wraps Skyblocker's static APIs behind one instance. A loaded-mod check made at construction
 * gates every call, and each query catches failures and turns them into empty results. Prices come
 * from Skyblocker's downloaded Bazaar and lowest-BIN tables, shard definitions from its attribute
 * list, and recipes from its item repository. HUD, dungeon, tab list and waypoint data come from
 * its trackers. Two counters advance on Skyblocker's price and repository events, so callers can
 * tell when their cached prices or recipes are stale; crafting recipes are themselves cached
 * against the repository counter.
 */
package me.fenletro.skyblockcompanion.integration.skyblocker;

import de.hysky.skyblocker.events.ItemPriceUpdateEvent;
import de.hysky.skyblocker.skyblock.PetCache;
import de.hysky.skyblocker.skyblock.StatusBarTracker;
import de.hysky.skyblocker.skyblock.dungeon.DungeonPlayerManager;
import de.hysky.skyblocker.skyblock.dungeon.DungeonScore;
import de.hysky.skyblocker.skyblock.hunting.Attribute;
import de.hysky.skyblocker.skyblock.hunting.Attributes;
import de.hysky.skyblocker.skyblock.item.AccessoriesHelper;
import de.hysky.skyblocker.skyblock.item.tooltip.info.TooltipInfoType;
import de.hysky.skyblocker.skyblock.itemlist.ItemRepository;
import de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockMobDropRecipe;
import de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockRecipe;
import de.hysky.skyblocker.skyblock.tabhud.util.PlayerListManager;
import de.hysky.skyblocker.skyblock.waypoint.Waypoints;
import de.hysky.skyblocker.utils.BazaarProduct;
import de.hysky.skyblocker.utils.ItemUtils;
import de.hysky.skyblocker.utils.Location;
import de.hysky.skyblocker.utils.Utils;
import de.hysky.skyblocker.utils.waypoint.NamedWaypoint;
import de.hysky.skyblocker.utils.waypoint.WaypointGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.integration.dungeon.DungeonDataSnapshot;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.ShardAcquisitionInfo;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingIngredient;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingRecipe;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Every query returns empty, false or nothing when Skyblocker is not loaded or its API throws.
 * Queries are also made from worker threads: the state held here is atomic or copy-on-write, and
 * Skyblocker's data is read, never changed.
 */
public final class SkyblockerIntegration {
    /**
     * Captures the number with its thousands separators, e.g. "Owned: 1,250 Shards" gives "1,250";
     * the s is optional, so "Owned: 1 Shard" also matches.
     */
    private static final Pattern OWNED_SHARDS = Pattern.compile("Owned: ([\\d,]+) Shards?");
    /**
     * Group 1 is the currency name, group 2 the number with commas and decimals, and group 3 an
     * optional k, m or b suffix; case is ignored throughout, and ^ ties the match to the start of
     * the line.
     */
    private static final Pattern CURRENCY_LINE = Pattern.compile(
            "^(Purse|Piggy|Bank|Co-op Bank): ([\\d,]+(?:\\.\\d+)?)([kmb]?)", Pattern.CASE_INSENSITIVE);

    private final boolean available;
    /**
     * Price counter; starts at 0 and only onPriceUpdate raises it.
     */
    private final AtomicLong priceRevision = new AtomicLong();
    private final List<Runnable> priceListeners = new CopyOnWriteArrayList<>();
    /**
     * Repository counter; starts at 0 and only Skyblocker's post-import callback raises it.
     */
    private final AtomicLong recipeRevision = new AtomicLong();
    /**
     * The recipes and the revision they were built from sit in one volatile record, so a reader
     * never pairs a list with the wrong revision; -1 never equals the counter, so the first call
     * always builds.
     */
    private volatile RecipeCache recipeCache = new RecipeCache(-1L, List.of());

    public SkyblockerIntegration() {
        // Checked once at construction, so a later change in loaded mods is never seen.
        this.available = FabricLoader.getInstance().isModLoaded("skyblocker");
        if (this.available) {
            try {
                ItemPriceUpdateEvent.ON_PRICE_UPDATE.register(this::onPriceUpdate);
                // Skyblocker runs this after each repository import; raising the counter is what
                // makes getCraftingRecipes rebuild its cache.
                ItemRepository.runAsyncAfterImport(this.recipeRevision::incrementAndGet);
            } catch (RuntimeException | LinkageError error) {
                // The integration stays available after this. Both counters then stay at 0, so
                // recipes are converted once and then kept.
                SkyBlockCompanionClient.LOGGER.warn("Could not listen for Skyblocker price and recipe updates", error);
            }
        }
    }

    public boolean isAvailable() {
        return this.available;
    }

    public boolean isOnSkyBlock() {
        if (!this.available) {
            return false;
        }
        try {
            return Utils.isOnSkyblock();
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }

    public Optional<String> getProfileName() {
        if (!this.available) {
            return Optional.empty();
        }
        try {
            // A missing or blank profile name comes back empty; any other name is stripped.
            return nonBlank(Utils.getProfile());
        } catch (RuntimeException | LinkageError error) {
            return Optional.empty();
        }
    }

    public void registerPriceUpdateListener(Runnable listener) {
        // Null is ignored, and the same listener added twice runs twice per update. Copy-on-write
        // storage lets a listener be added while an update is running; it first runs on the next
        // update.
        if (listener != null) {
            this.priceListeners.add(listener);
        }
    }

    /**
     * Goes up by one each time Skyblocker reports refreshed prices.
     */
    public long getPriceRevision() {
        return this.priceRevision.get();
    }

    private void onPriceUpdate() {
        // The counter rises before listeners run, so a listener that reads getPriceRevision
        // already sees the new value. A listener that throws a runtime exception is logged, and
        // the remaining listeners still run.
        this.priceRevision.incrementAndGet();
        for (Runnable listener : this.priceListeners) {
            try {
                listener.run();
            } catch (RuntimeException error) {
                SkyBlockCompanionClient.LOGGER.warn("Price update listener failed", error);
            }
        }
    }

    public List<ShardDefinition> getAllShards() {
        if (!this.available) {
            return List.of();
        }
        try {
            List<ShardDefinition> shards = new ArrayList<>();
            // Null entries are skipped; a failure while converting any one attribute turns the
            // whole result into an empty list rather than a partial one.
            for (Attribute attribute : Attributes.attributes) {
                if (attribute != null) {
                    shards.add(toDefinition(attribute));
                }
            }
            return List.copyOf(shards);
        } catch (RuntimeException | LinkageError error) {
            return List.of();
        }
    }

    /**
     * The shard named by the item (e.g. "Bal Shard x2"), else the shard whose repository id is the
     * item's SkyBlock id.
     */
    public Optional<ShardDefinition> identifyShard(ItemStack stack) {
        if (!this.available || stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        try {
            // Lookup by display name comes first. Only when that finds nothing is the item's
            // SkyBlock id compared with each attribute's repository id, and the first match wins.
            Attribute attribute = Attributes.getAttributeFromItemName(stack.getHoverName().getString());
            if (attribute == null) {
                String id = ItemUtils.getItemId(stack);
                for (Attribute candidate : Attributes.attributes) {
                    // A blank id never matches, so an item without a SkyBlock id cannot pick up an
                    // attribute whose repository id is blank.
                    if (candidate != null && !id.isBlank() && id.equals(candidate.neuId())) {
                        attribute = candidate;
                        break;
                    }
                }
            }
            return attribute == null ? Optional.empty() : Optional.of(toDefinition(attribute));
        } catch (RuntimeException | LinkageError error) {
            return Optional.empty();
        }
    }

    /**
     * The "Owned: N Shards" line of a Hunting Box item.
     */
    public OptionalInt getHuntingBoxAmount(ItemStack stack) {
        if (!this.available || stack == null || stack.isEmpty()) {
            return OptionalInt.empty();
        }
        try {
            Matcher matcher = ItemUtils.getLoreLineIfMatch(stack, OWNED_SHARDS);
            // Commas are removed before parsing, so "1,250" becomes 1250; a number too large for
            // an int throws and is caught, giving empty.
            return matcher == null
                    ? OptionalInt.empty()
                    : OptionalInt.of(Integer.parseInt(matcher.group(1).replace(",", "")));
        } catch (RuntimeException | LinkageError error) {
            return OptionalInt.empty();
        }
    }

    /**
     * The coins one shard sells for: with a sell offer the Bazaar buy price, sold instantly the
     * Bazaar sell price.
     */
    public OptionalDouble getShardSalePrice(ShardDefinition shard, boolean sellOffer) {
        return bazaarPrice(shard, sellOffer);
    }

    /**
     * The coins one shard costs: through a buy order the Bazaar sell price, bought instantly the
     * Bazaar buy price.
     */
    public OptionalDouble getShardPurchasePrice(ShardDefinition shard, boolean useBuyOrders) {
        return bazaarPrice(shard, !useBuyOrders);
    }

    /**
     * The coins one item costs on the Bazaar: through a buy order the Bazaar sell price, bought
     * instantly the Bazaar buy price. Empty when the item is no Bazaar product.
     */
    public OptionalDouble getBazaarPurchasePrice(String itemId, boolean useBuyOrders) {
        return bazaarPrice(itemId, !useBuyOrders);
    }

    /**
     * The coins one item sells for on the Bazaar: with a sell offer the Bazaar buy price, sold
     * instantly the Bazaar sell price. Empty when the item is no Bazaar product.
     */
    public OptionalDouble getBazaarSalePrice(String itemId, boolean sellOffer) {
        return bazaarPrice(itemId, sellOffer);
    }

    /**
     * The item's lowest Buy It Now price on the Auction House, as Skyblocker downloaded it.
     */
    public OptionalDouble getLowestBinPrice(String itemId) {
        if (!this.available || itemId == null) {
            return OptionalDouble.empty();
        }
        try {
            // A missing table, an id absent from it, or a non-finite price all give empty.
            Map<String, Double> prices = TooltipInfoType.LOWEST_BINS.getData();
            Double price = prices == null ? null : prices.get(itemId);
            return price != null && Double.isFinite(price) ? OptionalDouble.of(price) : OptionalDouble.empty();
        } catch (RuntimeException | LinkageError error) {
            return OptionalDouble.empty();
        }
    }

    private OptionalDouble bazaarPrice(ShardDefinition shard, boolean buyPrice) {
        // Shards are looked up by their API id, falling back to their key when that id is blank.
        return shard == null ? OptionalDouble.empty() : bazaarPrice(shard.apiId().isBlank() ? shard.key() : shard.apiId(), buyPrice);
    }

    /**
     * True picks the product's buy price and false its sell price; the public wrappers set the
     * flag, so getShardPurchasePrice with useBuyOrders true passes false and returns the sell
     * price. A missing table, product or price, or a non-finite price such as NaN, gives empty.
     */
    private OptionalDouble bazaarPrice(String itemId, boolean buyPrice) {
        if (!this.available || itemId == null) {
            return OptionalDouble.empty();
        }
        try {
            Map<String, BazaarProduct> products = TooltipInfoType.BAZAAR.getData();
            if (products == null) {
                return OptionalDouble.empty();
            }
            BazaarProduct product = products.get(itemId);
            if (product == null) {
                return OptionalDouble.empty();
            }
            OptionalDouble price = buyPrice ? product.buyPrice() : product.sellPrice();
            return price.isPresent() && Double.isFinite(price.getAsDouble()) ? price : OptionalDouble.empty();
        } catch (RuntimeException | LinkageError error) {
            return OptionalDouble.empty();
        }
    }

    /**
     * From the item repository: the mobs that drop the shard with the repository's lines about
     * them, and the text of a recipe that crafts it.
     */
    public ShardAcquisitionInfo getShardAcquisitionInfo(ShardDefinition shard) {
        // Shards without a repository id are answered at once, without scanning the repository.
        if (!this.available || shard == null || shard.neuId().isBlank()) {
            return ShardAcquisitionInfo.unavailable();
        }
        try {
            List<String> mobs = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            String craftText = "";
            // Every recipe is scanned; only those with an output whose SkyBlock id equals the
            // shard's repository id are used.
            for (SkyblockRecipe recipe : ItemRepository.getRecipesStream().toList()) {
                if (recipe.getOutputs().stream().noneMatch(output -> shard.neuId().equals(ItemUtils.getItemId(output)))) {
                    continue;
                }
                // Each drop recipe adds its mob name and all its extra lines, so a shard dropped
                // by three mobs lists three names.
                if (recipe instanceof SkyblockMobDropRecipe drop) {
                    mobs.add(drop.getName().getString());
                    drop.getExtraTexts().forEach(text -> lines.add(text.getString()));
                } else if (recipe instanceof de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockCraftingRecipe crafting
                        && craftText.isBlank()) {
                    // Only the first crafting recipe with non-blank text is kept; a recipe whose
                    // text is blank leaves room for a later one.
                    craftText = crafting.getExtraText().getString();
                }
            }
            ShardAcquisitionInfo info = new ShardAcquisitionInfo(mobs, lines, "", craftText);
            // When hasRepositoryData reports that nothing was found, the shared unavailable value
            // is returned instead.
            return info.hasRepositoryData() ? info : ShardAcquisitionInfo.unavailable();
        } catch (RuntimeException | LinkageError error) {
            return ShardAcquisitionInfo.unavailable();
        }
    }

    /**
     * Every crafting recipe of the item repository whose result has a SkyBlock id; the grid's
     * stacks are summed per id. Converted once per repository revision.
     */
    public List<SkyblockCraftingRecipe> getCraftingRecipes() {
        if (!this.available) {
            return List.of();
        }
        try {
            // The revision is read before building, so a repository reload during the build leaves
            // the cache tagged with the older revision, and the next call rebuilds it.
            long revision = getCraftingRecipeSourceRevision();
            RecipeCache cache = this.recipeCache;
            // Two threads that miss at the same time both build, and the later write replaces the
            // earlier one.
            if (cache.revision() == revision) {
                return cache.recipes();
            }
            List<SkyblockCraftingRecipe> recipes = new ArrayList<>();
            for (SkyblockRecipe recipe : ItemRepository.getRecipesStream().toList()) {
                if (recipe instanceof de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockCraftingRecipe crafting) {
                    toRecipe(crafting).ifPresent(recipes::add);
                }
            }
            // The returned list is unmodifiable and is shared with every later caller at the same
            // revision.
            List<SkyblockCraftingRecipe> result = List.copyOf(recipes);
            this.recipeCache = new RecipeCache(revision, result);
            return result;
        } catch (RuntimeException | LinkageError error) {
            return List.of();
        }
    }

    public boolean isCraftingRecipeRepositoryLoading() {
        if (!this.available) {
            return false;
        }
        try {
            // Loading means the repository's files are not yet imported; a failure reads as not
            // loading.
            return !ItemRepository.filesImported();
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }

    /**
     * Goes up by one each time the item repository finishes loading.
     */
    public long getCraftingRecipeSourceRevision() {
        return this.recipeRevision.get();
    }

    /**
     * Gives {available=false} when Skyblocker is missing or any read fails, so one failing tracker
     * hides every value. Otherwise the map keeps insertion order, and blank text entries are left
     * out.
     */
    public Map<String, Object> getHudData() {
        if (!this.available) {
            return Map.of("available", false);
        }
        try {
            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            values.put("available", true);
            values.put("onSkyBlock", Utils.isOnSkyblock());
            // The area loses two symbol characters and its surrounding spaces, and the placeholder
            // "Unknown" counts as no area, so putText leaves the key out.
            String area = Utils.getIslandArea().replace("⏣", "").replace("ф", "").strip();
            putText(values, "area", "Unknown".equals(area) ? "" : area);
            putText(values, "location", Utils.getLocationRaw());
            putText(values, "map", Utils.getMap());
            putText(values, "server", Utils.getServer());
            putText(values, "gameType", Utils.getGameType());
            putText(values, "profile", Utils.getProfile());
            // Skyblocker's own purse is stored first while on SkyBlock; putCurrencies only adds
            // missing keys, so it never replaces that purse.
            if (Utils.isOnSkyblock()) {
                values.put("purse", Utils.getPurse());
            }
            // Scoreboard lines go in before tab list lines, so the scoreboard wins when both show
            // the same currency.
            putCurrencies(values, Utils.STRING_SCOREBOARD);
            List<String> tabLines = PlayerListManager.getPlayerStringList();
            if (tabLines != null) {
                // Tab lines still carry § formatting codes; each § is removed together with the
                // character after it before matching.
                putCurrencies(values, tabLines.stream().map(line -> line.replaceAll("§.", "").strip()).toList());
            }
            values.put("inDungeon", Utils.isInDungeons());
            StatusBarTracker.Resource health = StatusBarTracker.getHealth();
            StatusBarTracker.Resource mana = StatusBarTracker.getMana();
            values.put("health", health.value());
            values.put("maxHealth", health.max());
            values.put("mana", mana.value());
            values.put("maxMana", mana.max());
            values.put("defense", StatusBarTracker.getDefense());
            values.put("speed", StatusBarTracker.getSpeed().value());
            values.put("manaEstimated", StatusBarTracker.isManaEstimated());
            // Pet and accessories are nested maps, each with its own available flag.
            values.put("pet", capturePet());
            values.put("accessories", captureAccessories());
            values.put("source", "skyblocker");
            return Collections.unmodifiableMap(values);
        } catch (RuntimeException | LinkageError error) {
            return Map.of("available", false);
        }
    }

    /**
     * Never null: unavailable outside a dungeon. The local player's own class comes from the party
     * entry with the player's name.
     */
    public DungeonDataSnapshot getDungeonData(Minecraft minecraft) {
        if (!this.available) {
            return DungeonDataSnapshot.unavailable("skyblocker");
        }
        try {
            if (!Utils.isInDungeons()) {
                return DungeonDataSnapshot.unavailable("skyblocker");
            }
            // With no client or no player the name stays null, and equalsIgnoreCase on null is
            // false, so no party entry becomes the local player.
            String localName = minecraft == null || minecraft.player == null ? null : minecraft.player.getName().getString();
            List<DungeonDataSnapshot.PartyMember> party = new ArrayList<>();
            DungeonDataSnapshot.PlayerData player = DungeonDataSnapshot.PlayerData.empty();
            for (DungeonPlayerManager.DungeonPlayer member : DungeonPlayerManager.getPlayers()) {
                if (member == null || member.name() == null) {
                    continue;
                }
                // Only name, class and alive state come from Skyblocker for each member; the other
                // fields are null.
                party.add(new DungeonDataSnapshot.PartyMember(member.name(), null, member.dungeonClass(), null,
                        member.alive(), null, null, null, null, null, true));
                // Names compare ignoring case, and the loop does not stop at a match, so a later
                // entry with the same name replaces the player data.
                if (member.name().equalsIgnoreCase(localName)) {
                    player = new DungeonDataSnapshot.PlayerData(true, member.dungeonClass(), null, null, null);
                }
            }
            // Score and secrets are filled only once the dungeon has started; before that they
            // hold their empty values.
            boolean started = DungeonScore.isDungeonStarted();
            DungeonDataSnapshot.Score score = started
                    ? new DungeonDataSnapshot.Score(true, DungeonScore.getScore(), DungeonScore.getSkillScore(),
                            DungeonScore.getExploreScore(), DungeonScore.getSpeedScore(), DungeonScore.getBonusScore(),
                            null, null)
                    : DungeonDataSnapshot.Score.empty();
            DungeonDataSnapshot.Secrets secrets = started
                    ? new DungeonDataSnapshot.Secrets(true, null, null, null, DungeonScore.getSecretsPercentage())
                    : DungeonDataSnapshot.Secrets.empty();
            // A negative elapsed time is passed on as null.
            long elapsed = DungeonScore.getElapsedSeconds();
            return new DungeonDataSnapshot(
                    "skyblocker",
                    true,
                    true,
                    DungeonScore.getFloor(),
                    started,
                    null,
                    elapsed < 0 ? null : elapsed,
                    score,
                    secrets,
                    DungeonScore.getDeaths(),
                    DungeonScore.getCrypts(),
                    DungeonScore.isMimicKilled(),
                    new DungeonDataSnapshot.Puzzles(DungeonScore.getPuzzlesDone(), DungeonScore.getPuzzlesFailed()),
                    player,
                    party,
                    DungeonDataSnapshot.Boss.empty());
        } catch (RuntimeException | LinkageError error) {
            return DungeonDataSnapshot.unavailable("skyblocker");
        }
    }

    public Optional<String> getSkyBlockItemId(ItemStack stack) {
        if (!this.available || stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        try {
            // Blank ids come back empty; other ids are stripped.
            return nonBlank(ItemUtils.getItemId(stack));
        } catch (RuntimeException | LinkageError error) {
            return Optional.empty();
        }
    }

    public Optional<RawTabListData> getRawTabListData() {
        if (!this.available) {
            return Optional.empty();
        }
        try {
            List<String> lines = PlayerListManager.getPlayerStringList();
            if (lines == null) {
                return Optional.empty();
            }
            // A missing footer becomes "", while a missing line list makes the whole result empty.
            String footer = PlayerListManager.getFooter();
            return Optional.of(new RawTabListData(lines, footer == null ? "" : footer));
        } catch (RuntimeException | LinkageError error) {
            return Optional.empty();
        }
    }

    /**
     * The user's Skyblocker waypoints on the Crystal Hollows, in group order.
     */
    public List<OrientationWaypoint> getCrystalHollowsOrientationWaypoints() {
        if (!this.available) {
            return List.of();
        }
        try {
            List<OrientationWaypoint> result = new ArrayList<>();
            // An island with no waypoint groups yields an empty list.
            for (WaypointGroup group : Waypoints.waypoints.getOrDefault(Location.CRYSTAL_HOLLOWS, List.of())) {
                for (NamedWaypoint waypoint : group.waypoints()) {
                    // Positions take the block's centre in x and z and its bottom face in y: a
                    // waypoint at block 10, 64, -3 becomes 10.5, 64.0, -2.5.
                    result.add(new OrientationWaypoint(waypoint.getName().getString(),
                            new Vec3(waypoint.pos.getX() + 0.5, waypoint.pos.getY(), waypoint.pos.getZ() + 0.5),
                            group.name()));
                }
            }
            return List.copyOf(result);
        } catch (RuntimeException | LinkageError error) {
            return List.of();
        }
    }

    private static ShardDefinition toDefinition(Attribute attribute) {
        return new ShardDefinition(attribute.name(), attribute.shardName(), attribute.id(), attribute.apiId(), attribute.neuId());
    }

    private static Optional<SkyblockCraftingRecipe> toRecipe(
            de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockCraftingRecipe recipe) {
        ItemStack result = recipe.getResult();
        // Recipes whose result has no SkyBlock id are skipped and never reach the list.
        String resultId = result == null ? "" : ItemUtils.getItemId(result);
        if (resultId.isBlank()) {
            return Optional.empty();
        }
        LinkedHashMap<String, SkyblockCraftingIngredient> inputs = new LinkedHashMap<>();
        for (ItemStack stack : recipe.getGrid()) {
            // Empty slots and stacks without a SkyBlock id add nothing.
            String id = stack == null || stack.isEmpty() ? "" : ItemUtils.getItemId(stack);
            if (id.isBlank()) {
                continue;
            }
            // Stacks with the same id from several slots merge into one ingredient that keeps the
            // first slot's name and sums the counts, so two slots of 32 make 64. Ingredients keep
            // the order in which each id first appears in the grid.
            inputs.merge(id, ingredient(id, stack),
                    (first, second) -> new SkyblockCraftingIngredient(id, first.name(), first.amount() + second.amount()));
        }
        // The recipe id is the lower-cased result id, an underscore and the result count, e.g.
        // ENCHANTED_DIAMOND making 1 gives enchanted_diamond_1; recipes with the same result and
        // count share an id.
        return Optional.of(new SkyblockCraftingRecipe(
                resultId.toLowerCase(Locale.ROOT) + "_" + result.getCount(),
                List.copyOf(inputs.values()),
                ingredient(resultId, result)));
    }

    private static SkyblockCraftingIngredient ingredient(String id, ItemStack stack) {
        return new SkyblockCraftingIngredient(id, stack.getHoverName().getString(), stack.getCount());
    }

    private static Map<String, Object> capturePet() {
        // No current pet gives {available=false}; heldItem is null when the pet holds nothing.
        PetCache.PetInfo pet = PetCache.getCurrentPet();
        if (pet == null) {
            return Map.of("available", false);
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("available", true);
        values.put("name", pet.type());
        values.put("rarity", pet.tier());
        values.put("experience", pet.exp());
        values.put("heldItem", pet.item().orElse(null));
        values.put("source", "skyblocker");
        return Collections.unmodifiableMap(values);
    }

    private static Map<String, Object> captureAccessories() {
        List<AccessoriesHelper.CollectedAccessory> collected = AccessoriesHelper.getCollectedAccessories();
        List<Map<String, Object>> items = new ArrayList<>();
        for (AccessoriesHelper.CollectedAccessory accessory : collected) {
            if (accessory != null && accessory.id() != null) {
                items.add(Map.of("id", accessory.id(), "recombobulated", accessory.recombobulated()));
            }
        }
        // available is true only when at least one accessory with an id was collected.
        return Map.of("available", !items.isEmpty(), "size", items.size(), "items", List.copyOf(items), "source", "skyblocker");
    }

    /**
     * Lines such as "Purse: 1,234.5" or "Bank: 2.5m"; the first line of each kind wins.
     */
    private static void putCurrencies(Map<String, Object> values, List<String> lines) {
        for (String line : lines) {
            // "Bank: 2.5m" gives key bank and 2.5 × 1,000,000 = 2,500,000; "Co-op Bank: 1,200"
            // falls to the default key coopBank with the value 1,200.
            Matcher matcher = CURRENCY_LINE.matcher(line.strip());
            if (!matcher.find()) {
                continue;
            }
            // Group 1 can only be one of the four names, so the default case covers Co-op Bank
            // alone.
            String key = switch (matcher.group(1).toLowerCase(Locale.ROOT)) {
                case "purse" -> "purse";
                case "piggy" -> "piggy";
                case "bank" -> "bank";
                default -> "coopBank";
            };
            double multiplier = switch (matcher.group(3).toLowerCase(Locale.ROOT)) {
                case "k" -> 1_000D;
                case "m" -> 1_000_000D;
                case "b" -> 1_000_000_000D;
                default -> 1D;
            };
            // putIfAbsent keeps the first value for each key across calls as well, not only within
            // this list.
            values.putIfAbsent(key, Double.parseDouble(matcher.group(2).replace(",", "")) * multiplier);
        }
    }

    private static void putText(Map<String, Object> values, String key, String value) {
        if (value != null && !value.isBlank()) {
            values.put(key, value.strip());
        }
    }

    private static Optional<String> nonBlank(String value) {
        // Null and blank give empty; any other value is stripped.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value.strip());
    }

    /**
     * Tab list entries with their § formatting codes, and the footer ("" when none).
     */
    public record RawTabListData(List<String> lines, String footer) {
        public RawTabListData {
            // Copying makes the record's list unmodifiable and detached from the list it was built
            // from.
            lines = List.copyOf(lines);
            footer = footer == null ? "" : footer;
        }
    }

    public record OrientationWaypoint(String name, Vec3 position, String group) {
    }

    /**
     * Ties a converted recipe list to the repository revision it came from.
     */
    private record RecipeCache(long revision, List<SkyblockCraftingRecipe> recipes) {
    }
}
