/*
 * Builds the list of expression paths the HUD text editor offers for search and autocomplete, with
 * a type label and a description for each. The list starts from a fixed set of reference entries
 * and adds entries built at run time from custom placeholders, the flattened configuration
 * snapshot, progression attributes, a fixed list of SkyHanni scoreboard element names, and every
 * registered scoreboard data provider. all() merges these by insert text, sorts them, and caches
 * the result until one of three revision counters changes. search() adds paths found by walking a
 * live HudDataSnapshot, which are cached by capture time, while complete() matches prefixes
 * against the cached catalog alone. Both caches are static volatile fields that are rebuilt only
 * while holding the class lock.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.editor;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.fenletro.skyblockcompanion.api.scoreboard.PlaceholderDescriptor;
import me.fenletro.skyblockcompanion.api.scoreboard.PlaceholderType;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataApi;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;
import me.fenletro.skyblockcompanion.feature.progression.ProgressionFeature;

/**
 * Static-only holder whose caches are shared by every caller, so the same catalog list is handed
 * to all editor instances until a revision changes.
 */
public final class VariableCatalog {
    /**
     * Long.MIN_VALUE is only an initial value. The empty cachedEntries list is what actually
     * forces the first build, so the result does not depend on which numbers the revision sources
     * return.
     */
    private static volatile long cachedConfigRevision = Long.MIN_VALUE;
    /**
     * Compared with ProgressionFeature.revision(), so a change in progression data causes the
     * progression.attributes.* entries to be rebuilt on the next all() call.
     */
    private static volatile long cachedProgressionRevision = Long.MIN_VALUE;
    /**
     * Compared with ScoreboardDataApi.revision(), so registering or changing providers causes
     * their root, diagnostics and placeholder entries to be rebuilt.
     */
    private static volatile long cachedProviderRevision = Long.MIN_VALUE;
    /**
     * Starts empty, which fails the non-empty check in all() and forces a build on the first call.
     * Being volatile, it can be read without the lock on the fast path.
     */
    private static volatile List<Entry> cachedEntries = List.of();
    /**
     * Capture timestamp of the single snapshot whose walked entries are currently cached. A
     * snapshot with a different capturedAtNanos replaces the cache rather than adding a second
     * slot.
     */
    private static volatile long cachedSnapshotNanos = Long.MIN_VALUE;
    /**
     * Holds the entries from one snapshot walk only. They are merged into search results but never
     * into all() or complete().
     */
    private static volatile List<Entry> cachedSnapshotEntries = List.of();
    /**
     * Upper bound on the number of paths recorded from one snapshot. appendSnapshotValue checks it
     * on entry and between map children, so a very large snapshot stops being expanded instead of
     * flooding the search results.
     */
    private static final int MAX_SNAPSHOT_ENTRIES = 20_000;
    /**
     * The root value is at depth 0, and each map key or [0] step adds one. A value reached at
     * depth 10 is still recorded as a path but its children are not visited.
     */
    private static final int MAX_SNAPSHOT_DEPTH = 10;

