/*
 * Builds a per-call HUD data snapshot from the local player, the SkyHanni and Skyblocker
 * integrations, the config and the scoreboard API, all keyed by root name. capture reads
 * inventory, armor, offhand and SkyHanni equipment into item collections. It deep-merges both
 * providers' HUD maps with Skyblocker values on top, then parses SkyHanni scoreboard lines into
 * dates, time, weather and currencies and folds them into that merged map. The location, server,
 * balances and other normalized roots are then derived from the merged map. With no local player,
 * emptySnapshot fills the same roots with empty or unavailable values, and appendExternalData runs
 * last in both paths, so its keys can replace earlier roots.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataApi;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.feature.progression.ProgressionFeature;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.dungeon.DungeonDataSnapshot;
import me.fenletro.skyblockcompanion.integration.skyblocker.SkyblockerIntegration;
import me.fenletro.skyblockcompanion.integration.skyhanni.SkyHanniIntegration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only the integration registry, so every call builds fresh maps and lists and no state
 * carries over between snapshots.
 */
public final class HudDataCapture {
    /**
     * Main inventory is always reported as 36 slots; its first 9 entries also serve as the hotbar.
     */
    private static final int MAIN_INVENTORY_SIZE = 36;

    /**
     * Order gives each accessory its position in the collection and must agree with
     * EQUIPMENT_SLOT_INDEXES below.
     */
    private static final List<String> EQUIPMENT_SLOT_NAMES = List.of(
        "necklace", "cloak", "belt", "gloves"
    );
    /**
     * Name-to-position lookup handed to ItemCollection next to the value list, e.g. "belt"
     * resolves to entry 2.
     */
    private static final Map<String, Integer> EQUIPMENT_SLOT_INDEXES = Map.of(
        "necklace", 0,
        "cloak", 1,
        "belt", 2,
        "gloves", 3
    );
    /**
     * Numeric date anywhere on a line, e.g. "12/31/24"; the first scoreboard line with such a
     * match supplies serverDate.
     */
    private static final Pattern SERVER_DATE = Pattern.compile("\\b\\d{1,2}/\\d{1,2}/\\d{2,4}\\b");
    /**
     * Group 1 is the in-game calendar day with an optional Early/Late prefix, e.g. "Late Summer
     * 3rd".
     */
    private static final Pattern SKYBLOCK_DATE = Pattern.compile(
        "(?i)\\b((?:Early |Late )?(?:Spring|Summer|Autumn|Winter)\\s+\\d{1,2}(?:st|nd|rd|th))\\b"
    );
    /**
     * Group 1 is a 12-hour clock time such as "6:40pm"; parseScoreboardLine may treat short
     * trailing text after it as weather.
     */
    private static final Pattern SKYBLOCK_TIME = Pattern.compile("(?i)\\b(\\d{1,2}:\\d{2}(?:am|pm))\\b");
    /**
     * Anchored to the whole stripped line: group 1 is the currency label, group 2 is the remainder
     * that compactNumbers scans for values.
     */
    private static final Pattern CURRENCY_LINE = Pattern.compile(
        "(?i)^(Purse|Piggy|Bank|Co-op Bank|Coop Bank|Bits|Gems|Motes|Copper|Sowdust|Kernels|North Stars|Soulflow):\\s*(.+)$"
    );
    /**
     * Matches tokens such as "1,234", "-3.5" or "12.5m"; parseCompactNumber turns the optional
     * k/m/b/t suffix into a multiplier.
     */
    private static final Pattern COMPACT_NUMBER = Pattern.compile("[-+]?\\d[\\d,]*(?:\\.\\d+)?(?:[kmbt])?", Pattern.CASE_INSENSITIVE);

    /**
     * Aliases share an index, so "head" and "helmet" both resolve to entry 0; indices follow the
     * HEAD, CHEST, LEGS, FEET order used when armor is captured.
     */
    private static final Map<String, Integer> ARMOR_SLOT_NAMES = Map.of(
        "helmet", 0,
        "head", 0,
        "chestplate", 1,
        "chest", 1,
        "leggings", 2,
        "legs", 2,
        "boots", 3,
        "feet", 3
    );

    /**
     * Queried on every capture for dungeon data, HUD maps, item IDs, equipment, scoreboard and tab
     * list.
     */
    private final IntegrationRegistry integrations;

    public HudDataCapture(IntegrationRegistry integrations) {
        this.integrations = integrations;
    }

