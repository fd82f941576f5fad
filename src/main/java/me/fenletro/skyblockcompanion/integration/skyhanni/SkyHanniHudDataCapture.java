/*
 * Builds a nested, read-only snapshot of SkyHanni state for the HUD text feature, made of plain
 * maps, lists and item records. The snapshot covers the quiver, active pet, profile cache, skills,
 * collections, storage and custom scoreboard elements. capture() runs each section capturer
 * through captureSafely, so a section that throws or returns null becomes {available: false} while
 * the other sections still fill in. Each section map reports an "available" flag, and the
 * capturers cap how many list entries they keep. Storage walking is throttled by two static
 * volatile fields that keep the last result for five seconds. firstScoreboardNumber reads a map
 * that capture() produced and returns the first number one scoreboard element shows.
 */
package me.fenletro.skyblockcompanion.integration.skyhanni;

import at.hannibal2.skyhanni.api.CollectionApi;
import at.hannibal2.skyhanni.api.SkillApi;
import at.hannibal2.skyhanni.api.StorageApi;
import at.hannibal2.skyhanni.api.pet.CurrentPetApi;
import at.hannibal2.skyhanni.config.storage.ProfileSpecificStorage;
import at.hannibal2.skyhanni.data.ArrowType;
import at.hannibal2.skyhanni.data.PetData;
import at.hannibal2.skyhanni.data.ProfileStorageData;
import at.hannibal2.skyhanni.data.QuiverApi;
import at.hannibal2.skyhanni.data.model.SkyHanniInventoryContainer;
import at.hannibal2.skyhanni.data.model.SkyblockStat;
import at.hannibal2.skyhanni.features.gui.customscoreboard.ScoreboardLine;
import at.hannibal2.skyhanni.features.gui.customscoreboard.elements.ScoreboardElement;
import at.hannibal2.skyhanni.features.skillprogress.SkillType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudFormatting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

final class SkyHanniHudDataCapture {
    /**
     * Caps on how many containers per storage category and how many slots per container are
     * walked; anything past a cap is dropped without notice.
     */
    private static final int MAX_STORAGE_CONTAINERS_PER_CATEGORY = 64;
    private static final int MAX_STORAGE_ITEMS_PER_CONTAINER = 54;
    /**
     * Limits lines per scoreboard element, applied both when an element is read and again when its
     * lines are flattened into allLines.
     */
    private static final int MAX_SCOREBOARD_LINES_PER_ELEMENT = 64;
    /**
     * Five seconds expressed in nanoseconds so it can be compared directly with differences of
     * System.nanoTime() readings.
     */
    private static final long STORAGE_CAPTURE_INTERVAL_NANOS = 5_000_000_000L;
    /**
     * Zero means no storage capture has been attempted yet, which forces the first
     * captureStorageCached call to walk storage.
     */
    private static volatile long storageCapturedAtNanos;
    /**
     * Last storage result shared across calls; it starts as an unavailable map so the cache read
     * in captureStorageCached is never null on first use.
     */
    private static volatile Map<String, Object> cachedStorage = Map.of("available", false);
    /**
     * Matches an optionally signed number with thousands commas, an optional decimal part and an
     * optional k/m/b/t suffix in either case, e.g. "1,234.5k" or "-3M".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d[\\d,]*(?:\\.\\d+)?(?:[kmbt])?", Pattern.CASE_INSENSITIVE);
    // Key in the captured data -> suffix of the SkyHanni ScoreboardElement class name
    private static final Map<String, String> SCOREBOARD_ELEMENTS = Map.ofEntries(
        Map.entry("bank", "Bank"), Map.entry("bits", "Bits"), Map.entry("chunkedStats", "ChunkedStats"),
        Map.entry("cold", "Cold"), Map.entry("cookie", "Cookie"), Map.entry("copper", "Copper"),
        Map.entry("date", "Date"), Map.entry("events", "Events"), Map.entry("footer", "Footer"),
        Map.entry("gems", "Gems"), Map.entry("heat", "Heat"), Map.entry("island", "Island"),
        Map.entry("lobbyCode", "LobbyCode"), Map.entry("location", "Location"), Map.entry("mayor", "Mayor"),
        Map.entry("motes", "Motes"), Map.entry("northStars", "NorthStars"), Map.entry("objective", "Objective"),
        Map.entry("party", "Party"), Map.entry("playerAmount", "PlayerAmount"), Map.entry("powder", "Powder"),
        Map.entry("power", "Power"), Map.entry("profile", "Profile"), Map.entry("purse", "Purse"),
        Map.entry("quiver", "Quiver"), Map.entry("skyBlockXp", "SkyBlockXP"), Map.entry("slayer", "Slayer"),
        Map.entry("soulflow", "Soulflow"), Map.entry("sowdust", "Sowdust"), Map.entry("time", "Time"),
        Map.entry("title", "Title"), Map.entry("tuning", "Tuning"), Map.entry("unknown", "Unknown"),
        Map.entry("visiting", "Visiting")
    );

    /**
     * Only static members are used, so instances are never created.
     */
    private SkyHanniHudDataCapture() {}