    /**
     * Static reference entries, keyed in all() by their insert text. The order here does not
     * matter because all() sorts the final list, and a later put for the same path from the
     * dynamic sources replaces the fixed entry. Entries with concrete arguments such as slot(3),
     * [0] or round(player.health, 1) are inserted as written, and the user edits the argument
     * afterwards.
     */
    private static final List<Entry> FIXED = List.of(
            // Local player
            entry("player.name", "text", "Current player name. Can be used by a player-head icon."),
            entry("player.uuid", "text", "Current player UUID. Can be used by a player-head icon without a network request."),
            entry("player.health", "number", "Current vanilla player health."),
            entry("player.maxHealth", "number", "Current maximum vanilla player health."),
            entry("player.absorption", "number", "Current absorption health."),
            entry("player.food", "number", "Current food level."),
            entry("player.experienceLevel", "number", "Current experience level."),
            entry("player.x", "number", "Current X coordinate."),
            entry("player.y", "number", "Current Y coordinate."),
            entry("player.z", "number", "Current Z coordinate."),
            entry("player.yaw", "number", "Current horizontal rotation."),
            entry("player.pitch", "number", "Current vertical rotation."),
            entry("player.dimension", "text", "Current Minecraft dimension identifier."),

            // Persistent HUD placeholders
            entry("placeholders", "object", "Persistent custom values managed with the client-side /placeholder command."),

            // Inventory and hotbar
            entry("hotbar.slot(3).name", "text", "Display name of the item in hotbar slot 3. Hotbar slots are 1–9."),
            entry("hotbar.slot(3).amount", "number", "Stack size in hotbar slot 3. Hotbar slots are 1–9."),
            entry("hotbar.slot(3).type", "text", "Minecraft item identifier in hotbar slot 3."),
            entry("hotbar.slot(3).skyblockId", "text", "SkyBlock item identifier in hotbar slot 3 when Skyblocker provides it."),
            entry("inventory.count(name = \"Rusty Coin\")", "number", "Counts matching items across main inventory, armor, offhand, and available SkyBlock equipment."),
            entry("inventory.count(type = \"minecraft:gold_nugget\")", "number", "Counts items by Minecraft item identifier."),
            entry("inventory.count(skyblockId = \"RUSTY_COIN\")", "number", "Counts items by SkyBlock item identifier."),
            entry("inventory.main.count(name = \"Rusty Coin\")", "number", "Counts matching items in the 36-slot player inventory."),
            entry("inventory.hotbar[0]", "item", "Captured first hotbar ItemData value. Use it directly with AUTO or ITEM scoreboard icons."),
            entry("inventory.main[0]", "item", "Captured inventory ItemData by zero-based slot. Use it directly with AUTO or ITEM scoreboard icons."),
            entry("inventory.armor[\"helmet\"]", "item", "Captured equipped helmet ItemData. Named armor indexes include helmet, chestplate, leggings, and boots."),
            entry("inventory.offhand", "item", "Captured offhand ItemData. Use it directly with AUTO or ITEM scoreboard icons."),
            entry("inventory.hotbar.slot(1).name", "text", "Item in a 1-based hotbar slot."),
            entry("inventory.armor.slot(\"helmet\").name", "text", "Equipped helmet display name."),
            entry("inventory.offhand.name", "text", "Offhand item display name."),
            entry("inventory.equipment.available", "boolean", "Whether SkyHanni's stable SkyBlock equipment cache is available."),
            entry("inventory.equipment.slot(\"necklace\").name", "text", "Current SkyBlock necklace from SkyHanni's cached equipment data."),
            entry("inventory.equipment.slot(\"cloak\").name", "text", "Current SkyBlock cloak from SkyHanni's cached equipment data."),
            entry("inventory.equipment.slot(\"belt\").name", "text", "Current SkyBlock belt from SkyHanni's cached equipment data."),
            entry("inventory.equipment.slot(\"gloves\").name", "text", "Current SkyBlock gloves or bracelet from SkyHanni's cached equipment data."),
            entry("inventory.accessories.available", "boolean", "Alias for inventory.equipment.available, retained for users who call the four SkyBlock equipment slots accessories."),

            // SkyBlock data
            entry("skyblock.purse", "number", "Best available cached purse value from Skyblocker or SkyHanni."),
            entry("skyblock.bits", "number", "Best available cached Bits value from Skyblocker or SkyHanni."),
            entry("skyblock.profile", "text", "Best available cached profile name."),
            entry("skyblock.area", "text", "Best available cached SkyBlock area."),
            entry("skyblock.server", "text", "Best available cached server identifier."),
            entry("skyblock.gameType", "text", "Best available cached game type."),
            entry("skyblock.map", "text", "Best available cached map name."),
            entry("skyblock.inDungeon", "boolean", "Whether Skyblocker reports that the player is in a dungeon."),
            entry("skyblock.health", "number", "Current cached SkyBlock health from Skyblocker's status tracker."),
            entry("skyblock.maxHealth", "number", "Current cached maximum SkyBlock health from Skyblocker's status tracker."),
            entry("skyblock.mana", "number", "Current cached SkyBlock mana from Skyblocker's status tracker."),
            entry("skyblock.maxMana", "number", "Current cached maximum SkyBlock mana from Skyblocker's status tracker."),
            entry("skyblock.defense", "number", "Current cached SkyBlock defense from Skyblocker's status tracker."),
            entry("skyblock.speed", "number", "Current cached SkyBlock speed from Skyblocker's status tracker."),
            entry("skyblock.manaEstimated", "boolean", "Whether Skyblocker currently estimates rather than directly reads mana."),
            entry("skyblock.bank", "number", "Best locally cached personal or co-op bank balance."),
            entry("skyblock.coopBank", "number", "Locally cached co-op bank balance when a provider distinguishes it."),
            entry("skyblock.gems", "number", "Locally cached SkyBlock Gems balance."),
            entry("skyblock.copper", "number", "Locally cached Garden Copper balance."),
            entry("skyblock.motes", "number", "Locally cached Rift Motes balance."),
            entry("skyblock.northStars", "number", "Locally cached North Stars balance."),
            entry("skyblock.soulflow", "number", "Locally cached Soulflow balance."),
            entry("skyblock.sowdust", "number", "Locally cached Sowdust balance."),
            entry("skyblock.date.available", "boolean", "Whether the SkyBlock season and day were parsed from local scoreboard data."),
            entry("skyblock.date.text", "text", "SkyBlock season and day, such as Spring 30th."),
            entry("skyblock.date.template", "text", "SkyBlock date with its captured formatting converted to template tags."),
            entry("skyblock.time.available", "boolean", "Whether SkyBlock time was parsed from local scoreboard data."),
            entry("skyblock.time.text", "text", "Current SkyBlock clock text, such as 7:00pm."),
            entry("skyblock.time.template", "text", "SkyBlock time with captured formatting converted to template tags."),
            entry("skyblock.weather.available", "boolean", "Whether a local SkyBlock weather or day-cycle glyph was captured."),
            entry("skyblock.weather.text", "text", "Current local weather or day-cycle glyph."),
            entry("skyblock.weather.template", "text", "Weather or day-cycle glyph with captured formatting converted to template tags."),

            entry("skyblock.magicalPower", "number", "SkyHanni's locally cached Magical Power value."),
            entry("skyblock.power", "text", "SkyHanni's locally cached selected Maxwell power."),
            entry("skyblock.totalSkyBlockXp", "number", "SkyHanni's locally cached total SkyBlock XP."),
            entry("skyblock.skyBlockLevel", "number", "SkyBlock level derived from SkyHanni's cached total XP."),
            entry("skyblock.quiver.available", "boolean", "Whether SkyHanni's local quiver cache is available."),
            entry("skyblock.quiver.currentArrow", "text", "Current arrow type from SkyHanni's local quiver cache."),
            entry("skyblock.quiver.currentAmount", "number", "Current selected-arrow amount."),
            entry("skyblock.quiver.maximumAmount", "number", "Maximum quiver capacity known by SkyHanni."),
            entry("skyblock.quiver.percentage", "number", "Current quiver fill percentage."),
            entry("skyblock.quiver.holdingBow", "boolean", "Whether SkyHanni detects a bow in hand."),
            entry("skyblock.quiver.hasBowInInventory", "boolean", "Whether SkyHanni detects a bow in inventory."),
            entry("skyblock.quiver.arrows", "collection", "Locally cached arrow types and amounts."),
            entry("skyblock.quiver.arrows[0].internalName", "text", "Internal name of a cached arrow type."),
            entry("skyblock.quiver.arrows[0].amount", "number", "Cached amount of an arrow type."),
            entry("skyblock.pet.available", "boolean", "Whether an installed mod has a locally cached current pet."),
            entry("skyblock.pet.name", "text", "Current pet name."),
            entry("skyblock.pet.coloredName", "text", "Current pet name with legacy Minecraft formatting from SkyHanni."),
            entry("skyblock.pet.level", "number", "Current pet level."),
            entry("skyblock.pet.rarity", "text", "Current pet rarity."),
            entry("skyblock.pet.experience", "number", "Current pet experience."),
            entry("skyblock.pet.levelProgressPercentage", "number", "Progress through the current pet level."),
            entry("skyblock.pet.heldItem", "text", "Current pet held item when locally cached."),
            entry("skyblock.pet.item", "item", "Current pet ItemData captured by SkyHanni for native item icons."),
            entry("skyblock.maxwell.magicalPower", "number", "SkyHanni's locally cached Magical Power."),
            entry("skyblock.maxwell.currentPower", "text", "Current selected Maxwell power."),
            entry("skyblock.maxwell.favoritePowers", "collection", "Locally cached favorite Maxwell powers."),
            entry("skyblock.maxwell.tunings", "collection", "Locally cached Maxwell tuning values."),
            entry("skyblock.maxwell.tunings[0].name", "text", "Name of a Maxwell tuning stat."),
            entry("skyblock.maxwell.tunings[0].value", "text", "Formatted value of a Maxwell tuning stat."),
            entry("skyblock.stats.values.health", "number", "Locally cached SkyHanni stat value. Other stat keys use lower camel case."),
            entry("skyblock.stats.entries", "collection", "All locally cached SkyHanni stat entries."),
            entry("skyblock.storage.enderChest.containers", "collection", "Cached Ender Chest pages from SkyHanni."),
            entry("skyblock.storage.backpacks.containers", "collection", "Cached backpack pages from SkyHanni."),
            entry("skyblock.storage.islandChests.containers", "collection", "Cached island chests from SkyHanni."),
            entry("skyblock.storage.rift.containers", "collection", "Cached Rift storage from SkyHanni."),
            entry("skyblock.storage.enderChest.containers[0].items[0]", "item", "Captured storage ItemData suitable for native item icons."),
            entry("skyblock.storage.enderChest.byId[\"1\"]", "object", "Cached storage container addressed by its provider identifier."),

            entry("quiver", "object", "Normalized local quiver cache, also available as skyblock.quiver."),
            entry("pet", "object", "Merged current-pet cache from installed local integrations."),
            entry("storage", "object", "Normalized bounded SkyHanni storage cache, including Ender Chest, backpacks, Rift storage, and island chests."),
            entry("maxwell", "object", "Normalized local Maxwell cache, including Magical Power, selected power, favorites, and tunings."),
            entry("stats", "object", "Normalized locally cached SkyBlock statistics."),
            entry("skills", "object", "Normalized SkyHanni skill levels, XP, progress, overflow, and session rates."),
            entry("collections", "object", "Normalized locally cached SkyBlock collection amounts."),
            entry("accessories", "object", "Normalized locally cached collected-accessory data."),
            entry("balances", "object", "Normalized locally cached purse, bank, Bits, Gems, Motes, Copper, Sowdust, Kernels, North Stars, and Soulflow balances."),
            entry("balances.purse", "number", "Best locally cached purse balance."),
            entry("balances.bank", "number", "Best locally cached bank or co-op bank balance."),
            entry("balances.sowdust", "number", "Sowdust parsed or captured from local mod data."),
            entry("balances.kernels", "number", "Kernel balance parsed from the local scoreboard when available."),
            entry("maxwell.magicalPower", "number", "Locally cached Magical Power."),
            entry("quiver.currentAmount", "number", "Current locally cached arrow amount."),
            entry("pet.name", "text", "Current locally cached pet name."),
            entry("pet.coloredNameTemplate", "text", "Current pet name with local formatting converted to template tags."),
            entry("pet.item", "item", "Current pet ItemData suitable for a native item icon."),
            entry("skills.values.combat.level", "number", "Locally cached Combat skill level."),
            entry("skills.values.combat.xpPerHour", "number", "Locally cached Combat XP per hour for the active session."),
            entry("collections.values[\"COBBLESTONE\"]", "number", "Locally cached collection amount by SkyBlock internal identifier."),
            entry("storage.islandChests.containers", "collection", "Locally cached island chests."),
            entry("skyblock.accessories.size", "number", "Number of accessories in Skyblocker's local collected-accessory cache."),
            entry("skyblock.accessories.items", "collection", "Locally cached collected accessories from Skyblocker."),
            entry("skyblock.accessories.items[0].id", "text", "SkyBlock identifier of a cached accessory."),
            entry("skyblock.accessories.items[0].recombobulated", "boolean", "Whether Skyblocker marks a cached accessory as recombobulated."),
            entry("location.available", "boolean", "Whether a local location name is currently available."),
            entry("location.id", "text", "Normalized location identifier suitable for scoreboard profile conditions."),
            entry("location.name", "text", "Best available local SkyBlock area or location name."),
            entry("location.category", "text", "Normalized location category when a provider can determine one."),
            entry("location.inLobby", "boolean", "Whether local cached context indicates a lobby."),
            entry("server.available", "boolean", "Whether a local server identifier is currently available."),
            entry("server.id", "text", "Current Hypixel server identifier from installed mod caches."),
            entry("server.gameType", "text", "Current cached game type."),
            entry("server.map", "text", "Current cached map name."),
            entry("server.lobby", "boolean", "Whether the current cached server context is a lobby."),

            entry("scoreboard.available", "boolean", "Whether the locally cached vanilla sidebar scoreboard is available."),
            entry("scoreboard.title", "text", "Plain-text vanilla sidebar title."),
            entry("scoreboard.titleFormatted", "text", "Vanilla sidebar title with legacy Minecraft formatting codes."),
            entry("scoreboard.titleTemplate", "text", "Vanilla sidebar title converted to custom HUD formatting tags."),
            entry("scoreboard.size", "number", "Number of locally cached vanilla sidebar lines."),
            entry("scoreboard.contentSize", "number", "Number of unclassified quest, event, dungeon, and other content lines."),
            entry("scoreboard.contentLines", "collection", "Raw sidebar lines after date, time, location, balances, and footer lines are removed."),
            entry("scoreboard.serverDate.text", "text", "Local calendar date parsed from the sidebar header."),
            entry("scoreboard.serverDate.template", "text", "Local calendar date with captured formatting converted to template tags."),
            entry("scoreboard.date.text", "text", "SkyBlock season and day parsed from the sidebar."),
            entry("scoreboard.date.template", "text", "SkyBlock date with captured formatting converted to template tags."),
            entry("scoreboard.time.text", "text", "SkyBlock time parsed from the sidebar."),
            entry("scoreboard.time.template", "text", "SkyBlock time with captured formatting converted to template tags."),
            entry("scoreboard.weather.text", "text", "Weather or day-cycle glyph captured after SkyBlock time."),
            entry("scoreboard.weather.template", "text", "Weather or day-cycle glyph with captured formatting tags."),
            entry("scoreboard.currencies.purse", "number", "Purse parsed from the local sidebar when available."),
            entry("scoreboard.currencies.bank", "number", "Bank parsed from the local sidebar when available."),
            entry("scoreboard.currencies.bits", "number", "Bits parsed from the local sidebar when available."),
            entry("scoreboard.currencies.gems", "number", "Gems parsed from the local sidebar when available."),
            entry("scoreboard.lines", "collection", "Top-to-bottom vanilla sidebar lines. Supports zero-based indexing and repeaters."),
            entry("scoreboard.lines[0].plain", "text", "Plain text of a vanilla sidebar line by zero-based index."),
            entry("scoreboard.lines[0].formatted", "text", "Vanilla sidebar line with legacy Minecraft formatting codes."),
            entry("scoreboard.lines[0].template", "text", "Vanilla sidebar line converted to custom HUD formatting tags."),
            entry("scoreboard.lines[0].index", "number", "Zero-based position of a vanilla sidebar line."),
            entry("scoreboard.lines[0].empty", "boolean", "Whether a vanilla sidebar line is visually empty."),
            entry("scoreboard.objective.title", "text", "Plain-text title of the current sidebar objective."),
            entry("scoreboard.objective.formatted", "text", "Current sidebar objective title with legacy formatting codes."),
            entry("scoreboard.objective.template", "text", "Current sidebar objective title converted to custom HUD formatting tags."),
            entry("tablist.available", "boolean", "Whether Skyblocker's locally cached tab list is available."),
            entry("tablist.size", "number", "Number of locally cached tab-list lines."),
            entry("tablist.lines", "collection", "Locally cached tab-list lines with zero-based indexing and repeater support."),
            entry("tablist.lines[0].plain", "text", "Plain text of a tab-list line."),
            entry("tablist.lines[0].formatted", "text", "Tab-list line with legacy Minecraft formatting codes."),
            entry("tablist.lines[0].template", "text", "Tab-list line converted to custom HUD formatting tags."),
            entry("tablist.lines[0].index", "number", "Zero-based position of a tab-list line."),
            entry("tablist.lines[0].empty", "boolean", "Whether a tab-list line is visually empty."),
            entry("tablist.footer", "text", "Plain-text tab-list footer."),
            entry("tablist.footerFormatted", "text", "Tab-list footer with legacy Minecraft formatting codes."),
            entry("tablist.footerTemplate", "text", "Tab-list footer converted to custom HUD formatting tags."),
            entry("tablist.source", "text", "Local integration that supplied the cached tab-list data."),

            // Dungeons and parties
            entry("dungeon.available", "boolean", "Whether a reliable local dungeon state source is available."),
            entry("dungeon.active", "boolean", "Whether the player is currently in a dungeon."),
            entry("dungeon.floor", "text", "Current dungeon floor when a local provider supplies it."),
            entry("dungeon.floorNumber", "number", "Numeric dungeon floor when available."),
            entry("dungeon.mode", "text", "Dungeon mode, such as normal or master, when available."),
            entry("dungeon.masterMode", "boolean", "Whether the current run is Master Mode when available."),
            entry("dungeon.started", "boolean", "Whether the current dungeon run has started."),
            entry("dungeon.completed", "boolean", "Whether the current dungeon run has completed."),
            entry("dungeon.elapsed.seconds", "number", "Elapsed dungeon run time in seconds."),
            entry("dungeon.elapsed.formatted", "text", "Formatted elapsed dungeon run time."),
            entry("dungeon.score.available", "boolean", "Whether dungeon score data is currently available."),
            entry("dungeon.score.total", "number", "Current total dungeon score."),
            entry("dungeon.score.skill", "number", "Current dungeon skill score."),
            entry("dungeon.score.exploration", "number", "Current dungeon exploration score."),
            entry("dungeon.score.speed", "number", "Current dungeon speed score."),
            entry("dungeon.score.bonus", "number", "Current dungeon bonus score."),
            entry("dungeon.score.rank", "text", "Current or projected dungeon rank."),
            entry("dungeon.score.projected", "number", "Projected dungeon score when available."),
            entry("dungeon.secrets.available", "boolean", "Whether dungeon secret data is currently available."),
            entry("dungeon.secrets.found", "number", "Secrets found during the current run."),
            entry("dungeon.secrets.total", "number", "Total known secrets for the current run."),
            entry("dungeon.secrets.required", "number", "Secrets required by the active score calculation."),
            entry("dungeon.secrets.percentage", "number", "Current dungeon secret percentage."),
            entry("dungeon.deaths", "number", "Deaths during the current dungeon run."),
            entry("dungeon.crypts", "number", "Crypts opened during the current dungeon run."),
            entry("dungeon.mimicKilled", "boolean", "Whether the dungeon mimic has been killed."),
            entry("dungeon.puzzles.completed", "number", "Completed dungeon puzzles."),
            entry("dungeon.puzzles.failed", "number", "Failed dungeon puzzles."),
            entry("dungeon.player.available", "boolean", "Whether local dungeon-player class data is currently available."),
            entry("dungeon.player.class", "text", "Local player's current dungeon class."),
            entry("dungeon.player.classLevel", "number", "Local player's current dungeon class level."),
            entry("dungeon.player.milestone", "number", "Local player's current class milestone."),
            entry("dungeon.player.secrets", "number", "Secrets attributed to the local player during the current run."),
            entry("dungeon.party", "list", "Dungeon party collection. Supports zero-based bracket indexing."),
            entry("dungeon.party.size", "number", "Number of captured dungeon party members."),
            entry("dungeon.party.members", "list", "Alias for the dungeon party collection."),
            entry("dungeon.party[0].name", "text", "First captured dungeon party member name."),
            entry("dungeon.party[0].class", "text", "First captured dungeon party member class."),
            entry("dungeon.party[0].classLevel", "number", "First captured dungeon party member class level."),
            entry("dungeon.party[0].dead", "boolean", "Whether the first captured dungeon party member is dead."),
            entry("dungeon.party[0].alive", "boolean", "Whether the first captured dungeon party member is alive."),
            entry("dungeon.party[0].uuid", "text", "UUID of the first captured dungeon party member when locally known."),
            entry("dungeon.party[0].localPlayer", "boolean", "Whether the indexed dungeon party member is the local player."),
            entry("dungeon.party[0].leader", "boolean", "Whether the indexed dungeon party member is the party leader when known."),
            entry("dungeon.party[0].milestone", "number", "Class milestone of the indexed dungeon party member when known."),
            entry("dungeon.party[0].secrets", "number", "Run secrets attributed to the indexed dungeon party member when known."),
            entry("dungeon.party[0].health", "number", "Current health of the indexed dungeon party member when locally observable."),
            entry("dungeon.party[0].maxHealth", "number", "Maximum health of the indexed dungeon party member when locally observable."),
            entry("dungeon.party[0].available", "boolean", "Whether the indexed dungeon party member has locally captured data."),
            entry("dungeon.party.members.size", "number", "Number of captured party members through the members alias."),
            entry("dungeon.party.members[0].name", "text", "Equivalent party-members alias for the first member."),
            entry("dungeon.boss.active", "boolean", "Whether a dungeon boss encounter is active."),
            entry("dungeon.boss.name", "text", "Current dungeon boss name."),
            entry("dungeon.boss.phase", "text", "Current dungeon boss phase."),
            entry("dungeon.source", "text", "Local integrations contributing to the normalized dungeon snapshot."),

            // Specific local integrations
            entry("skyblocker.available", "boolean", "Whether Skyblocker is loaded."),
            entry("skyblocker.dungeon.score.total", "number", "Skyblocker's locally calculated dungeon score."),
            entry("skyblocker.dungeon.score.skill", "number", "Skyblocker's locally calculated dungeon skill score."),
            entry("skyblocker.dungeon.score.exploration", "number", "Skyblocker's locally calculated exploration score."),
            entry("skyblocker.dungeon.score.speed", "number", "Skyblocker's locally calculated speed score."),
            entry("skyblocker.dungeon.score.bonus", "number", "Skyblocker's locally calculated bonus score."),
            entry("skyblocker.dungeon.secrets.percentage", "number", "Skyblocker's locally parsed dungeon secret percentage."),
            entry("skyblocker.dungeon.party[0].name", "text", "First dungeon party member captured from Skyblocker."),
            entry("skyhanni.available", "boolean", "Whether SkyHanni is loaded."),
            entry("skyhanni.dungeon.floor", "text", "Dungeon floor captured from SkyHanni's local dungeon cache."),
            entry("skyhanni.dungeon.started", "boolean", "Whether SkyHanni reports that the current dungeon run has started."),
            entry("skyhanni.dungeon.completed", "boolean", "Whether SkyHanni reports that the current dungeon run has completed."),
            entry("skyhanni.dungeon.player.class", "text", "Local dungeon class captured from SkyHanni."),
            entry("skyhanni.dungeon.player.classLevel", "number", "Local dungeon class level captured from SkyHanni."),
            entry("skyhanni.dungeon.party[0].classLevel", "number", "Dungeon class level of a SkyHanni-captured party member."),
            entry("skyhanni.dungeon.boss.phase", "text", "Current dungeon boss phase captured from SkyHanni."),

            // Progression freshness and combined Attribute Shard planning
            entry("progression.available", "boolean", "Whether a progression snapshot is available."),
            entry("progression.onSkyBlock", "boolean", "Whether the latest progression capture was made during the current SkyBlock session."),
            entry("progression.stale", "boolean", "Whether the progression snapshot is older than the configured stale-data threshold."),
            entry("progression.profile", "text", "Profile name associated with the latest progression snapshot."),
            entry("progression.attributeCount", "number", "Number of attributes in the current progression catalog."),
            entry("progression.protectedCount", "number", "Number of shards protected from future progression plans."),
            entry("progression.plan.ready", "boolean", "Whether the current combined target plan is ready to use."),
            entry("progression.plan.searchExhaustive", "boolean", "Whether the planner exhausted its bounded search space before returning the current result."),
            entry("progression.plan.statusName", "text", "Human-readable status of the current combined target plan."),
            entry("progression.plan.targetName", "text", "Primary attribute in the current combined target plan."),
            entry("progression.plan.targetLevel", "number", "Tier of the primary target in the current combined plan."),
            entry("progression.plan.targetCount", "number", "Number of configured attributes in the combined progression plan."),
            entry("progression.plan.completedTargetCount", "number", "Number of configured targets already complete."),
            entry("progression.plan.targetSummary", "text", "Compact summary of the configured progression targets."),
            entry("progression.plan.ownedTargetsUsed", "number", "Total owned target-shard copies consumed across every configured target."),
            entry("progression.plan.requiredShards", "number", "Target-shard copies still required for the selected tier."),
            entry("progression.plan.purchaseCost", "number", "Estimated Bazaar purchase cost of the current plan."),
            entry("progression.plan.purchaseCount", "number", "Total shard copies the current plan purchases."),
            entry("progression.plan.acquisitionCount", "number", "Total shard copies the current plan obtains through configured gameplay rates."),
            entry("progression.plan.estimatedSeconds", "number", "Estimated active seconds from gameplay acquisition and fusion repetitions."),
            entry("progression.plan.estimatedMinutes", "number", "Estimated active minutes from gameplay acquisition and fusion repetitions."),
            entry("progression.plan.estimatedHours", "number", "Estimated active hours from gameplay acquisition and fusion repetitions."),
            entry("progression.plan.fusionCount", "number", "Total fusion repetitions in the current plan."),
            entry("progression.plan.nextAction", "text", "Next purchase, acquisition, fusion, or syphon action in the current plan."),
            entry("progression.queue.statusName", "text", "Human-readable lifecycle state of the fusion execution queue."),
            entry("progression.queue.active", "boolean", "Whether the fusion execution queue is active."),
            entry("progression.queue.paused", "boolean", "Whether the fusion execution queue is paused."),
            entry("progression.queue.stale", "boolean", "Whether planner targets or settings invalidated the saved queue."),
            entry("progression.queue.complete", "boolean", "Whether every queued fusion repetition is complete."),
            entry("progression.queue.stepNumber", "number", "One-based number of the current queued fusion step."),
            entry("progression.queue.stepCount", "number", "Number of ordered steps in the persisted fusion queue."),
            entry("progression.queue.completedRepetitions", "number", "Completed repetitions within the current fusion step."),
            entry("progression.queue.stepRepetitions", "number", "Required repetitions for the current fusion step."),
            entry("progression.queue.completedFusionCount", "number", "Completed fusion repetitions across the whole queue."),
            entry("progression.queue.totalFusionCount", "number", "Total fusion repetitions across the whole queue."),
            entry("progression.queue.remainingFusionCount", "number", "Remaining fusion repetitions across the whole queue."),
            entry("progression.queue.instruction", "text", "Current persisted fusion instruction."),
            entry("progression.queue.inputsReady", "boolean", "Whether the current queue step has every required input shard."),
            entry("progression.queue.inputSummary", "text", "Readable current-step input readiness or missing-shard summary."),
            entry("progression.queue.missingInputTypeCount", "number", "Number of different current-step input shards that are missing."),
            entry("progression.queue.missingShardCount", "number", "Total number of current-step input shard copies that are missing."),
            entry("progression.queue.prerequisiteCount", "number", "Number of manual purchase or gameplay-acquisition prerequisites captured with the queue."),
            entry("progression.queue.prerequisiteSummary", "text", "Compact summary of queue prerequisites that must be completed manually."),
            entry("progression.queue.detail", "text", "Current queue status or stale reason."),

            // Utility functions shown in autocomplete
            entry("round(player.health, 1)", "number", "Rounds a number to the requested decimal places."),
            entry("format(skyblock.purse, 0)", "text", "Formats a number with a fixed number of decimal places."),
            entry("compact(skyblock.purse)", "text", "Formats a number with K, M, B, or T suffixes."),
            entry("commas(skyblock.purse)", "text", "Formats a number with thousands separators."),
            entry("percent(0.734, 1)", "text", "Formats a fractional value as a percentage."),
            entry("duration(dungeon.elapsed.seconds)", "text", "Formats seconds as M:SS or H:MM:SS."),
            entry("durationLong(dungeon.elapsed.seconds)", "text", "Formats seconds as a compact duration such as 1h 2m 5s."),
            entry("roman(7)", "text", "Formats an integer from 1 to 3999 as Roman numerals."),
            entry("truncate(player.name, 12)", "text", "Truncates text to a bounded length and adds an ellipsis."),
            entry("padLeft(dungeon.score.total, 3)", "text", "Pads a value on the left with spaces."),
            entry("padRight(player.name, 16)", "text", "Pads a value on the right with spaces."),
            entry("default(skyblock.profile, \"Unknown\")", "value", "Uses a fallback for missing or empty data."),
            entry("condition ? \"yes\" : \"no\"", "value", "Conditional expression."),
            entry("value ?? fallback", "value", "Null or empty-text fallback operator."),

            // Mutable script syntax
            entry("localValue = player.health * 2", "statement", "Defines a template-local value. Assignment statements do not render text."),
            entry("'Health: ${player.health}'", "text", "String interpolation evaluates nested ${...} placeholders inside quoted text."),
            entry("<br>", "formatting", "Starts a new rendered HUD line. Source-code newlines are only editor formatting."),
            entry("<whitespace>   </whitespace>", "formatting", "Preserves the exact spaces between the tags; ordinary whitespace is collapsed."));