    /**
     * The nanoTime read first is stamped on the snapshot and is also passed to the external
     * scoreboard API, so both share one capture time.
     */
    public HudDataSnapshot capture(Minecraft minecraft) {
        long capturedAtNanos = System.nanoTime();
        LocalPlayer player = minecraft.player;
        // Without a local player there is nothing to read from, but emptySnapshot still fills the
        // same root keys.
        if (player == null) {
            return emptySnapshot(minecraft, capturedAtNanos);
        }

        List<HudDataSnapshot.ItemData> main = captureMainInventory(player.getInventory());
        // A view over the immutable 36-entry list, so hotbar entries are the same ItemData objects
        // as main slots 0 to 8.
        List<HudDataSnapshot.ItemData> hotbar = main.subList(0, Math.min(9, main.size()));
        // List order must match the indices in ARMOR_SLOT_NAMES.
        List<HudDataSnapshot.ItemData> armorValues = List.of(
            captureItem(player.getItemBySlot(EquipmentSlot.HEAD)),
            captureItem(player.getItemBySlot(EquipmentSlot.CHEST)),
            captureItem(player.getItemBySlot(EquipmentSlot.LEGS)),
            captureItem(player.getItemBySlot(EquipmentSlot.FEET))
        );
        HudDataSnapshot.ItemData offhand = captureItem(player.getOffhandItem());
        HudDataSnapshot.ItemCollection mainInventory = new HudDataSnapshot.ItemCollection(main);
        HudDataSnapshot.ItemCollection hotbarInventory = new HudDataSnapshot.ItemCollection(hotbar);
        HudDataSnapshot.ItemCollection armor = new HudDataSnapshot.ItemCollection(armorValues, ARMOR_SLOT_NAMES, true);
        HudDataSnapshot.ItemCollection accessoryBag = captureEquipment();
        HudDataSnapshot.InventoryData inventory =
            new HudDataSnapshot.InventoryData(mainInventory, hotbarInventory, armor, offhand, accessoryBag);
        // Both dungeon sources are read separately so each can also be attached to its own
        // provider root below, alongside the merged "dungeon" root.
        DungeonDataSnapshot skyblockerDungeon = integrations.skyblocker().getDungeonData(minecraft);
        DungeonDataSnapshot skyHanniDungeon = integrations.skyHanni().getDungeonData();
        DungeonDataSnapshot dungeon = DungeonDataSnapshot.merge(skyHanniDungeon, skyblockerDungeon);

        String playerName = player.getName().getString();
        Map<String, Object> skyblockerData = integrations.skyblocker().getHudData();
        Map<String, Object> skyHanniData = integrations.skyHanni().getHudData();
        // Skyblocker is passed as the preferred side: its non-blank values overwrite SkyHanni's,
        // and nested maps present in both are merged key by key.
        Map<String, Object> skyblock = mergeProviderData(skyHanniData, skyblockerData);
        // Scoreboard parsing needs the merged map to recognise the location line, so it must run
        // after the provider merge.
        Map<String, Object> scoreboard = captureRawScoreboard(skyblock);
        // Scoreboard date, time and weather replace provider values, while parsed currencies only
        // fill keys the providers lack.
        skyblock = mergeScoreboardData(skyblock, scoreboard);
        // Each provider's raw map gets its own dungeon data under "dungeon", replacing any entry
        // the provider already had under that key.
        Map<String, Object> skyblocker = withNestedData(skyblockerData, "dungeon", skyblockerDungeon.toHudMap(playerName));
        Map<String, Object> skyHanni = withNestedData(skyHanniData, "dungeon", skyHanniDungeon.toHudMap(playerName));
        Map<String, Object> progression = ProgressionFeature.currentHudData();

        // Insertion order fixes the order of roots; a later put on an existing key replaces the
        // value but keeps the original position.
        LinkedHashMap<String, Object> roots = new LinkedHashMap<>();
        roots.put("inventory", inventory);
        roots.put("hotbar", hotbarInventory);
        roots.put("player", HudDataSnapshot.mapValue(capturePlayer(player)));
        roots.put("placeholders", HudDataSnapshot.mapValue(ConfigManager.get().hudText.placeholderValues()));
        roots.put("config", HudDataSnapshot.mapValue(ConfigManager.snapshotValues()));
        roots.put("skyblock", HudDataSnapshot.mapValue(skyblock));
        // Adds quiver, pet, storage, maxwell, stats, skills, collections, accessories and balances
        // roots, all read from the merged skyblock map.
        appendNormalizedRoots(roots, skyblock);
        roots.put("location", HudDataSnapshot.mapValue(captureLocation(skyblock)));
        roots.put("server", HudDataSnapshot.mapValue(captureServer(skyblock)));
        roots.put("dungeon", HudDataSnapshot.mapValue(dungeon.toHudMap(playerName)));
        roots.put("scoreboard", HudDataSnapshot.mapValue(scoreboard));
        roots.put("tablist", HudDataSnapshot.mapValue(captureRawTabList()));
        roots.put("skyblocker", HudDataSnapshot.mapValue(skyblocker));
        roots.put("skyhanni", HudDataSnapshot.mapValue(skyHanni));
        roots.put("progression", HudDataSnapshot.mapValue(progression));
        roots.put("system", HudDataSnapshot.mapValue(Map.of(
            "timeMillis", System.currentTimeMillis(),
            "configRevision", ConfigManager.revision()
        )));
        // Runs after every built-in root, so a key returned by ScoreboardDataApi that matches an
        // existing root replaces it.
        appendExternalData(roots, minecraft, capturedAtNanos);
        return new HudDataSnapshot(capturedAtNanos, roots);
    }