    /**
     * Keys are inserted in a fixed order, and the LinkedHashMap keeps that order in the returned
     * view; callers cannot modify the result.
     */
    static Map<String, Object> capture() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        captureSafely(values, "quiver", SkyHanniHudDataCapture::captureQuiver);
        captureSafely(values, "pet", SkyHanniHudDataCapture::capturePet);
        captureSafely(values, "profileCache", SkyHanniHudDataCapture::captureProfileCache);
        captureSafely(values, "skills", SkyHanniHudDataCapture::captureSkills);
        captureSafely(values, "collections", SkyHanniHudDataCapture::captureCollections);
        captureSafely(values, "storage", SkyHanniHudDataCapture::captureStorageCached);
        captureSafely(values, "scoreboard", SkyHanniHudDataCapture::captureScoreboardElements);
        return Collections.unmodifiableMap(values);
    }

    /**
     * Isolates each section: a RuntimeException, or a LinkageError such as a missing SkyHanni
     * class or method, only blanks that one key instead of aborting the whole snapshot.
     */
    private static void captureSafely(Map<String, Object> target, String name, Supplier<Map<String, Object>> capture) {
        try {
            Map<String, Object> value = capture.get();
            // A null section result is normalized so every key always maps to a map with an
            // "available" entry.
            target.put(name, value == null ? unavailable() : value);
        } catch (RuntimeException | LinkageError error) {
            target.put(name, unavailable());
        }
    }

    /**
     * Combines the live quiver state with per-arrow counts stored in the profile, falling back to
     * empty or zero values when either source is absent.
     */
    private static Map<String, Object> captureQuiver() {
        QuiverApi api = QuiverApi.INSTANCE;
        ArrowType arrow = api.getCurrentArrow();
        String arrowName = arrow == null ? "" : arrow.getArrow();
        // Negative amounts are clamped to zero so the percentage below never goes negative.
        int amount = Math.max(0, api.getCurrentAmount());
        int maximum = Math.max(1, 2880);
        ProfileSpecificStorage profile = ProfileStorageData.INSTANCE.getProfileSpecific();
        ArrayList<Map<String, Object>> arrowTypes = new ArrayList<>();
        // Every link of the profile → arrows → amount chain is null-checked because any of them
        // can be missing before profile data loads.
        if (profile != null && profile.getArrows() != null && profile.getArrows().getArrowAmount() != null) {
            profile.getArrows().getArrowAmount().forEach((internalName, storedAmount) -> {
                // Skips null entries and stops adding after 128 arrow types; forEach cannot break,
                // so later entries are still visited but ignored.
                if (internalName == null || storedAmount == null || arrowTypes.size() >= 128) {
                    return;
                }
                arrowTypes.add(immutableMap(
                    "internalName", internalName.toString(),
                    "amount", Math.max(0, storedAmount.intValue())
                ));
            });
        }
        // The section counts as available when an arrow is selected, any arrows are counted, or
        // any stored arrow types were found; e.g. 720 arrows over 2880 gives a percentage of 25.0.
        return immutableMap(
            "available", arrow != null || amount > 0 || !arrowTypes.isEmpty(),
            "currentArrow", arrowName.isBlank() ? null : arrowName,
            "currentAmount", amount,
            "maximumAmount", maximum,
            "percentage", maximum <= 0 ? null : amount * 100D / maximum,
            "holdingBow", api.isHoldingBow(),
            "hasBowInInventory", api.hasBowInInventory(),
            "wearingSkeletonMasterChestplate", api.getWearingSkeletonMasterChestplate(),
            "arrows", List.copyOf(arrowTypes),
            "source", "skyhanni"
        );
    }

    /**
     * Returns an unavailable map when no pet is active; otherwise non-finite XP figures become
     * null and blank names become null.
     */
    private static Map<String, Object> capturePet() {
        PetData pet = CurrentPetApi.INSTANCE.getCurrentPet();
        if (pet == null) return unavailable();
        ItemStack stack = pet.getItemStackOrNull(0);
        UUID uuid = pet.getUuid();
        return immutableMap(
            "available", true,
            "name", emptyToNull(pet.getCleanName()),
            "coloredName", emptyToNull(pet.getColoredName()),
            "coloredNameTemplate", HudFormatting.legacyToTemplate(pet.getColoredName()),
            "level", pet.getLevel(),
            "rarity", pet.getRarity() == null ? null : pet.getRarity().name(),
            "experience", pet.getExp(),
            "levelProgressPercentage", finiteOrNull(pet.getLevelProgressionPercentage()),
            "currentLevelXp", finiteOrNull(pet.getCurrentLevelXp()),
            "nextLevelXp", finiteOrNull(pet.getNextLevelXp()),
            "overflowXp", finiteOrNull(pet.getOverflowXp()),
            "uuid", uuid == null ? null : uuid.toString(),
            "skinTag", emptyToNull(pet.getSkinTag()),
            "item", captureItem(stack),
            "source", "skyhanni"
        );
    }

    /**
     * Reads the per-profile storage and nests the Maxwell, bits and stats sub-maps; a
     * LinkedHashMap is used directly because several values may be null.
     */
    private static Map<String, Object> captureProfileCache() {
        ProfileSpecificStorage profile = ProfileStorageData.INSTANCE.getProfileSpecific();
        if (profile == null) return unavailable();
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("available", true);
        result.put("profileName", emptyToNull(profile.getProfileName()));
        result.put("totalSkyBlockXp", profile.getTotalSkyBlockXP());
        result.put("skyBlockLevel", profile.getTotalSkyBlockXP() == null ? null : profile.getTotalSkyBlockXP().intValue() / 100D);
        result.put("currentPetUuid", profile.getCurrentPetUuid() == null ? null : profile.getCurrentPetUuid().toString());
        // Each nested capturer returns its own unavailable map when its storage object is null, so
        // the profile section stays available even if parts are missing.
        result.put("maxwell", captureMaxwell(profile.getMaxwell()));
        result.put("bits", captureBits(profile.getBits()));
        result.put("stats", captureStats(profile.getStats()));
        result.put("source", "skyhanni");
        return Collections.unmodifiableMap(result);
    }

    /**
     * Keeps at most 64 tunings and 64 non-null favorite powers, mapping blank tuning fields to
     * null.
     */
    private static Map<String, Object> captureMaxwell(ProfileSpecificStorage.MaxwellPowerStorage maxwell) {
        if (maxwell == null) return unavailable();
        ArrayList<Map<String, Object>> tunings = new ArrayList<>();
        if (maxwell.getTunings() != null) {
            maxwell.getTunings().stream().limit(64L).forEach(tuning -> tunings.add(immutableMap(
                "name", emptyToNull(tuning.getName()),
                "value", emptyToNull(tuning.getValue()),
                "color", emptyToNull(tuning.getColor()),
                "icon", emptyToNull(tuning.getIcon())
            )));
        }
        // Counts as available when magical power is positive or a current power is set, even if
        // the tuning list is empty.
        return immutableMap(
            "available", maxwell.getMagicalPower() > 0 || maxwell.getCurrentPower() != null,
            "magicalPower", maxwell.getMagicalPower(),
            "currentPower", emptyToNull(maxwell.getCurrentPower()),
            "favoritePowers", maxwell.getFavoritePowers() == null ? List.of() : maxwell.getFavoritePowers().stream().filter(Objects::nonNull).limit(64L).toList(),
            "tunings", List.copyOf(tunings)
        );
    }

    /**
     * Bits storage has no emptiness check, so any non-null storage object is reported as
     * available.
     */
    private static Map<String, Object> captureBits(ProfileSpecificStorage.BitsStorage bits) {
        if (bits == null) return unavailable();
        return immutableMap(
            "available", true,
            "current", bits.getBits(),
            "availableToEarn", bits.getBitsAvailable(),
            "museumMilestone", bits.getMuseumMilestone()
        );
    }

    /**
     * Produces both a lookup by lower camel key (MAGIC_FIND → magicFind) and an ordered entry
     * list; null, missing or non-finite values are skipped.
     */
    private static Map<String, Object> captureStats(Map<SkyblockStat, Double> stats) {
        if (stats == null || stats.isEmpty()) return unavailable();
        LinkedHashMap<String, Object> byName = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> entries = new ArrayList<>();
        // The 256 cap is applied before filtering, so fewer than 256 entries may survive when some
        // values are skipped.
        stats.entrySet().stream().limit(256L).forEach(entry -> {
            SkyblockStat stat = entry.getKey();
            Double value = entry.getValue();
            if (stat == null || value == null || !Double.isFinite(value)) return;
            // Stat names with different underscores could collapse to the same key, in which case
            // the later entry overwrites the earlier one in byName while both stay in entries.
            String key = lowerCamel(stat.name());
            byName.put(key, value);
            entries.add(immutableMap(
                "id", stat.name(),
                "name", stat.getDisplayName(),
                "icon", stat.getIcon(),
                "value", value
            ));
        });
        return immutableMap("available", !entries.isEmpty(), "values", Collections.unmodifiableMap(byName), "entries", List.copyOf(entries), "size", entries.size());
    }

    /**
     * Merges stored skill progress with XP-rate tracking per skill type; a skill is included when
     * either source knows it, and fields from a missing source become null.
     */
    private static Map<String, Object> captureSkills() {
        Map<SkillType, SkillApi.SkillInfo> storage = SkillApi.INSTANCE.getStorage();
        Map<SkillType, SkillApi.SkillXPInfo> rates = SkillApi.INSTANCE.getSkillXPInfoMap();
        // Unavailable only when both maps are null or empty; one populated source is enough.
        if ((storage == null || storage.isEmpty()) && (rates == null || rates.isEmpty())) return unavailable();
        LinkedHashMap<String, Object> byName = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> entries = new ArrayList<>();
        // Iterating SkillType.values() instead of the maps gives a stable enum order for entries
        // and byName.
        for (SkillType type : SkillType.values()) {
            SkillApi.SkillInfo info = storage == null ? null : storage.get(type);
            SkillApi.SkillXPInfo rate = rates == null ? null : rates.get(type);
            if (info == null && rate == null) continue;
            // Progress is a fraction of the current level, clamped to 0..1 and guarded against a
            // zero or negative maximum; e.g. 250 of 1000 XP gives 0.25.
            double progress = info == null || info.getCurrentXpMax() <= 0 ? 0D
                : Math.clamp((double) info.getCurrentXp() / info.getCurrentXpMax(), 0D, 1D);
            Map<String, Object> captured = immutableMap(
                "id", type.name(),
                "name", type.getDisplayName(),
                "level", info == null ? null : info.getLevel(),
                "maximumLevel", type.getMaxLevel(),
                "totalXp", info == null ? null : info.getTotalXp(),
                "currentXp", info == null ? null : info.getCurrentXp(),
                "currentXpMax", info == null ? null : info.getCurrentXpMax(),
                "progress", info == null ? null : progress,
                "overflowLevel", info == null ? null : info.getOverflowLevel(),
                "overflowCurrentXp", info == null ? null : info.getOverflowCurrentXp(),
                "overflowTotalXp", info == null ? null : info.getOverflowTotalXp(),
                "overflowCurrentXpMax", info == null ? null : info.getOverflowCurrentXpMax(),
                "lastGain", info == null ? null : emptyToNull(info.getLastGain()),
                "customGoalLevel", info == null ? null : info.getCustomGoalLevel(),
                "xpPerHour", rate == null ? null : finiteOrNull(rate.getXpGainHour()),
                "lastXpGain", rate == null ? null : finiteOrNull(rate.getXpGainLast()),
                "sessionActive", rate == null ? null : rate.getSessionTimerActive(),
                "active", rate == null ? null : rate.isActive(),
                "timeActiveMillis", rate == null ? null : rate.getTimeActive(),
                "item", captureItem(type.getItem())
            );
            String key = type.getLowercaseName();
            // Falls back to the lower camel enum name when the type reports a blank lowercase
            // name, so every skill has a usable key.
            byName.put(key == null || key.isBlank() ? lowerCamel(type.name()) : key, captured);
            entries.add(captured);
        }
        // The active skill is reported by its lowercase name, matching the keys used in values.
        SkillType activeSkill = SkillApi.INSTANCE.getActiveSkill();
        return immutableMap(
            "available", !entries.isEmpty(),
            "active", activeSkill == null ? null : activeSkill.getLowercaseName(),
            "showDisplay", SkillApi.INSTANCE.getShowDisplay(),
            "values", Collections.unmodifiableMap(byName),
            "entries", List.copyOf(entries),
            "size", entries.size(),
            "source", "skyhanni"
        );
    }

    /**
     * Keys are of unknown type, so they are identified by toString(); null keys or values are
     * dropped.
     */
    private static Map<String, Object> captureCollections() {
        Map<?, Long> source = CollectionApi.INSTANCE.getCollectionValue();
        if (source == null || source.isEmpty()) return unavailable();
        LinkedHashMap<String, Object> byId = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> entries = new ArrayList<>();
        // Sorting by id before the 4096 cap makes the kept subset and the entry order
        // deterministic: the alphabetically first 4096 ids.
        source.entrySet().stream()
            .filter(entry -> entry.getKey() != null && entry.getValue() != null)
            .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
            .limit(4096L)
            .forEach(entry -> {
                String id = entry.getKey().toString();
                // Negative counts are clamped to zero.
                long amount = Math.max(0L, entry.getValue().longValue());
                byId.put(id, amount);
                entries.add(immutableMap("id", id, "amount", amount));
            });
        return immutableMap("available", !entries.isEmpty(), "values", Collections.unmodifiableMap(byId), "entries", List.copyOf(entries), "size", entries.size(), "source", "skyhanni");
    }

    // Storage is expensive to walk, so it is re-captured at most once per interval
    private static Map<String, Object> captureStorageCached() {
        // Returns the cached result if a capture was attempted less than five seconds ago;
        // otherwise walks storage again.
        long now = System.nanoTime();
        Map<String, Object> cached = cachedStorage;
        // nanoTime differences are used instead of wall-clock time, so the interval is unaffected
        // by clock changes.
        if (storageCapturedAtNanos != 0L && now - storageCapturedAtNanos < STORAGE_CAPTURE_INTERVAL_NANOS && cached != null) {
            return cached;
        }
        try {
            Map<String, Object> captured = captureStorage();
            // The result is published before the timestamp, and both fields are volatile, so other
            // threads see the new map once the timestamp advances.
            cachedStorage = captured;
            storageCapturedAtNanos = now;
            return captured;
        } catch (RuntimeException | LinkageError error) {
            // A failed walk still advances the timestamp, so a failing storage read is retried at
            // most once per interval while the previous result keeps being served.
            storageCapturedAtNanos = now;
            return cached == null ? unavailable() : cached;
        }
    }

    /**
     * Captures each storage category plus the currently open container; a category that is missing
     * yields its own empty, unavailable entry rather than failing the whole map.
     */
    private static Map<String, Object> captureStorage() {
        StorageApi storage = StorageApi.INSTANCE;
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("available", true);
        values.put("access", captureStorageCategory(storage.getAccessStorage()));
        values.put("enderChest", captureStorageCategory(storage.getEnderChest()));
        values.put("backpacks", captureStorageCategory(storage.getBackpack()));
        values.put("rift", captureStorageCategory(storage.getRiftStorage()));
        values.put("islandChests", captureStorageCategory(storage.getIslandChest()));
        values.put("current", captureContainer(storage.getCurrentStorage()));
        values.put("source", "skyhanni");
        return Collections.unmodifiableMap(values);
    }

    /**
     * Returns the same key shape (available, size, containers, byId) whether or not there is data,
     * so readers can index it without null checks.
     */
    private static Map<String, Object> captureStorageCategory(Map<String, SkyHanniInventoryContainer> containers) {
        if (containers == null || containers.isEmpty()) return immutableMap("available", false, "size", 0, "containers", List.of(), "byId", Map.of());
        ArrayList<Map<String, Object>> captured = new ArrayList<>();
        LinkedHashMap<String, Object> byId = new LinkedHashMap<>();
        for (Map.Entry<String, SkyHanniInventoryContainer> entry : containers.entrySet()) {
            // Stops at 64 captured containers; containers that are skipped as unavailable do not
            // count toward the cap.
            if (captured.size() >= MAX_STORAGE_CONTAINERS_PER_CATEGORY) break;
            Map<String, Object> container = captureContainer(entry.getValue());
            // captureContainer reports unavailable only for a null container, so this drops null
            // map values.
            if (!Boolean.TRUE.equals(container.get("available"))) continue;
            captured.add(container);
            // A blank map key falls back to the container's internal name; duplicate ids overwrite
            // in byId, while the list keeps every container.
            String id = entry.getKey() == null || entry.getKey().isBlank() ? String.valueOf(container.get("internalName")) : entry.getKey();
            byId.put(id, container);
        }
        return immutableMap("available", !captured.isEmpty(), "size", captured.size(), "containers", List.copyOf(captured), "byId", Collections.unmodifiableMap(byId));
    }

    /**
     * Keeps empty slots as EMPTY item records so slot positions are preserved, and separately
     * counts occupied slots and the total stack size.
     */
    private static Map<String, Object> captureContainer(SkyHanniInventoryContainer container) {
        if (container == null) return unavailable();
        List<ItemStack> source = container.getItems();
        ArrayList<HudDataSnapshot.ItemData> items = new ArrayList<>();
        int nonEmpty = 0;
        int itemCount = 0;
        if (source != null) {
            for (ItemStack stack : source) {
                // Slots past the cap of 54 are not recorded, so slotCount never exceeds it.
                if (items.size() >= MAX_STORAGE_ITEMS_PER_CONTAINER) break;
                HudDataSnapshot.ItemData item = captureItem(stack);
                items.add(item);
                // Only non-empty stacks add to the counts; e.g. stacks of 64 and 3 in otherwise
                // empty slots give nonEmptySlots 2 and itemCount 67.
                if (!item.isEmpty()) {
                    nonEmpty++;
                    itemCount += item.amount();
                }
            }
        }
        // slotCount is the number of recorded slots including empty ones, not the container's
        // capacity.
        return immutableMap(
            "available", true,
            "internalName", emptyToNull(container.getInternalName()),
            "displayName", emptyToNull(container.getDisplayName()),
            "rowSize", container.getRowSize(),
            "slotCount", items.size(),
            "nonEmptySlots", nonEmpty,
            "itemCount", itemCount,
            "items", List.copyOf(items)
        );
    }

    /**
     * Captures every scoreboard element named in SCOREBOARD_ELEMENTS and also flattens their lines
     * into allLines, each tagged with its element key.
     */
    private static Map<String, Object> captureScoreboardElements() {
        LinkedHashMap<String, Object> elements = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> allLines = new ArrayList<>();
        // Map.ofEntries has no defined iteration order, so the order of elements and allLines is
        // not fixed.
        SCOREBOARD_ELEMENTS.forEach((key, classSuffix) -> {
            Map<String, Object> captured = captureScoreboardElement(key, classSuffix);
            elements.put(key, captured);
            Object rawLines = captured.get("lines");
            // Unavailable elements have no "lines" list and add nothing to allLines.
            if (rawLines instanceof List<?> lines) {
                lines.stream()
                    .filter(Map.class::isInstance)
                    .limit(MAX_SCOREBOARD_LINES_PER_ELEMENT)
                    .forEach(line -> allLines.add(immutableMap("element", key, "line", line)));
            }
        });
        // The scoreboard counts as available when at least one element was captured.
        return immutableMap(
            "available", elements.values().stream().anyMatch(value -> value instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("available"))),
            "elements", Collections.unmodifiableMap(elements),
            "allLines", List.copyOf(allLines),
            "source", "skyhanni"
        );
    }

    /**
     * Resolves the element class by name, reads its public static INSTANCE field and turns each
     * line into plain, formatted and template text; any lookup or call failure yields an
     * unavailable map.
     */
    private static Map<String, Object> captureScoreboardElement(String key, String classSuffix) {
        try {
            // Looked up reflectively so elements missing from the installed SkyHanni version are simply unavailable
            Class<?> type = Class.forName(
                "at.hannibal2.skyhanni.features.gui.customscoreboard.elements.ScoreboardElement" + classSuffix,
                false,
                SkyHanniHudDataCapture.class.getClassLoader()
            );
            // Reading the static field initializes the class, which Class.forName was told not to
            // do, so initialization errors surface here and are caught below.
            Field instanceField = type.getField("INSTANCE");
            Object instance = instanceField.get(null);
            // The instance must implement ScoreboardElement; any other object is treated as
            // unavailable rather than cast.
            if (!(instance instanceof ScoreboardElement element)) return unavailable();
            ArrayList<Map<String, Object>> lines = new ArrayList<>();
            List<ScoreboardLine> sourceLines = element.getLines();
            if (sourceLines != null) {
                // Lines past the cap are dropped, and null lines are skipped without using up a
                // slot in the captured list.
                sourceLines.stream().limit(MAX_SCOREBOARD_LINES_PER_ELEMENT).forEach(line -> {
                    if (line == null) return;
                    // A null display becomes an empty string so the formatting helpers always
                    // receive text.
                    String display = line.getDisplay() == null ? "" : line.getDisplay();
                    lines.add(immutableMap(
                        "plain", HudFormatting.stripLegacy(display),
                        "formatted", display,
                        "template", HudFormatting.legacyToTemplate(display),
                        "alignment", line.getAlignment() == null ? "left" : line.getAlignment().name().toLowerCase(Locale.ROOT)
                    ));
                });
            }
            String configLine = element.getConfigLine();
            // "first" duplicates the first captured line, or is null when there are none.
            return immutableMap(
                "available", true,
                "showWhen", element.showWhen(),
                "showIsland", element.showIsland(),
                "configLine", emptyToNull(configLine),
                "configTemplate", HudFormatting.legacyToTemplate(configLine),
                "lines", List.copyOf(lines),
                "size", lines.size(),
                "first", lines.isEmpty() ? null : lines.getFirst()
            );
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return unavailable();
        }
    }

    /**
     * Walks scoreboard → elements → element → lines in a map built by capture(), returning null at
     * the first missing or wrongly typed level; e.g. a line "Purse: 1,234,567" yields 1234567.0.
     */
    static Double firstScoreboardNumber(Map<String, Object> data, String element) {
        try {
            Object scoreboard = data.get("scoreboard");
            if (!(scoreboard instanceof Map<?, ?> scoreboardMap)) return null;
            Object rawElements = scoreboardMap.get("elements");
            if (!(rawElements instanceof Map<?, ?> elements)) return null;
            Object rawElement = elements.get(element);
            if (!(rawElement instanceof Map<?, ?> elementMap)) return null;
            Object rawLines = elementMap.get("lines");
            if (!(rawLines instanceof List<?> lines)) return null;
            // Only the first regex match on each line is tried; if it does not parse, the search
            // moves on to the next line.
            for (Object rawLine : lines) {
                if (!(rawLine instanceof Map<?, ?> line)) continue;
                Object plain = line.get("plain");
                Matcher matcher = NUMBER.matcher(plain == null ? "" : plain.toString());
                if (matcher.find()) {
                    Double value = parseCompact(matcher.group());
                    if (value != null) return value;
                }
            }
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Strips commas, lowercases, and applies a trailing k/m/b/t multiplier; e.g. "1,234.5K"
     * becomes 1234.5 × 1000 = 1234500.0.
     */
    private static Double parseCompact(String text) {
        String normalized = text.replace(",", "").strip().toLowerCase(Locale.ROOT);
        double multiplier = 1D;
        // Assumes a non-empty string, which holds for regex matches because the pattern requires
        // at least one digit.
        char last = normalized.charAt(normalized.length() - 1);
        if (Character.isLetter(last)) {
            // An unknown letter gives a NaN multiplier, which makes the product non-finite, so
            // null is returned.
            multiplier = switch (last) {
                case 'k' -> 1_000D;
                case 'm' -> 1_000_000D;
                case 'b' -> 1_000_000_000D;
                case 't' -> 1_000_000_000_000D;
                default -> Double.NaN;
            };
            // The suffix is removed before parsing so Double.parseDouble sees only the numeric
            // part.
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        try {
            // A non-finite product is reported as null instead of infinity.
            double value = Double.parseDouble(normalized) * multiplier;
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Null and empty stacks share the EMPTY record; otherwise it records the hover name, count,
     * registry id and the stack itself.
     */
    private static HudDataSnapshot.ItemData captureItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return HudDataSnapshot.ItemData.EMPTY;
        // The registry key gives the namespaced item id, e.g. minecraft:arrow.
        String type = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return new HudDataSnapshot.ItemData(stack.getHoverName().getString(), stack.getCount(), type, "", stack);
    }

    /**
     * Map.of is usable here because the single value is non-null.
     */
    private static Map<String, Object> unavailable() {
        return Map.of("available", false);
    }

    /**
     * Builds an insertion-ordered read-only map from alternating key and value arguments; unlike
     * Map.of it accepts null values, which many capturers rely on.
     */
    private static Map<String, Object> immutableMap(Object... entries) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // A trailing key with no value is ignored, and duplicate keys keep the last value.
        for (int index = 0; index + 1 < entries.length; index += 2) {
            values.put(String.valueOf(entries[index]), entries[index + 1]);
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Boxes finite doubles and maps NaN or infinity to null.
     */
    private static Object finiteOrNull(double value) {
        return Double.isFinite(value) ? value : null;
    }

    /**
     * Blank strings become null, and non-blank strings are trimmed.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isBlank() ? null : value.strip();
    }

    /**
     * Converts an UPPER_SNAKE enum name to lower camel case; empty segments from repeated
     * underscores are skipped, e.g. SKILL__XP becomes skillXp.
     */
    private static String lowerCamel(String name) {
        String[] parts = name.toLowerCase(Locale.ROOT).split("_");
        // split always returns at least one element, so the guard for an empty array only keeps
        // the indexing obviously in bounds.
        StringBuilder result = new StringBuilder(parts.length == 0 ? "" : parts[0]);
        for (int index = 1; index < parts.length; index++) {
            if (!parts[index].isEmpty()) {
                result.append(Character.toUpperCase(parts[index].charAt(0))).append(parts[index].substring(1));
            }
        }
        return result.toString();
    }
}