    /**
     * Never called, so the class can't be instantiated and all access goes through the static
     * methods.
     */
    private VariableCatalog() {
    }

    /**
     * Returns the merged, sorted catalog. The three revision counters are read first and compared
     * with the cached ones without taking the lock. If any of them differs, the catalog is rebuilt
     * under the class lock from FIXED plus every dynamic source.
     */
    public static List<Entry> all() {
        // The revisions are read before the build starts, and these same values are stored at the
        // end. If a source changes while the build is running, the stored value is already out of
        // date, so the next call sees a mismatch and rebuilds again instead of keeping a list that
        // misses the change.
        long revision = ConfigManager.revision();
        long progressionRevision = ProgressionFeature.revision();
        long providerRevision = ScoreboardDataApi.revision();
        // The volatile field is copied into a local so that the emptiness check and the returned
        // list refer to the same object, even if another thread publishes a new list in between.
        List<Entry> entries = cachedEntries;
        // FIXED is non-empty, so a built list is never empty, and emptiness only means nothing has
        // been built yet. When all three revisions match, the call returns without locking.
        if (cachedConfigRevision == revision && cachedProgressionRevision == progressionRevision
                && cachedProviderRevision == providerRevision && !entries.isEmpty()) return entries;
        // Uses the same class lock as snapshotEntries, so a catalog rebuild and a snapshot walk
        // never run at the same time.
        synchronized (VariableCatalog.class) {
            // Checked again after the lock is acquired, so threads that were waiting while another
            // thread rebuilt return its result instead of building the list a second time.
            if (cachedConfigRevision == revision && cachedProgressionRevision == progressionRevision
                    && cachedProviderRevision == providerRevision && !cachedEntries.isEmpty()) return cachedEntries;
            // Keyed by insert text. The order of the append steps below decides which entry
            // survives when two sources produce the same path: put lets the later source win,
            // while putIfAbsent keeps the earlier one.
            LinkedHashMap<String, Entry> values = new LinkedHashMap<>();
            // FIXED goes in first, so every dynamic source below can override a fixed description
            // for the same path.
            FIXED.forEach(entry -> values.put(entry.insertText(), entry));
            // Each custom placeholder becomes placeholders.<name>, and its type label is taken
            // from its current value. For example, a stored Boolean gives "boolean", an Integer
            // gives "number", and a null value gives "value".
            ConfigManager.get().hudText.placeholderValues().forEach((name, value) -> {
                String path = "placeholders." + name;
                values.put(path, entry(path, typeName(value),
                        "Persistent custom HUD value. Change it with /placeholder set, increment, decrement, or toggle."));
            });
            // Flattens the configuration snapshot under the root "config". For example, a nested
            // map hudText → enabled = true becomes the path config.hudText.enabled with type
            // boolean.
            appendConfigEntries(values, "config", ConfigManager.snapshotValues());
            // Only adds entries when the progression feature instance is present. Otherwise no
            // progression.attributes.* paths exist until a later rebuild.
            appendProgressionEntries(values);
            appendSkyHanniEntries(values);
            // Runs last, so the put calls for provider descriptors and diagnostics replace any
            // same-path entry from the earlier steps, while the provider root entry itself is
            // added only if that path is still missing.
            appendProviderEntries(values);
            // Sorted case-insensitively so that, for example, "Balances" and "balances.bank" sit
            // next to each other. The result of toList() is unmodifiable and is shared by every
            // caller until the next rebuild.
            cachedEntries = values.values().stream().sorted(Comparator.comparing(Entry::insertText, String.CASE_INSENSITIVE_ORDER)).toList();
            // The revisions are stored only after the new list has been assigned. Each stored
            // value is the one read before the build began, not a fresh read.
            cachedConfigRevision = revision;
            cachedProgressionRevision = progressionRevision;
            cachedProviderRevision = providerRevision;
            return cachedEntries;
        }
    }