    /**
     * Mirrors capture step for step, but with EMPTY items, player.available false and a null
     * player name for the dungeon maps; provider, config, scoreboard and tab list data are still
     * gathered.
     */
    private HudDataSnapshot emptySnapshot(Minecraft minecraft, long capturedAtNanos) {
        // 36 main and 9 hotbar EMPTY entries keep the same collection sizes as a real capture.
        HudDataSnapshot.ItemCollection mainEmpty = new HudDataSnapshot.ItemCollection(Collections.nCopies(MAIN_INVENTORY_SIZE, HudDataSnapshot.ItemData.EMPTY));
        HudDataSnapshot.ItemCollection hotbarEmpty = new HudDataSnapshot.ItemCollection(Collections.nCopies(9, HudDataSnapshot.ItemData.EMPTY));
        HudDataSnapshot.InventoryData inventory = new HudDataSnapshot.InventoryData(
            mainEmpty,
            hotbarEmpty,
            new HudDataSnapshot.ItemCollection(
                List.of(HudDataSnapshot.ItemData.EMPTY, HudDataSnapshot.ItemData.EMPTY, HudDataSnapshot.ItemData.EMPTY, HudDataSnapshot.ItemData.EMPTY),
                ARMOR_SLOT_NAMES,
                true
            ),
            HudDataSnapshot.ItemData.EMPTY,
            unavailableEquipment()
        );
        LinkedHashMap<String, Object> roots = new LinkedHashMap<>();
        roots.put("inventory", inventory);
        roots.put("hotbar", hotbarEmpty);
        roots.put("player", HudDataSnapshot.mapValue(Map.of("available", false)));
        roots.put("placeholders", HudDataSnapshot.mapValue(ConfigManager.get().hudText.placeholderValues()));
        roots.put("config", HudDataSnapshot.mapValue(ConfigManager.snapshotValues()));
        DungeonDataSnapshot skyblockerDungeon = integrations.skyblocker().getDungeonData(minecraft);
        DungeonDataSnapshot skyHanniDungeon = integrations.skyHanni().getDungeonData();
        DungeonDataSnapshot dungeon = DungeonDataSnapshot.merge(skyHanniDungeon, skyblockerDungeon);
        // getHudData is called again for the merge below; the nested maps and the merged map come
        // from separate calls.
        Map<String, Object> skyblocker = withNestedData(integrations.skyblocker().getHudData(), "dungeon", skyblockerDungeon.toHudMap(null));
        Map<String, Object> skyHanni = withNestedData(integrations.skyHanni().getHudData(), "dungeon", skyHanniDungeon.toHudMap(null));
        Map<String, Object> skyblock = mergeProviderData(integrations.skyHanni().getHudData(), integrations.skyblocker().getHudData());
        Map<String, Object> scoreboard = captureRawScoreboard(skyblock);
        skyblock = mergeScoreboardData(skyblock, scoreboard);
        roots.put("skyblock", HudDataSnapshot.mapValue(skyblock));
        appendNormalizedRoots(roots, skyblock);
        roots.put("location", HudDataSnapshot.mapValue(captureLocation(skyblock)));
        roots.put("server", HudDataSnapshot.mapValue(captureServer(skyblock)));
        roots.put("dungeon", HudDataSnapshot.mapValue(dungeon.toHudMap(null)));
        roots.put("scoreboard", HudDataSnapshot.mapValue(scoreboard));
        roots.put("tablist", HudDataSnapshot.mapValue(captureRawTabList()));
        roots.put("skyblocker", HudDataSnapshot.mapValue(skyblocker));
        roots.put("skyhanni", HudDataSnapshot.mapValue(skyHanni));
        roots.put("progression", HudDataSnapshot.mapValue(ProgressionFeature.currentHudData()));
        roots.put("system", HudDataSnapshot.mapValue(Map.of(
            "timeMillis", System.currentTimeMillis(),
            "configRevision", ConfigManager.revision()
        )));
        appendExternalData(roots, minecraft, capturedAtNanos);
        return new HudDataSnapshot(capturedAtNanos, roots);
    }

    /**
     * Equipment comes only from SkyHanni; any slot name missing from its map becomes EMPTY, so the
     * result always has four entries in EQUIPMENT_SLOT_NAMES order.
     */
    private HudDataSnapshot.ItemCollection captureEquipment() {
        Optional<Map<String, ItemStack>> optionalItems = integrations.skyHanni().getEquipmentItems();
        if (optionalItems.isEmpty()) {
            return unavailableEquipment();
        }

        Map<String, ItemStack> items = optionalItems.get();
        List<HudDataSnapshot.ItemData> values = EQUIPMENT_SLOT_NAMES.stream()
            .map(slot -> captureItem(items.getOrDefault(slot, ItemStack.EMPTY)))
            .toList();
        // Passing true marks data that came from a source, even when all four slots are empty.
        return new HudDataSnapshot.ItemCollection(values, EQUIPMENT_SLOT_INDEXES, true);
    }

    /**
     * Same shape as a real equipment capture but with the third argument false, which is how "no
     * SkyHanni data" differs from "SkyHanni reported empty slots".
     */
    private static HudDataSnapshot.ItemCollection unavailableEquipment() {
        return new HudDataSnapshot.ItemCollection(
            List.of(
                HudDataSnapshot.ItemData.EMPTY,
                HudDataSnapshot.ItemData.EMPTY,
                HudDataSnapshot.ItemData.EMPTY,
                HudDataSnapshot.ItemData.EMPTY
            ),
            EQUIPMENT_SLOT_INDEXES,
            false
        );
    }

    /**
     * Always returns exactly 36 entries: slots past the container size are padded with EMPTY, and
     * List.copyOf makes the result immutable for the hotbar view.
     */
    private List<HudDataSnapshot.ItemData> captureMainInventory(Inventory inventory) {
        ArrayList<HudDataSnapshot.ItemData> values = new ArrayList<>(MAIN_INVENTORY_SIZE);
        int available = Math.min(MAIN_INVENTORY_SIZE, inventory.getContainerSize());
        for (int slot = 0; slot < MAIN_INVENTORY_SIZE; slot++) {
            values.add(slot < available ? captureItem(inventory.getItem(slot)) : HudDataSnapshot.ItemData.EMPTY);
        }
        return List.copyOf(values);
    }