    /**
     * Catalog-only search. With a null snapshot, snapshotEntries contributes nothing, so only
     * all() is filtered.
     */
    public static List<Entry> search(String query, int limit) {
        return search(query, limit, null);
    }

    /**
     * Filters the catalog plus paths discovered in the given snapshot, matching the normalized
     * query as a substring of either the insert text or the description. A null, empty or blank
     * query matches everything, and the result is then only cut to the limit.
     */
    public static List<Entry> search(String query, int limit, HudDataSnapshot snapshot) {
        // Normalizing both sides makes matching case-insensitive and ignores surrounding spaces.
        // For example, " Purse " becomes "purse" and matches skyblock.purse, balances.purse and
        // any entry whose description mentions a purse.
        String normalized = normalize(query);
        LinkedHashMap<String, Entry> combined = new LinkedHashMap<>();
        // Catalog entries go in first with put, so the snapshot step below can't change them.
        all().forEach(entry -> combined.put(entry.insertText(), entry));
        // putIfAbsent means a snapshot path only appears when the catalog has no entry for it, and
        // the catalog's type and description win over the generic snapshot text.
        snapshotEntries(snapshot).forEach(entry -> combined.putIfAbsent(entry.insertText(), entry));
        // Sorted again because the snapshot entries were appended after the already sorted
        // catalog. A limit of zero or below is raised to one, so at least one match is returned
        // whenever anything matches.
        return combined.values().stream()
                .filter(entry -> normalized.isEmpty() || normalize(entry.insertText()).contains(normalized)
                        || normalize(entry.description()).contains(normalized))
                .sorted(Comparator.comparing(Entry::insertText, String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(1, limit)).toList();
    }

    /** Returns catalog entries whose insert text starts with the given prefix. */
    public static List<Entry> complete(String prefix, int limit) {
        // The catalog from all() is already sorted case-insensitively, so matches come out in that
        // order without sorting again. Snapshot paths are not included here. A null or blank
        // prefix returns the first entries of the catalog, up to the limit, and the limit is
        // floored at one as in search.
        String normalized = normalize(prefix);
        return all().stream()
                .filter(entry -> normalized.isEmpty() || normalize(entry.insertText()).startsWith(normalized))
                .limit(Math.max(1, limit)).toList();
    }

    /**
     * Adds eight paths for each named SkyHanni custom-scoreboard element: available, showWhen,
     * configLine, configTemplate, lines, and three sub-fields of lines[0]. It then adds four fixed
     * object paths. Uses put, so these replace any same-path entry added earlier.
     */
    private static void appendSkyHanniEntries(Map<String, Entry> target) {
        // Element names are written here as literals and used verbatim as path segments. They are
        // not read from an installed mod at run time, so every element appears in the catalog
        // whether or not it is captured.
        List<String> elements = List.of(
                "bank", "bits", "chunkedStats", "cold", "cookie", "copper", "date", "events", "footer",
                "gems", "heat", "island", "lobbyCode", "location", "mayor", "motes", "northStars",
                "objective", "party", "playerAmount", "powder", "power", "profile", "purse",
                "quiver", "skyBlockXp", "slayer", "soulflow", "sowdust", "time", "title",
                "tuning", "unknown", "visiting");
        for (String element : elements) {
            // For example, the element "purse" gives the base skyhanni.scoreboard.elements.purse,
            // from which paths such as skyhanni.scoreboard.elements.purse.lines[0].plain are
            // derived.
            String base = "skyhanni.scoreboard.elements." + element;
            target.put(base + ".available", entry(base + ".available", "boolean",
                    "Whether SkyHanni's local custom-scoreboard element was captured successfully."));
            target.put(base + ".showWhen", entry(base + ".showWhen", "boolean",
                    "SkyHanni's local visibility decision for this custom-scoreboard element."));
            target.put(base + ".configLine", entry(base + ".configLine", "text",
                    "SkyHanni's configured example line for this element."));
            target.put(base + ".configTemplate", entry(base + ".configTemplate", "text",
                    "SkyHanni's configured example line converted to template tags."));
            target.put(base + ".lines", entry(base + ".lines", "collection",
                    "All locally generated lines from SkyHanni's custom-scoreboard element."));
            target.put(base + ".lines[0].plain", entry(base + ".lines[0].plain", "text",
                    "Plain text of a generated SkyHanni scoreboard-element line."));
            target.put(base + ".lines[0].template", entry(base + ".lines[0].template", "text",
                    "Generated SkyHanni scoreboard-element line converted to template tags."));
            target.put(base + ".lines[0].alignment", entry(base + ".lines[0].alignment", "text",
                    "Alignment requested by SkyHanni for the generated line."));
        }
        // These four entries do not depend on the element list and are added once, after the loop.
        target.put("skyhanni.storage", entry("skyhanni.storage", "object",
                "Bounded snapshot of SkyHanni's local storage caches."));
        target.put("skyhanni.profileCache", entry("skyhanni.profileCache", "object",
                "Selected fast profile-scoped values from SkyHanni's local cache."));
        target.put("skyblocker.pet", entry("skyblocker.pet", "object",
                "Skyblocker's locally cached current pet."));
        target.put("skyblocker.accessories", entry("skyblocker.accessories", "object",
                "Skyblocker's locally cached collected accessories."));
    }

    /**
     * Turns the live snapshot into path entries by walking each root value. The result is cached
     * by capturedAtNanos, so repeated searches against the same snapshot reuse the walk. A null
     * snapshot gives an empty list and leaves the cache untouched.
     */
    private static List<Entry> snapshotEntries(HudDataSnapshot snapshot) {
        if (snapshot == null) return List.of();
        long capturedAtNanos = snapshot.capturedAtNanos();
        List<Entry> entries = cachedSnapshotEntries;
        // An empty result can't be told apart from "not yet walked", so a snapshot that yields no
        // entries is walked again on every search.
        if (capturedAtNanos == cachedSnapshotNanos && !entries.isEmpty()) return entries;
        // Shares the class lock with all(), so the walk and a catalog rebuild are serialized, and
        // the re-check below prevents two threads walking the same snapshot.
        synchronized (VariableCatalog.class) {
            if (capturedAtNanos == cachedSnapshotNanos && !cachedSnapshotEntries.isEmpty()) return cachedSnapshotEntries;
            LinkedHashMap<String, Entry> discovered = new LinkedHashMap<>();
            // Each root gets its own ancestor map and its own try block, so a failure while
            // inspecting one root does not stop the others from being walked.
            snapshot.roots().forEach((root, value) -> {
                try {
                    appendSnapshotValue(discovered, root, value, 0, new IdentityHashMap<>());
                } catch (RuntimeException ignored) {
                    // Entries recorded for that root before the exception stay in the map.
                    // putIfAbsent only adds an "unavailable" marker when the root path itself was
                    // never recorded.
                    discovered.putIfAbsent(root, entry(root, "unavailable", "This live snapshot branch could not be inspected safely."));
                }
            });
            // List.copyOf produces an immutable list in discovery order. search sorts it again
            // when merging.
            cachedSnapshotEntries = List.copyOf(discovered.values());
            // The timestamp is stored after the list, as in all(), so the cached pair is only
            // updated once the walk has finished.
            cachedSnapshotNanos = capturedAtNanos;
            return cachedSnapshotEntries;
        }
    }

    /**
     * Records the path with a type label, then recurses into maps and lists and adds fixed child
     * fields for items. For example, a root "player" holding a MapValue {health=20.0} yields
     * player as object and player.health as number. depth counts the nesting steps taken, and
     * ancestors holds the containers on the current path.
     */
    private static void appendSnapshotValue(Map<String, Entry> target, String path, Object value, int depth, IdentityHashMap<Object, Boolean> ancestors) {
        // A null or blank path is skipped because it can't be inserted as an expression. Once the
        // entry cap is reached, no further paths are added.
        if (path == null || path.isBlank() || target.size() >= MAX_SNAPSHOT_ENTRIES) return;
        // putIfAbsent keeps the first type and description recorded for a path, so reaching the
        // same path a second time does not overwrite it. A null value is recorded with the
        // unavailable description.
        target.putIfAbsent(path, entry(path, snapshotTypeName(value),
                value == null ? "This value is currently unavailable in the local client snapshot."
                        : "Live value copied from the current local client snapshot. No external API request is performed."));
        // A null value has nothing to expand, and a value at the depth limit is recorded but not
        // descended into. The cap is checked again here because the put above may have just
        // reached it.
        if (value == null || depth >= MAX_SNAPSHOT_DEPTH || target.size() >= MAX_SNAPSHOT_ENTRIES) return;
        // Only these four kinds are tracked for cycles and descended into. ItemData only adds
        // fixed leaf fields and never recurses, and a CollectionValue gets the "collection" label
        // from snapshotTypeName but its contents are not walked here.
        boolean expandable = value instanceof HudDataSnapshot.MapValue || value instanceof Map<?, ?>
                || value instanceof HudDataSnapshot.ItemCollection || value instanceof List<?>;
        // Skip containers already on the current path to avoid cycles.
        if (expandable && ancestors.put(value, Boolean.TRUE) != null) return;
        // The try/finally ensures the container is removed from ancestors even if a nested step
        // throws, leaving the map consistent for the caller.
        try {
            if (value instanceof HudDataSnapshot.MapValue mapValue) {
                // MapValue keys are already Strings, so each one goes straight through childPath
                // to choose dot or bracket notation.
                for (Map.Entry<String, Object> entry : mapValue.values().entrySet()) {
                    if (target.size() >= MAX_SNAPSHOT_ENTRIES) return;
                    appendSnapshotValue(target, childPath(path, entry.getKey()), entry.getValue(), depth + 1, ancestors);
                }
            } else if (value instanceof Map<?, ?> map) {
                // Generic map keys are turned into path segments with toString(). Null keys are
                // skipped because they have no usable name.
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (target.size() >= MAX_SNAPSHOT_ENTRIES) return;
                    Object name = entry.getKey();
                    if (name != null) appendSnapshotValue(target, childPath(path, name.toString()), entry.getValue(), depth + 1, ancestors);
                }
            } else if (value instanceof HudDataSnapshot.ItemCollection collection) {
                // An item collection gets an extra .available flag beside the .size and .empty
                // flags that appendCollectionEntries adds.
                target.putIfAbsent(path + ".available", entry(path + ".available", "boolean", "Whether this locally captured item collection is available."));
                // depth is passed unchanged because appendCollectionEntries adds one itself when
                // it steps into [0].
                appendCollectionEntries(target, path, collection.items(), depth, ancestors);
            } else if (value instanceof List<?> list) {
                appendCollectionEntries(target, path, list, depth, ancestors);
            } else if (value instanceof HudDataSnapshot.ItemData) {
                // Item children are added as leaves without recursing, which covers the fields
                // that item paths are read with, such as .name or .amount.
                target.putIfAbsent(path + ".name", entry(path + ".name", "text", "Captured item display name."));
                target.putIfAbsent(path + ".amount", entry(path + ".amount", "number", "Captured item stack count."));
                target.putIfAbsent(path + ".type", entry(path + ".type", "text", "Captured Minecraft item identifier."));
                target.putIfAbsent(path + ".skyblockId", entry(path + ".skyblockId", "text", "Captured SkyBlock item identifier when available."));
                target.putIfAbsent(path + ".empty", entry(path + ".empty", "boolean", "Whether the captured item is empty."));
            }
        } finally {
            // The container is removed when its subtree is done, so the same object reached again
            // through a sibling branch is still walked. Only a container that contains itself
            // further down the same path is cut off.
            if (expandable) ancestors.remove(value);
        }
    }

    /**
     * Adds .size and .empty for a list and describes its contents by walking only the first
     * element at [0]. For example, a list of three pets yields pets[0] and that element's
     * children, but no pets[1] or pets[2]. An empty list gets only the two flags.
     */
    private static void appendCollectionEntries(Map<String, Entry> target, String path, List<?> values, int depth, IdentityHashMap<Object, Boolean> ancestors) {
        target.putIfAbsent(path + ".size", entry(path + ".size", "number", "Number of captured entries."));
        target.putIfAbsent(path + ".empty", entry(path + ".empty", "boolean", "Whether the captured collection is empty."));
        // Uses the zero-based [0] form that the fixed catalog also uses for collection examples,
        // so discovered paths look like the documented ones.
        if (!values.isEmpty()) appendSnapshotValue(target, path + "[0]", values.getFirst(), depth + 1, ancestors);
    }

    /**
     * Uses dot notation for keys that look like identifiers and a quoted bracket index otherwise.
     * For example, "combat" gives parent.combat, while "1" (a leading digit) or "my key" give
     * parent["1"] and parent["my key"].
     */
    private static String childPath(String parent, String key) {
        // String.matches requires the whole key to match: a letter or underscore, followed by
        // letters, digits or underscores.
        if (key.matches("[A-Za-z_][A-Za-z0-9_]*")) return parent + "." + key;
        // Backslashes are escaped before quotes. Otherwise the backslash added in front of each
        // quote would itself be doubled. For example, a"b becomes ["a\"b"].
        return parent + "[\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]";
    }