    /**
     * Null and empty stacks both map to the shared EMPTY value; otherwise the registry ID, the
     * Skyblocker item ID ("" when none is known) and the stack itself are kept.
     */
    private HudDataSnapshot.ItemData captureItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return HudDataSnapshot.ItemData.EMPTY;
        }

        String minecraftId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String skyblockId = integrations.skyblocker().getSkyBlockItemId(stack).orElse("");
        return new HudDataSnapshot.ItemData(
            stack.getHoverName().getString(),
            stack.getCount(),
            minecraftId,
            skyblockId,
            stack
        );
    }

    /**
     * Values are read once at capture time into an unmodifiable, insertion-ordered map;
     * "available" is true here and false in emptySnapshot.
     */
    private static Map<String, Object> capturePlayer(LocalPlayer player) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("available", true);
        values.put("name", player.getName().getString());
        values.put("uuid", player.getUUID().toString());
        values.put("health", player.getHealth());
        values.put("maxHealth", player.getMaxHealth());
        values.put("absorption", player.getAbsorptionAmount());
        values.put("food", player.getFoodData().getFoodLevel());
        values.put("experienceLevel", player.experienceLevel);
        values.put("x", player.getX());
        values.put("y", player.getY());
        values.put("z", player.getZ());
        values.put("yaw", player.getYRot());
        values.put("pitch", player.getXRot());
        values.put("onGround", player.onGround());
        // Namespaced dimension key string of the player's current level.
        values.put("dimension", player.level().dimension().identifier().toString());
        return Collections.unmodifiableMap(values);
    }

    /**
     * Area is the first non-blank of area, location, map; a blank area makes the location
     * unavailable with null id and name, and category is always null.
     */
    private static Map<String, Object> captureLocation(Map<String, Object> skyblock) {
        String area = firstText(skyblock, "area", "location", "map");
        String gameType = firstText(skyblock, "gameType");
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("available", !area.isBlank());
        // normalizeIdentifier turns e.g. "Dwarven Mines" into "dwarven_mines".
        values.put("id", area.isBlank() ? null : normalizeIdentifier(area));
        values.put("name", area.isBlank() ? null : area);
        values.put("category", null);
        // True when "lobby" appears in the area or the gameType text, ignoring case.
        values.put("inLobby", containsIgnoreCase(area, "lobby") || containsIgnoreCase(gameType, "lobby"));
        values.put("source", area.isBlank() ? "unavailable" : "local_mod_cache");
        return Collections.unmodifiableMap(values);
    }

    /**
     * Server data depends only on the "server" key being non-blank; player counts are always null.
     */
    private static Map<String, Object> captureServer(Map<String, Object> skyblock) {
        String id = firstText(skyblock, "server");
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("available", !id.isBlank());
        values.put("id", id.isBlank() ? null : id);
        values.put("gameType", nullableText(firstText(skyblock, "gameType")));
        values.put("map", nullableText(firstText(skyblock, "map")));
        // firstText returns only the first non-blank of gameType and area, so area is checked for
        // "lobby" only when gameType is blank.
        values.put("lobby", containsIgnoreCase(firstText(skyblock, "gameType", "area"), "lobby"));
        values.put("playerCount", null);
        values.put("maxPlayers", null);
        return Collections.unmodifiableMap(values);
    }

    /**
     * Parses each scoreboard line into plain, formatted and template forms plus a kind, and keeps
     * the first usable server date, date, time and weather and the first value per currency across
     * all lines.
     */
    private Map<String, Object> captureRawScoreboard(Map<String, Object> skyblock) {
        Optional<SkyHanniIntegration.RawScoreboardData> rawOptional = integrations.skyHanni().getRawScoreboardData();
        if (rawOptional.isEmpty()) {
            return unavailableScoreboard();
        }

        SkyHanniIntegration.RawScoreboardData raw = rawOptional.get();
        // Formatted lines are used when present; otherwise the raw lines stand in for both forms.
        List<String> formattedLines = raw.linesFormatted().isEmpty() ? raw.linesRaw() : raw.linesFormatted();
        ArrayList<Map<String, Object>> lines = new ArrayList<>(formattedLines.size());
        LinkedHashMap<String, Object> currencies = new LinkedHashMap<>();
        LinkedHashMap<String, Object> currencyLines = new LinkedHashMap<>();
        Map<String, Object> serverDate = unavailableTextValue();
        Map<String, Object> date = unavailableTextValue();
        Map<String, Object> time = unavailableTextValue();
        Map<String, Object> weather = unavailableTextValue();
        String location = firstText(skyblock, "map", "area", "location");
        for (int index = 0; index < formattedLines.size(); index++) {
            String formatted = formattedLines.get(index);
            // Raw text at the same index, or the formatted text when the raw list is shorter.
            String rawLine = index < raw.linesRaw().size() ? raw.linesRaw().get(index) : formatted;
            String plain = HudFormatting.stripLegacy(formatted);
            // When stripping codes leaves a formatted line blank, the raw line's text is used
            // instead, so its content can still be parsed.
            if (plain.isBlank()) {
                plain = HudFormatting.stripLegacy(rawLine);
            }
            // Location lookup order here is map, area, location, unlike captureLocation, which
            // tries area first.
            ParsedScoreboardLine parsed = parseScoreboardLine(index, plain, formatted, location);
            lines.add(Collections.unmodifiableMap(nullableObject(
                "index",
                index,
                "plain",
                plain,
                "formatted",
                formatted,
                "template",
                HudFormatting.legacyToTemplate(formatted),
                "empty",
                plain.isBlank(),
                "kind",
                parsed.kind()
            )));
            // The sentinel from unavailableTextValue has available false, so the first real match
            // wins; a match whose text is blank also stays replaceable by a later line.
            if (parsed.serverDate() != null && !Boolean.TRUE.equals(serverDate.get("available"))) {
                serverDate = parsed.serverDate();
            }
            if (parsed.date() != null && !Boolean.TRUE.equals(date.get("available"))) {
                date = parsed.date();
            }
            if (parsed.time() != null && !Boolean.TRUE.equals(time.get("available"))) {
                time = parsed.time();
            }
            if (parsed.weather() != null && !Boolean.TRUE.equals(weather.get("available"))) {
                weather = parsed.weather();
            }
            // putIfAbsent keeps the first line's value when several lines report the same
            // currency.
            parsed.currencies().forEach((name, currency) -> {
                currencies.putIfAbsent(name, currency.value());
                currencyLines.putIfAbsent(name, currency.details());
            });
        }

        // Built from the finished line list, after every line's kind is known.
        ArrayList<Map<String, Object>> contentLines = filteredContentLines(lines);
        String titleFormatted = raw.titleFormatted();
        String title = HudFormatting.stripLegacy(titleFormatted);
        LinkedHashMap<String, Object> objective = nullableObject(
            "title",
            title,
            "formatted",
            titleFormatted,
            "template",
            HudFormatting.legacyToTemplate(titleFormatted)
        );
        LinkedHashMap<String, Object> values = nullableObject(
            "available",
            !title.isBlank() || !lines.isEmpty(),
            "title",
            title,
            "titleFormatted",
            titleFormatted,
            "titleTemplate",
            HudFormatting.legacyToTemplate(titleFormatted),
            "objective",
            objective,
            "lines",
            HudDataSnapshot.collectionValue(lines),
            "contentLines",
            HudDataSnapshot.collectionValue(contentLines),
            "size",
            lines.size(),
            "contentSize",
            contentLines.size(),
            "serverDate",
            serverDate,
            "date",
            date,
            "time",
            time,
            "weather",
            weather,
            "currencies",
            Collections.unmodifiableMap(currencies),
            "currencyLines",
            Collections.unmodifiableMap(currencyLines),
            "source",
            "skyhanni"
        );
        return Collections.unmodifiableMap(values);
    }

    /**
     * Immutable fallback used when SkyHanni gives no scoreboard; one sentinel map is shared by all
     * four text fields.
     */
    private static Map<String, Object> unavailableScoreboard() {
        Map<String, Object> emptyText = unavailableTextValue();
        return Map.ofEntries(
            Map.entry("available", false),
            Map.entry("title", ""),
            Map.entry("titleFormatted", ""),
            Map.entry("titleTemplate", ""),
            Map.entry("lines", HudDataSnapshot.collectionValue(List.of())),
            Map.entry("contentLines", HudDataSnapshot.collectionValue(List.of())),
            Map.entry("size", 0),
            Map.entry("contentSize", 0),
            Map.entry("serverDate", emptyText),
            Map.entry("date", emptyText),
            Map.entry("time", emptyText),
            Map.entry("weather", emptyText),
            Map.entry("currencies", Map.of()),
            Map.entry("currencyLines", Map.of()),
            Map.entry("source", "unavailable")
        );
    }

    /**
     * Checks run in a fixed order and each later match overwrites kind: server_date, then calendar
     * for a date or time, then currency, then location or footer, which override everything. For
     * example, a line "Late Summer 3rd" yields date text "Late Summer 3rd" with kind calendar.
     * Offsets from matches on plain are sliced out of plain and are also passed with the formatted
     * string for templating.
     */
    private static ParsedScoreboardLine parseScoreboardLine(int index, String plain, String formatted, String location) {
        String stripped = plain.strip();
        Map<String, Object> serverDate = null;
        Map<String, Object> date = null;
        Map<String, Object> time = null;
        Map<String, Object> weather = null;
        LinkedHashMap<String, ParsedCurrency> currencies = new LinkedHashMap<>();
        String kind = stripped.isBlank() ? "empty" : "content";

        Matcher serverDateMatcher = SERVER_DATE.matcher(plain);
        if (serverDateMatcher.find()) {
            serverDate = textValue(formatted, plain, serverDateMatcher.start(), serverDateMatcher.end(), index);
            kind = "server_date";
        }
        Matcher dateMatcher = SKYBLOCK_DATE.matcher(plain);
        if (dateMatcher.find()) {
            date = textValue(formatted, plain, dateMatcher.start(1), dateMatcher.end(1), index);
            kind = "calendar";
        }
        Matcher timeMatcher = SKYBLOCK_TIME.matcher(plain);
        if (timeMatcher.find()) {
            time = textValue(formatted, plain, timeMatcher.start(1), timeMatcher.end(1), index);
            // For "6:40pm Rain", afterTime is "Rain" (4 characters) and becomes weather; trailing
            // text longer than 16 characters is not taken as weather.
            String afterTime = plain.substring(timeMatcher.end(1)).strip();
            if (!afterTime.isEmpty() && afterTime.length() <= 16) {
                // Finds where the stripped trailing text starts in plain, searching from the end
                // of the time, so the weather slice covers just that text.
                int weatherStart = plain.indexOf(afterTime, timeMatcher.end(1));
                weather = textValue(formatted, plain, weatherStart, weatherStart + afterTime.length(), index);
            }
            kind = "calendar";
        }
        Matcher currencyMatcher = CURRENCY_LINE.matcher(stripped);
        if (currencyMatcher.matches()) {
            String currencyName = normalizeCurrencyName(currencyMatcher.group(1));
            // E.g. "Piggy: 12.5m" gives name "piggy" and a single number 12,500,000.
            List<NumberMatch> numbers = compactNumbers(currencyMatcher.group(2));
            if (!numbers.isEmpty()) {
                NumberMatch primary = numbers.getFirst();
                currencies.put(currencyName, parsedCurrency(currencyName, primary.value(), formatted, plain, index));
                // A purse or piggy line with more than one number also records its second number
                // as "bank" from the same line.
                if ((currencyName.equals("purse") || currencyName.equals("piggy")) && numbers.size() > 1) {
                    NumberMatch bank = numbers.get(1);
                    currencies.put("bank", parsedCurrency("bank", bank.value(), formatted, plain, index));
                }
            }
            kind = "currency";
        }
        // Both sides lose every non-alphanumeric character and are lower-cased, so "Dwarven Mines"
        // equals "dwarven-mines"; a blank location never matches.
        if (!location.isBlank() && normalizeComparison(stripped).equals(normalizeComparison(location))) {
            kind = "location";
        } else if (containsIgnoreCase(stripped, "hypixel.net") || containsIgnoreCase(stripped, "www.hypixel")) {
            kind = "footer";
        }
        return new ParsedScoreboardLine(kind, serverDate, date, time, weather, currencies);
    }

    /**
     * Pairs the numeric value used for merging with a details map recording the line's text,
     * formatting and source line index.
     */
    private static ParsedCurrency parsedCurrency(String name, double value, String formatted, String plain, int index) {
        return new ParsedCurrency(
            value,
            Collections.unmodifiableMap(nullableObject(
                "available",
                true,
                "name",
                name,
                "value",
                value,
                "text",
                plain.strip(),
                "formatted",
                formatted,
                "template",
                HudFormatting.legacyToTemplate(formatted),
                "sourceLine",
                index
            ))
        );
    }

    /**
     * The text slice is clamped to plain's bounds, while the unclamped start and end go to
     * legacySliceToTemplate with the formatted string; available is false when the slice is blank.
     */
    private static Map<String, Object> textValue(String formatted, String plain, int start, int end, int lineIndex) {
        String text = plain.substring(Math.max(0, start), Math.min(plain.length(), end));
        return Collections.unmodifiableMap(nullableObject(
            "available",
            !text.isBlank(),
            "text",
            text,
            "template",
            HudFormatting.legacySliceToTemplate(formatted, start, end),
            "sourceLine",
            lineIndex
        ));
    }

    /**
     * Sentinel for "not found": sourceLine -1, and available false, which is what the parse loop
     * tests before accepting a value.
     */
    private static Map<String, Object> unavailableTextValue() {
        return Map.of("available", false, "text", "", "template", "", "sourceLine", -1);
    }

    /**
     * Keeps only "content" lines and collapses each run of empty lines between kept lines into one
     * spacer with index -1. For kinds [empty, A, empty, empty, currency, B], the result is [A,
     * spacer, B]: leading empties are dropped, and a skipped currency line does not clear the
     * pending spacer.
     */
    private static ArrayList<Map<String, Object>> filteredContentLines(List<Map<String, Object>> allLines) {
        ArrayList<Map<String, Object>> filtered = new ArrayList<>();
        boolean pendingSpacing = false;
        for (Map<String, Object> line : allLines) {
            String kind = String.valueOf(line.get("kind"));
            if (kind.equals("empty")) {
                if (!filtered.isEmpty()) {
                    pendingSpacing = true;
                }
                continue;
            }
            if (!kind.equals("content")) {
                continue;
            }
            // Trailing empty lines never produce a spacer, because one is added only just before a
            // following content line.
            if (pendingSpacing && !filtered.isEmpty()) {
                filtered.add(Collections.unmodifiableMap(nullableObject(
                    "index",
                    -1,
                    "plain",
                    "",
                    "formatted",
                    "",
                    "template",
                    "",
                    "empty",
                    true,
                    "kind",
                    "empty"
                )));
            }
            pendingSpacing = false;
            filtered.add(line);
        }
        return filtered;
    }

    /**
     * Collects at most four parsed numbers from the text; tokens that fail to parse are skipped,
     * and a null input is treated as "".
     */
    private static List<NumberMatch> compactNumbers(String value) {
        ArrayList<NumberMatch> numbers = new ArrayList<>();
        Matcher matcher = COMPACT_NUMBER.matcher(value == null ? "" : value);
        // find runs before the size check, so the matcher stops as soon as four numbers are held.
        while (matcher.find() && numbers.size() < 4) {
            Double parsed = parseCompactNumber(matcher.group());
            if (parsed != null) {
                numbers.add(new NumberMatch(parsed));
            }
        }
        return numbers;
    }

    /**
     * "1,234.5k" loses its commas, becomes "1234.5k", then 1234.5 times 1000 gives 1,234,500. A
     * suffix letter other than k, m, b or t gives a NaN multiplier and so null, and non-finite or
     * unparseable results also return null.
     */
    private static Double parseCompactNumber(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        String normalized = token.replace(",", "").strip().toLowerCase(Locale.ROOT);
        double multiplier = 1.0D;
        char suffix = normalized.charAt(normalized.length() - 1);
        if (Character.isLetter(suffix)) {
            multiplier = switch (suffix) {
                case 'k' -> 1_000D;
                case 'm' -> 1_000_000D;
                case 'b' -> 1_000_000_000D;
                case 't' -> 1_000_000_000_000D;
                default -> Double.NaN;
            };
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        try {
            double parsed = Double.parseDouble(normalized) * multiplier;
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * "Co-op Bank" normalizes to "co_op_bank" and is mapped explicitly to "coopBank", where
     * lowerCamelIdentifier would give "coOpBank". Results match the balance names listed in
     * appendNormalizedRoots.
     */
    private static String normalizeCurrencyName(String value) {
        return switch (normalizeIdentifier(value)) {
            case "co_op_bank", "coop_bank" -> "coopBank";
            case "north_stars" -> "northStars";
            default -> lowerCamelIdentifier(value);
        };
    }

    /**
     * Drops each underscore from the normalized identifier and upper-cases the next character,
     * e.g. "north_stars" becomes "northStars" and "Purse" becomes "purse".
     */
    private static String lowerCamelIdentifier(String value) {
        String identifier = normalizeIdentifier(value);
        StringBuilder result = new StringBuilder(identifier.length());
        boolean uppercaseNext = false;
        for (int index = 0; index < identifier.length(); index++) {
            char character = identifier.charAt(index);
            if (character == '_') {
                uppercaseNext = true;
            } else if (uppercaseNext) {
                result.append(Character.toUpperCase(character));
                uppercaseNext = false;
            } else {
                result.append(character);
            }
        }
        return result.toString();
    }

    /**
     * Null becomes ""; otherwise only ASCII letters and digits survive, lower-cased.
     */
    private static String normalizeComparison(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Per-line parse result; each text field is null when its pattern did not match, and
     * currencies may be empty.
     */
    private record ParsedScoreboardLine(
        String kind,
        Map<String, Object> serverDate,
        Map<String, Object> date,
        Map<String, Object> time,
        Map<String, Object> weather,
        Map<String, ParsedCurrency> currencies
    ) {
    }

    private record ParsedCurrency(double value, Map<String, Object> details) {
    }

    private record NumberMatch(double value) {
    }

    /**
     * Copies Skyblocker's tab list line by line without kind parsing; it is available when there
     * is at least one line or a non-blank footer.
     */
    private Map<String, Object> captureRawTabList() {
        Optional<SkyblockerIntegration.RawTabListData> rawOptional = integrations.skyblocker().getRawTabListData();
        if (rawOptional.isEmpty()) {
            return Map.of(
                "available", false,
                "lines", HudDataSnapshot.collectionValue(List.of()),
                "size", 0,
                "footer", "",
                "footerFormatted", "",
                "footerTemplate", "",
                "source", "unavailable"
            );
        }

        SkyblockerIntegration.RawTabListData raw = rawOptional.get();
        ArrayList<Map<String, Object>> lines = new ArrayList<>(raw.lines().size());
        for (int index = 0; index < raw.lines().size(); index++) {
            String formatted = raw.lines().get(index);
            String plain = HudFormatting.stripLegacy(formatted);
            lines.add(Collections.unmodifiableMap(nullableObject(
                "index",
                index,
                "plain",
                plain,
                "formatted",
                formatted,
                "template",
                HudFormatting.legacyToTemplate(formatted),
                "empty",
                plain.isBlank()
            )));
        }
        String footerFormatted = raw.footer();
        return Collections.unmodifiableMap(nullableObject(
            "available",
            !lines.isEmpty() || !footerFormatted.isBlank(),
            "lines",
            HudDataSnapshot.collectionValue(lines),
            "size",
            lines.size(),
            "footer",
            HudFormatting.stripLegacy(footerFormatted),
            "footerFormatted",
            footerFormatted,
            "footerTemplate",
            HudFormatting.legacyToTemplate(footerFormatted),
            "source",
            "skyblocker"
        ));
    }

    /**
     * Takes alternating key and value arguments and, unlike Map.of, allows null values and keeps
     * argument order; an odd argument count throws ArrayIndexOutOfBoundsException.
     */
    private static LinkedHashMap<String, Object> nullableObject(Object... values) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            result.put(String.valueOf(values[index]), values[index + 1]);
        }
        return result;
    }

    /**
     * Returns the stripped text of the first key whose value is non-null and non-blank, or "" when
     * none qualifies, so callers test isBlank rather than null.
     */
    private static String firstText(Map<String, Object> values, String... keys) {
        for (String key : keys) {
            Object value = values.get(key);
            if (value != null && !value.toString().isBlank()) {
                return value.toString().strip();
            }
        }
        return "";
    }

    /**
     * Expects a non-null value; firstText never returns null.
     */
    private static String nullableText(String value) {
        return value.isBlank() ? null : value;
    }

    /**
     * A null value gives false; both sides are lower-cased with the root locale.
     */
    private static boolean containsIgnoreCase(String value, String expected) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(expected.toLowerCase(Locale.ROOT));
    }

    /**
     * "  Dwarven Mines! " becomes "dwarven_mines"; input with no letters or digits becomes
     * "unknown". A null value throws.
     */
    private static String normalizeIdentifier(String value) {
        String normalized = value.strip()
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "_")
            .replaceAll("^_+|_+$", "");
        return normalized.isBlank() ? "unknown" : normalized;
    }

    /**
     * Each of the eight names becomes a root: a map is copied with string keys and null keys
     * dropped, a list becomes a collection, and anything else becomes {available: false}.
     */
    private static void appendNormalizedRoots(Map<String, Object> roots, Map<String, Object> skyblock) {
        for (String name : List.of("quiver", "pet", "storage", "maxwell", "stats", "skills", "collections", "accessories")) {
            Object value = skyblock.get(name);
            if (value instanceof Map<?, ?> map) {
                LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
                map.forEach((key, nested) -> {
                    if (key != null) {
                        copy.put(key.toString(), nested);
                    }
                });
                roots.put(name, HudDataSnapshot.mapValue(copy));
            } else if (value instanceof List<?> list) {
                roots.put(name, HudDataSnapshot.collectionValue(list));
            } else {
                roots.put(name, HudDataSnapshot.mapValue(Map.of("available", false)));
            }
        }
        LinkedHashMap<String, Object> balances = new LinkedHashMap<>();
        // Only currencies present in the merged map are copied; "available" is computed before it
        // is added, so it is true only when at least one balance exists.
        for (String name : List.of("purse", "piggy", "bank", "coopBank", "bits", "gems", "motes", "copper", "sowdust", "kernels", "northStars", "soulflow")) {
            Object value = skyblock.get(name);
            if (value != null) {
                balances.put(name, value);
            }
        }
        balances.put("available", !balances.isEmpty());
        roots.put("balances", HudDataSnapshot.mapValue(balances));
    }

    /**
     * Each map entry from the external scoreboard API becomes its own root, wrapped as a map
     * value.
     */
    private static void appendExternalData(Map<String, Object> roots, Minecraft minecraft, long capturedAtNanos) {
        ScoreboardDataApi.capture(minecraft, capturedAtNanos).forEach((key, value) ->
            roots.put(key, HudDataSnapshot.mapValue(value))
        );
    }

    /**
     * Copies the provider map and sets the key, overwriting an existing entry with the same name.
     */
    private static Map<String, Object> withNestedData(
        Map<String, Object> providerData,
        String key,
        Map<String, Object> data
    ) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(providerData);
        result.put(key, data);
        return Collections.unmodifiableMap(result);
    }

    /**
     * Fallback is the base and preferred is overlaid on it. "available" is recomputed afterwards
     * because the deep merge would let a false from preferred hide a true from fallback.
     */
    private static Map<String, Object> mergeProviderData(
        Map<String, Object> fallback,
        Map<String, Object> preferred
    ) {
        LinkedHashMap<String, Object> merged = deepMerge(fallback, preferred);
        merged.put("available", Boolean.TRUE.equals(preferred.get("available"))
            || Boolean.TRUE.equals(fallback.get("available")));
        return Collections.unmodifiableMap(merged);
    }

    /**
     * copyIfPresent skips only null, and captureRawScoreboard always includes date, time and
     * weather, so these three keys always take the scoreboard's text maps.
     */
    private static Map<String, Object> mergeScoreboardData(
        Map<String, Object> providerData,
        Map<String, Object> scoreboard
    ) {
        LinkedHashMap<String, Object> merged = new LinkedHashMap<>(providerData);
        copyIfPresent(merged, "date", scoreboard.get("date"));
        copyIfPresent(merged, "time", scoreboard.get("time"));
        copyIfPresent(merged, "weather", scoreboard.get("weather"));
        Object currencies = scoreboard.get("currencies");
        if (currencies instanceof Map<?, ?> currencyMap) {
            currencyMap.forEach((key, value) -> {
                if (key != null && hasMeaningfulValue(value)) {
                    merged.putIfAbsent(key.toString(), value);
                }
            });
        }
        // A missing purse falls back to the piggy value and a missing bank to the co-op bank
        // value, after both provider and scoreboard currencies are in place.
        if (!merged.containsKey("purse") && merged.containsKey("piggy")) {
            merged.put("purse", merged.get("piggy"));
        }
        if (!merged.containsKey("bank") && merged.containsKey("coopBank")) {
            merged.put("bank", merged.get("coopBank"));
        }
        // The full parsed scoreboard is also nested under "scoreboard" in the skyblock map.
        merged.put("scoreboard", scoreboard);
        return Collections.unmodifiableMap(merged);
    }

    private static void copyIfPresent(Map<String, Object> target, String key, Object value) {
        if (value != null) {
            target.put(key, value);
        }
    }

    /**
     * Overlay values that are null or blank strings are skipped, so base values survive. Maps on
     * both sides are merged recursively; any other overlay value replaces the base value. For
     * example, base {stats:{a:1,b:2}} and overlay {stats:{b:3}} give {stats:{a:1,b:3}}.
     */
    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Object> deepMerge(
        Map<String, Object> base,
        Map<String, Object> overlay
    ) {
        LinkedHashMap<String, Object> merged = new LinkedHashMap<>(base);
        overlay.forEach((key, value) -> {
            if (!hasMeaningfulValue(value)) {
                return;
            }
            Object previous = merged.get(key);
            if (previous instanceof Map<?, ?> previousMap && value instanceof Map<?, ?> overlayMap) {
                merged.put(key, Collections.unmodifiableMap(deepMerge(
                    (Map<String, Object>) previousMap,
                    (Map<String, Object>) overlayMap
                )));
            } else {
                merged.put(key, value);
            }
        });
        return merged;
    }

    /**
     * Non-null and, for strings, non-blank; numbers, booleans including false, and empty maps all
     * count as meaningful.
     */
    private static boolean hasMeaningfulValue(Object value) {
        return value != null && (!(value instanceof String text) || !text.isBlank());
    }
}