    /**
     * Labels snapshot values by their snapshot kind, and anything else falls back to typeName's
     * boolean, number, text or class-name labels. Null is handled before the switch because a
     * pattern switch with no case null throws on a null value.
     */
    private static String snapshotTypeName(Object value) {
        if (value == null) return "unavailable";
        return switch (value) {
            case HudDataSnapshot.ItemData ignored -> "item";
            case HudDataSnapshot.ItemCollection ignored -> "collection";
            case HudDataSnapshot.CollectionValue ignored -> "collection";
            case List<?> ignored -> "collection";
            case HudDataSnapshot.MapValue ignored -> "object";
            case Map<?, ?> ignored -> "object";
            default -> typeName(value);
        };
    }

    /**
     * For each registered provider, adds a root object entry (only if that path is still free),
     * its diagnostics block, and one entry per placeholder descriptor. LIST descriptors also get
     * .size, .empty and [0] helpers, and any path containing [0] also gets an entry for its
     * element prefix.
     */
    private static void appendProviderEntries(Map<String, Entry> target) {
        for (ScoreboardDataApi.ProviderMetadata provider : ScoreboardDataApi.providers()) {
            // provider.id() is turned into text by string concatenation, and this sentence is also
            // the fallback description for descriptors that have no text of their own.
            String sourceDescription = "Expression data provided by " + provider.id() + ".";
            // The capture policy mode's enum constant name is lowercased with Locale.ROOT and
            // appended, so the root description shows how the provider captures data.
            target.putIfAbsent(provider.root(), entry(provider.root(), "object", sourceDescription
                    + " Capture policy: " + provider.capturePolicy().mode().name().toLowerCase(Locale.ROOT) + "."));
            appendProviderDiagnostics(target, provider.root(), provider.id().toString());
            provider.placeholders().forEach((PlaceholderDescriptor descriptor) -> {
                String path = descriptor.qualified(provider.root());
                // A blank descriptor description falls back to the provider sentence, so no
                // catalog entry has empty description text.
                String description = descriptor.description().isBlank() ? sourceDescription : descriptor.description();
                // The type label is the PlaceholderType constant name in lowercase. Uses put, so a
                // descriptor replaces any earlier entry for the same path, including one from
                // FIXED.
                target.put(path, entry(path, descriptor.type().name().toLowerCase(Locale.ROOT), description));
                // The helpers use putIfAbsent, so an entry that already exists for path.size,
                // path.empty or path[0] is kept. A descriptor processed later for one of those
                // paths still replaces the helper through its own put.
                if (descriptor.type() == PlaceholderType.LIST) {
                    target.putIfAbsent(path + ".size", entry(path + ".size", "number", "Number of entries in " + path + "."));
                    target.putIfAbsent(path + ".empty", entry(path + ".empty", "boolean", "Whether " + path + " contains no entries."));
                    target.putIfAbsent(path + "[0]", entry(path + "[0]", "value", "Reads an entry from " + path + " by zero-based index."));
                }
                // Only the first "[0]" is considered. For example, the path root.members[0].name
                // gives elementEnd at the bracket, and adding 3 (the length of "[0]") gives
                // root.members[0]. A path with two indexes, such as a[0].b[0].c, yields only a[0].
                int elementEnd = path.indexOf("[0]");
                if (elementEnd >= 0) {
                    String elementPath = path.substring(0, elementEnd + 3);
                    target.putIfAbsent(elementPath,
                            entry(elementPath, "value", "Example zero-based collection element provided by " + provider.id() + "."));
                }
            });
        }
    }

    /**
     * Adds eight entries under <root>._provider describing the provider's runtime state. Each uses
     * put, so these descriptions replace any same-path entry added earlier, including a descriptor
     * from another provider sharing the same root.
     */
    private static void appendProviderDiagnostics(Map<String, Entry> target, String root, String providerId) {
        // For example, a provider root "example" gives the paths example._provider,
        // example._provider.available and so on.
        String base = root + "._provider";
        target.put(base, entry(base, "object", "Runtime diagnostics for " + providerId + "."));
        target.put(base + ".available", entry(base + ".available", "boolean", "Whether the most recent capture from " + providerId + " succeeded."));
        target.put(base + ".stale", entry(base + ".stale", "boolean", "Whether cached values remain after the latest capture from " + providerId + " failed."));
        target.put(base + ".invalidated", entry(base + ".invalidated", "boolean", "Whether " + providerId + " requested another capture."));
        target.put(base + ".lastSuccessMillis", entry(base + ".lastSuccessMillis", "number", "Wall-clock time of the last successful provider capture."));
        target.put(base + ".lastCaptureDurationMicros", entry(base + ".lastCaptureDurationMicros", "number", "Client-thread duration of the latest provider capture in microseconds."));
        target.put(base + ".failureCount", entry(base + ".failureCount", "number", "Number of failed provider captures in this session."));
        target.put(base + ".lastError", entry(base + ".lastError", "text", "Sanitized latest provider error, or null after a successful capture."));
    }

    /**
     * Reads the progression feature's current snapshot at build time and adds eight number,
     * boolean or text paths per attribute key under progression.attributes.<key>. Changes to the
     * snapshot only appear after ProgressionFeature.revision() changes and all() rebuilds.
     */
    private static void appendProgressionEntries(Map<String, Entry> target) {
        ProgressionFeature.instance().ifPresent(feature -> feature.snapshot().attributes().forEach((key, progress) -> {
            String base = "progression.attributes." + key;
            // The descriptions include the shard's ability and shard names from the snapshot, so
            // each attribute's entries read differently even though the paths follow the same
            // pattern.
            target.put(base + ".level", entry(base + ".level", "number", "Current tier of " + progress.shard().abilityName() + "."));
            target.put(base + ".syphoned", entry(base + ".syphoned", "number", "Total syphoned " + progress.shard().shardName() + " progress."));
            target.put(base + ".remainingToNext", entry(base + ".remainingToNext", "number", "Shards remaining until the next tier. Returns -1 when unavailable."));
            target.put(base + ".remainingToMax", entry(base + ".remainingToMax", "number", "Shards remaining until the maximum tier. Returns -1 when unavailable."));
            target.put(base + ".owned", entry(base + ".owned", "number", "Owned copies across inventory and the latest Hunting Box snapshot."));
            target.put(base + ".protected", entry(base + ".protected", "boolean", "Whether this shard is protected from future progression plans."));
            target.put(base + ".active", entry(base + ".active", "boolean", "Whether the attribute is currently enabled according to the provider cache."));
            target.put(base + ".sourceName", entry(base + ".sourceName", "text", "Human-readable source of the current attribute progress."));
        }));
    }

    /**
     * Flattens a configuration value recursively. Maps recurse with ".name", lists get .size plus
     * [0] and get(0) when non-empty, and any other value becomes a leaf labelled by typeName. For
     * example, {hud={enabled=true, lines=[a, b]}} under "config" gives config.hud.enabled
     * (boolean), config.hud.lines.size, config.hud.lines[0] and config.hud.lines.get(0).
     */
    private static void appendConfigEntries(Map<String, Entry> target, String path, Object value) {
        if (value instanceof Map<?, ?> map) {
            // Map keys are concatenated as they are, without childPath's bracket quoting, and an
            // empty nested map adds no entry at all, not even its own path.
            map.forEach((name, nested) -> appendConfigEntries(target, path + "." + name, nested));
            return;
        }
        // List elements are not descended into. Only the index and size access forms are offered,
        // whatever the elements contain.
        if (value instanceof List<?> list) {
            target.put(path + ".size", entry(path + ".size", "number", "Number of entries in this configuration list."));
            // An empty list gets just .size, so no [0] or get(0) entry is suggested for an index
            // that would have nothing to read.
            if (!list.isEmpty()) {
                target.put(path + "[0]", entry(path + "[0]", "value", "Reads an entry from this configuration list by zero-based index."));
                target.put(path + ".get(0)", entry(path + ".get(0)", "value", "Legacy function form for zero-based list access."));
            }
            return;
        }
        // Only leaf values produce an entry for their own path, and the description quotes that
        // full path.
        target.put(path, entry(path, typeName(value), "Current value of the SkyBlock Companion setting ‘" + path + "’."));
    }

    /**
     * Shared constructor shortcut used by every source, which keeps the argument order insertText,
     * type, description in one place.
     */
    private static Entry entry(String insertText, String type, String description) {
        return new Entry(insertText, type, description);
    }

    /**
     * Maps a runtime value to a short type label. Null gives "value", any Boolean gives "boolean",
     * any Number subtype such as Integer or Double gives "number", and any String gives "text".
     * Every other class is shown by its simple class name, so a List would appear as the name of
     * its concrete class.
     */
    private static String typeName(Object value) {
        return switch (value) {
            case null -> "value";
            case Boolean ignored -> "boolean";
            case Number ignored -> "number";
            case String ignored -> "text";
            default -> value.getClass().getSimpleName();
        };
    }

    /**
     * Null becomes the empty string, which the callers treat as "match everything". strip()
     * removes leading and trailing Unicode whitespace, and Locale.ROOT keeps lowercasing
     * independent of the user's default locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * insertText is both the text placed into the editor and the key used to remove duplicates in
     * every merge. type is a free-form label rather than an enum, so provider, snapshot and
     * class-name labels can all appear in it.
     */
    public record Entry(String insertText, String type, String description) {
    }
}
