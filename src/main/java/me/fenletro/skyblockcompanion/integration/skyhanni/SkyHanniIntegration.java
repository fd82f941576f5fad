/*
 * Bridges to the SkyHanni mod when it is loaded. It reads SkyHanni's profile storage, scoreboard,
 * dungeon, equipment, bazaar and shard-levelling data and returns them as plain maps, optionals
 * and records. The constructor decides availability once and registers the instance on SkyHanni's
 * event bus. The @HandleEvent methods then turn death and fusion events into MobDeathObservation
 * and FusionMutation records, and pass chat, sound and world-render events straight to the
 * listeners registered here. Most queries catch runtime and linkage errors and return empty or
 * false, so a missing or changed SkyHanni API degrades to no data instead of a crash.
 */
package me.fenletro.skyblockcompanion.integration.skyhanni;

import at.hannibal2.skyhanni.api.event.HandleEvent;
import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.config.storage.ProfileSpecificStorage;
import at.hannibal2.skyhanni.data.EquipmentApi;
import at.hannibal2.skyhanni.data.EquipmentSlot;
import at.hannibal2.skyhanni.data.HypixelData;
import at.hannibal2.skyhanni.data.ProfileStorageData;
import at.hannibal2.skyhanni.data.ScoreboardData;
import at.hannibal2.skyhanni.data.mob.Mob;
import at.hannibal2.skyhanni.data.mob.MobData;
import at.hannibal2.skyhanni.events.PlaySoundEvent;
import at.hannibal2.skyhanni.events.chat.SkyHanniChatEvent;
import at.hannibal2.skyhanni.events.entity.EntityDeathEvent;
import at.hannibal2.skyhanni.events.item.ShardEvent;
import at.hannibal2.skyhanni.events.item.ShardSource;
import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.features.dungeon.DungeonApi;
import at.hannibal2.skyhanni.features.inventory.attribute.AttributeShardsData;
import at.hannibal2.skyhanni.features.inventory.attribute.CurrentFusionData;
import at.hannibal2.skyhanni.features.inventory.attribute.FusionData;
import at.hannibal2.skyhanni.features.inventory.attribute.FusionShard;
import at.hannibal2.skyhanni.features.inventory.bazaar.BazaarApi;
import at.hannibal2.skyhanni.utils.ItemUtils;
import kotlin.Triple;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.integration.dungeon.DungeonDataSnapshot;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.FusionMutation;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.MobDeathObservation;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.SkyHanniAttributeProgress;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class SkyHanniIntegration {
    // Optional SkyHanni DTOs are exposed with Kotlin inline-class ABI-mangled return names. These
    // reflection handles are null when the methods cannot be found.
    private static final Method SHARD_EVENT_INTERNAL_NAME = findMethod(ShardEvent.class, "getShardInternalName-Ihbs2iU");
    private static final Method FUSION_OUTPUT_INTERNAL_NAME = findMethod(CurrentFusionData.class, "getOutputShard-Ihbs2iU");
    private static final Method FUSION_SHARD_INTERNAL_NAME = findMethod(FusionShard.class, "getInternalName-Ihbs2iU");
    /**
     * Takes one String argument. resolveShardName invokes it with the AttributeShardsData
     * singleton as the receiver.
     */
    private static final Method SHARD_NAME_FROM_INTERNAL_NAME = findMethod(AttributeShardsData.class, "shardInternalNameToShardName-sFuK93I", String.class);

    /**
     * Fixed at construction from Fabric's mod list. Every query and event handler below checks it
     * first and returns an empty, false or "unavailable" result when it is false.
     */
    private final boolean available;
    /**
     * Copy-on-write lists let listeners be added from any thread while a handler is iterating.
     * Each loop walks a snapshot, so a listener added during dispatch first hears the next event.
     */
    private final List<Consumer<MobDeathObservation>> mobDeathListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<FusionMutation>> fusionListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<SkyHanniRenderWorldEvent>> worldRenderListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> chatListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<PlaySoundEvent>> soundListeners = new CopyOnWriteArrayList<>();

    /**
     * If SkyHanni is loaded but registration fails, available stays true. The queries still work,
     * but no registered listener ever receives an event.
     */
    public SkyHanniIntegration() {
        this.available = FabricLoader.getInstance().isModLoaded("skyhanni");
        if (this.available) {
            try {
                SkyHanniEvents.INSTANCE.register(this);
            } catch (RuntimeException | LinkageError error) {
                // Event registration is best effort; the mod keeps running without it.
                SkyBlockCompanionClient.LOGGER.warn("Could not register SkyHanni integration events", error);
            }
        }
    }

    public boolean isAvailable() {
        return this.available;
    }

    /**
     * A null listener is ignored, as in the other register methods. The same listener added twice
     * is called twice per event, and nothing here removes a listener.
     */
    public void registerMobDeathListener(Consumer<MobDeathObservation> listener) {
        if (listener != null) {
            this.mobDeathListeners.add(listener);
        }
    }

    public void registerFusionListener(Consumer<FusionMutation> listener) {
        if (listener != null) {
            this.fusionListeners.add(listener);
        }
    }

    public void registerWorldRenderListener(Consumer<SkyHanniRenderWorldEvent> listener) {
        if (listener != null) {
            this.worldRenderListeners.add(listener);
        }
    }

    public void registerChatListener(Consumer<String> listener) {
        if (listener != null) {
            this.chatListeners.add(listener);
        }
    }

    public void registerSoundListener(Consumer<PlaySoundEvent> listener) {
        if (listener != null) {
            this.soundListeners.add(listener);
        }
    }

    public boolean isHuntingBoxOpen() {
        if (!this.available) {
            return false;
        }
        try {
            // Any failure while reading SkyHanni's inventory tracker is reported as closed.
            return AttributeShardsData.INSTANCE.getHuntingBoxInventory().isInside();
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }

    public boolean isFusionScreenOpen() {
        if (!this.available) {
            return false;
        }
        try {
            // True when any of the three fusion-related inventories is the open one. The checks
            // stop at the first true.
            return AttributeShardsData.INSTANCE.getFusionBoxInventory().isInside()
                    || AttributeShardsData.INSTANCE.getShardFusionInventory().isInside()
                    || AttributeShardsData.INSTANCE.getConfirmFusionInventory().isInside();
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }

    public Optional<String> getProfileName() {
        if (!this.available) {
            return Optional.empty();
        }
        try {
            // The profile-specific storage name is preferred. A null or blank one falls back to
            // the name HypixelData holds, and a blank value there also gives empty.
            ProfileSpecificStorage storage = ProfileStorageData.INSTANCE.getProfileSpecific();
            if (storage != null && storage.getProfileName() != null
                    && !storage.getProfileName().isBlank()) {
                return Optional.of(storage.getProfileName());
            }
            String profileName = HypixelData.INSTANCE.getProfileName();
            return profileName == null || profileName.isBlank() ? Optional.empty() : Optional.of(profileName);
        } catch (RuntimeException | LinkageError error) {
            return Optional.empty();
        }
    }

    public Map<String, Integer> getHuntingBoxAmounts(Collection<ShardDefinition> shards) {
        // The result is keyed by ShardDefinition.key() in the iteration order of shards. Shards
        // without stored data are left out, and a negative stored amount is reported as 0.
        if (!this.available || shards.isEmpty()) {
            return Map.of();
        }
        try {
            ProfileSpecificStorage storage = ProfileStorageData.INSTANCE.getProfileSpecific();
            if (storage == null || storage.getAttributeShards() == null
                    || storage.getAttributeShards().isEmpty()) {
                return Map.of();
            }

            Map<String, ProfileSpecificStorage.AttributeShardData> raw = storage.getAttributeShards();
            // A second view keyed by normalizeName lets findData match names that differ only in
            // case, spacing, punctuation or a trailing " shard". When two stored names normalize
            // alike, the one iterated later wins.
            Map<String, ProfileSpecificStorage.AttributeShardData> normalized = new HashMap<>();
            raw.forEach((name, data) -> normalized.put(normalizeName(name), data));

            Map<String, Integer> result = new LinkedHashMap<>();
            for (ShardDefinition shard : shards) {
                ProfileSpecificStorage.AttributeShardData data = findData(raw, normalized, shard);
                if (data != null) {
                    result.put(shard.key(), Math.max(0, data.getAmountInBox()));
                }
            }
            return result;
        } catch (RuntimeException | LinkageError error) {
            return Map.of();
        }
    }

    public List<String> getItemLore(ItemStack stack) {
        if (!this.available || stack == null || stack.isEmpty()) {
            return List.of();
        }
        try {
            // List.copyOf gives callers an unmodifiable list. It throws on a null list or a null
            // line, which lands in the catch and yields an empty list.
            return List.copyOf(ItemUtils.INSTANCE.getLore(stack));
        } catch (RuntimeException | LinkageError error) {
            return List.of();
        }
    }

    public Optional<String> resolveShardName(String internalName) {
        if (!this.available || internalName == null || internalName.isBlank() || SHARD_NAME_FROM_INTERNAL_NAME == null) {
            return Optional.empty();
        }
        try {
            // A result that is not a String, or is blank, is treated as an unknown name.
            Object result = SHARD_NAME_FROM_INTERNAL_NAME.invoke(AttributeShardsData.INSTANCE, internalName);
            return result instanceof String name && !name.isBlank()
                    ? Optional.of(name)
                    : Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return Optional.empty();
        }
    }

    /**
     * The SkyHanni caches as nested maps (see SkyHanniHudDataCapture), with the profile, area and
     * the profile values and scoreboard currencies lifted to the top for the merged skyblock root.
     */
    public Map<String, Object> getHudData() {
        if (!this.available) {
            return Map.of("available", false);
        }
        try {
            Map<String, Object> captured = SkyHanniHudDataCapture.capture();
            // The captured maps are copied so keys can be added. Plain puts below overwrite a
            // captured key of the same name, while the currency loop only fills keys still
            // missing.
            LinkedHashMap<String, Object> values = new LinkedHashMap<>(captured);
            values.put("available", true);
            getProfileName().ifPresent(profile -> values.put("profile", profile));
            String area = HypixelData.INSTANCE.getSkyBlockArea();
            if (area != null && !area.isBlank()) {
                values.put("area", area.strip());
            }
            String island = HypixelData.INSTANCE.getSkyBlockIsland();
            if (island != null && !island.isBlank()) {
                values.put("island", island.strip());
            }
            // Only a profile cache flagged available is lifted. Its values may be null and are
            // stored as null, which LinkedHashMap allows.
            if (captured.get("profileCache") instanceof Map<?, ?> profile && Boolean.TRUE.equals(profile.get("available"))) {
                values.put("maxwell", profile.get("maxwell"));
                values.put("stats", profile.get("stats"));
                values.put("totalSkyBlockXp", profile.get("totalSkyBlockXp"));
                values.put("skyBlockLevel", profile.get("skyBlockLevel"));
                if (profile.get("maxwell") instanceof Map<?, ?> maxwell && Boolean.TRUE.equals(maxwell.get("available"))) {
                    values.put("magicalPower", maxwell.get("magicalPower"));
                    values.put("power", maxwell.get("currentPower"));
                }
                if (profile.get("bits") instanceof Map<?, ?> bits && Boolean.TRUE.equals(bits.get("available"))) {
                    values.put("bits", bits.get("current"));
                }
            }
            // putIfAbsent lets a bits value already taken from the profile cache win over the
            // sidebar one. Because putIfAbsent also replaces a key mapped to null, a null bits
            // from the cache is filled from the sidebar.
            for (String currency : List.of("purse", "bank", "bits", "gems", "motes", "copper", "northStars", "soulflow", "sowdust")) {
                Double number = SkyHanniHudDataCapture.firstScoreboardNumber(captured, currency);
                if (number != null) {
                    values.putIfAbsent(currency, number);
                }
            }
            // Put last, so a "source" key from the captured maps never survives.
            values.put("source", "skyhanni");
            return Collections.unmodifiableMap(values);
        } catch (RuntimeException | LinkageError error) {
            // Any failure discards the partly built map and reports SkyHanni as unavailable.
            return Map.of("available", false);
        }
    }

    /**
     * Never null: unavailable outside a dungeon.
     */
    public DungeonDataSnapshot getDungeonData() {
        if (!this.available) {
            return DungeonDataSnapshot.unavailable("skyhanni");
        }
        try {
            DungeonApi dungeon = DungeonApi.INSTANCE;
            if (!dungeon.inDungeon()) {
                return DungeonDataSnapshot.unavailable("skyhanni");
            }
            // A negative class level is treated as unknown and reported as null in PlayerData.
            DungeonApi.DungeonClass playerClass = dungeon.getPlayerClass();
            int classLevel = dungeon.getPlayerClassLevel();
            List<DungeonDataSnapshot.PartyMember> party = new ArrayList<>();
            // Teammates without a name are dropped. A negative class level becomes null, the alive
            // flag is the inverse of dead, and the member fields SkyHanni does not supply are
            // null.
            for (DungeonApi.TeamMember member : dungeon.getTeammates()) {
                if (member != null && member.name() != null) {
                    party.add(new DungeonDataSnapshot.PartyMember(member.name(), null,
                            member.dungeonClass() == null ? null : member.dungeonClass().getScoreboardName(),
                            member.classLevel() < 0 ? null : member.classLevel(), !member.dead(), null,
                            null, null, null, null, true));
                }
            }
            String phase = dungeon.getBossPhase();
            // Fields SkyHanni does not fill are passed as null. The boss entry counts as present
            // only when a non-blank phase name is known.
            return new DungeonDataSnapshot(
                    "skyhanni",
                    true,
                    true,
                    dungeon.getDungeonFloor(),
                    dungeon.getStarted(),
                    dungeon.getCompleted(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    new DungeonDataSnapshot.PlayerData(playerClass != null,
                            playerClass == null ? null : playerClass.getScoreboardName(),
                            classLevel < 0 ? null : classLevel, null, null),
                    party,
                    new DungeonDataSnapshot.Boss(phase != null && !phase.isBlank(), null, phase));
        } catch (RuntimeException | LinkageError error) {
            return DungeonDataSnapshot.unavailable("skyhanni");
        }
    }

    /**
     * Keys necklace, cloak, belt and gloves, for the slots SkyHanni has seen; empty before a
     * profile is loaded.
     */
    public Optional<Map<String, ItemStack>> getEquipmentItems() {
        if (!this.available) {
            return Optional.empty();
        }
        try {
            // Without profile storage the result is empty, even if EquipmentApi already holds
            // stacks.
            if (ProfileStorageData.INSTANCE.getProfileSpecific() == null) {
                return Optional.empty();
            }
            LinkedHashMap<String, ItemStack> items = new LinkedHashMap<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = EquipmentApi.INSTANCE.getEquipment(slot);
                if (stack != null) {
                    // Keys are the slot enum names lower-cased with Locale.ROOT, so a slot named
                    // NECKLACE gives "necklace". Slots with a null stack are skipped.
                    items.put(slot.name().toLowerCase(Locale.ROOT), stack);
                }
            }
            return Optional.of(Collections.unmodifiableMap(items));
        } catch (RuntimeException | LinkageError error) {
            return Optional.empty();
        }
    }

    /**
     * The sidebar as SkyHanni read it; empty when it holds no line.
     */
    public Optional<RawScoreboardData> getRawScoreboardData() {
        if (!this.available) {
            return Optional.empty();
        }
        try {
            ScoreboardData data = ScoreboardData.INSTANCE;
            List<String> formatted = data.getSidebarLinesFormatted();
            List<String> raw = data.getSidebarLinesRaw();
            // The result is empty only when both lists are null or empty. One list alone is
            // enough, and RawScoreboardData turns the null side into an empty list.
            if ((formatted == null || formatted.isEmpty()) && (raw == null || raw.isEmpty())) {
                return Optional.empty();
            }
            return Optional.of(new RawScoreboardData(data.getObjectiveTitle(), formatted, raw));
        } catch (RuntimeException | LinkageError error) {
            return Optional.empty();
        }
    }

    /**
     * Keyed by ShardDefinition.key(), for the shards SkyHanni has syphon data for; active is
     * SkyHanni's enabled flag.
     */
    public Map<String, SkyHanniAttributeProgress> getAttributeProgress(List<ShardDefinition> shards) {
        if (!this.available || shards == null || shards.isEmpty()) {
            return Map.of();
        }
        try {
            ProfileSpecificStorage storage = ProfileStorageData.INSTANCE.getProfileSpecific();
            if (storage == null || storage.getAttributeShards() == null || storage.getAttributeShards().isEmpty()) {
                return Map.of();
            }
            Map<String, ProfileSpecificStorage.AttributeShardData> raw = storage.getAttributeShards();
            Map<String, ProfileSpecificStorage.AttributeShardData> normalized = new HashMap<>();
            raw.forEach((name, data) -> normalized.put(normalizeName(name), data));
            Map<String, SkyHanniAttributeProgress> result = new LinkedHashMap<>();
            for (ShardDefinition shard : shards) {
                ProfileSpecificStorage.AttributeShardData data = findData(raw, normalized, shard);
                if (data != null) {
                    // A null enabled flag counts as inactive. A shard whose names SkyHanni's
                    // levelling table does not know is left out of the result.
                    progress(shard, data.getAmountSyphoned(), Boolean.TRUE.equals(data.getEnabled()))
                            .ifPresent(progress -> result.put(shard.key(), progress));
                }
            }
            return Collections.unmodifiableMap(result);
        } catch (RuntimeException | LinkageError error) {
            return Map.of();
        }
    }

    /**
     * The progress that a given number of syphoned shards gives, by SkyHanni's levelling table.
     */
    public Optional<SkyHanniAttributeProgress> calculateAttributeProgress(ShardDefinition shard, int syphoned, boolean active) {
        if (!this.available || shard == null) {
            return Optional.empty();
        }
        // Negative counts are clamped to 0. No try block is needed because levelling already
        // catches SkyHanni failures.
        return progress(shard, Math.max(0, syphoned), active);
    }

    /**
     * The total syphoned shards that reach the level; empty when the level is past the maximum or
     * the shard is unknown.
     */
    public OptionalInt getSyphonedRequiredForLevel(ShardDefinition shard, int level) {
        if (!this.available || shard == null) {
            return OptionalInt.empty();
        }
        // Walks the table tier by tier, adding each tier's gap (the second value) to total until
        // the reported tier reaches level. With invented numbers, for level 3: at 0 the table
        // gives tier 1 with gap 2, so total becomes 2; at 2 it gives tier 2 with gap 4, so total
        // becomes 6; at 6 it gives tier 3, so 6 is returned. A level at or below the starting tier
        // returns 0.
        int total = 0;
        while (true) {
            Triple<Integer, Integer, Integer> tier = levelling(shard, total);
            if (tier == null) {
                return OptionalInt.empty();
            }
            if (tier.getFirst() >= level) {
                return OptionalInt.of(total);
            }
            // A gap of zero or less means the table can climb no further, so the requested level
            // is unreachable. This check also keeps the loop from repeating without progress.
            if (tier.getSecond() <= 0) {
                return OptionalInt.empty();
            }
            total += tier.getSecond();
        }
    }

    public OptionalDouble getBazaarTaxRatePercent() {
        if (!this.available) {
            return OptionalDouble.empty();
        }
        try {
            Double rate = BazaarApi.INSTANCE.getTaxRate();
            // Null, NaN, infinite and negative rates are all reported as empty. The null check
            // comes first, so unboxing rate cannot fail.
            return rate == null || !Double.isFinite(rate) || rate < 0 ? OptionalDouble.empty() : OptionalDouble.of(rate);
        } catch (RuntimeException | LinkageError error) {
            return OptionalDouble.empty();
        }
    }

    /**
     * Maps SkyHanni's triple onto the progress record. The first value is the level and the second
     * the gap to the next tier. A third value of zero or less marks the shard as maxed, and the
     * gap is then reported as -1.
     */
    private static Optional<SkyHanniAttributeProgress> progress(ShardDefinition shard, int syphoned, boolean active) {
        Triple<Integer, Integer, Integer> tier = levelling(shard, syphoned);
        if (tier == null) {
            return Optional.empty();
        }
        boolean maxed = tier.getThird() <= 0;
        return Optional.of(new SkyHanniAttributeProgress(tier.getFirst(), syphoned,
                maxed ? -1 : tier.getSecond(), tier.getThird(), active, maxed));
    }

    /**
     * SkyHanni's table is looked up by shard name, then by ability name; null when neither is known.
     */
    private static Triple<Integer, Integer, Integer> levelling(ShardDefinition shard, int syphoned) {
        // The first lookup that returns without throwing is used, even when the other name would
        // also resolve.
        for (String name : List.of(shard.shardName(), shard.abilityName())) {
            try {
                return AttributeShardsData.INSTANCE.findTierAndAmountUntilNext(name, syphoned);
            } catch (RuntimeException | LinkageError ignored) {
                // SkyHanni throws for a name it does not know; the next name is tried.
            }
        }
        return null;
    }

    @HandleEvent(priority = 2)
    public void onEntityDeath(EntityDeathEvent<LivingEntity> event) {
        // Returns early when no one is listening, so no MobData lookup is done.
        if (!this.available || this.mobDeathListeners.isEmpty()) {
            return;
        }
        Entity entity = event.getEntity();
        // Players and armor stands are never reported.
        if (entity instanceof Player || entity instanceof ArmorStand) {
            return;
        }

        // Mobs known to SkyHanni must be SkyBlock mobs; unknown entities fall back to their display name.
        Mob mob = null;
        try {
            mob = MobData.INSTANCE.getEntityToMob().get(entity);
        } catch (RuntimeException | LinkageError ignored) {
            // MobData internals are optional. Vanilla metadata remains sufficient for the fallback.
        }
        if (mob != null && !mob.getCategory().isSkyblockMob()) {
            return;
        }

        // The name falls back to the entity's display name when SkyHanni has no non-blank one.
        // Level is 0 without mob data and is never negative. The last field records whether
        // SkyHanni mob data was found.
        String name = mob != null && mob.getName() != null && !mob.getName().isBlank()
                ? mob.getName()
                : entity.getDisplayName().getString();
        int level = mob == null ? 0 : Math.max(0, mob.getLevelOrTier());
        MobDeathObservation observation = new MobDeathObservation(
                entity.getUUID(),
                entity.position(),
                name,
                level,
                System.currentTimeMillis(),
                mob != null);
        // An exception from a listener is not caught here, so listeners after it miss this
        // observation. The other dispatch loops behave the same way.
        for (Consumer<MobDeathObservation> listener : this.mobDeathListeners) {
            listener.accept(observation);
        }
    }

    @HandleEvent(priority = 2)
    public void onShardEvent(ShardEvent event) {
        // Only fusion-sourced shard events with a positive amount are relayed.
        if (!this.available || this.fusionListeners.isEmpty()
                || event.getSource() != ShardSource.FUSE || event.getAmount() <= 0) {
            return;
        }
        // The fusion in progress supplies both inputs. Without it, the event is dropped.
        CurrentFusionData current = FusionData.INSTANCE.getCurrentFusionData();
        if (current == null) {
            return;
        }

        FusionShard first = current.getFirstShard();
        FusionShard second = current.getSecondShard();
        // Each name is read through a reflection handle and is empty when the handle or the shard
        // is missing, so a mutation can still be sent with blank names.
        String firstName = invokeString(FUSION_SHARD_INTERNAL_NAME, first);
        String secondName = invokeString(FUSION_SHARD_INTERNAL_NAME, second);
        String outputName = invokeString(FUSION_OUTPUT_INTERNAL_NAME, current);
        if (outputName.isBlank()) {
            // Fall back to the shard named by the event when the fusion data has no output.
            outputName = invokeString(SHARD_EVENT_INTERNAL_NAME, event);
        }
        // Amounts of absent inputs are 0. The output amount comes from the event, not from the
        // fusion data.
        FusionMutation mutation = new FusionMutation(
                firstName,
                first == null ? 0 : first.getAmount(),
                secondName,
                second == null ? 0 : second.getAmount(),
                outputName,
                event.getAmount(),
                System.currentTimeMillis());
        for (Consumer<FusionMutation> listener : this.fusionListeners) {
            listener.accept(mutation);
        }
    }

    @HandleEvent
    public void onWorldRender(SkyHanniRenderWorldEvent event) {
        if (!this.available || this.worldRenderListeners.isEmpty()) {
            return;
        }
        for (Consumer<SkyHanniRenderWorldEvent> listener : this.worldRenderListeners) {
            listener.accept(event);
        }
    }

    /**
     * Listeners get the message with its § formatting codes.
     */
    @HandleEvent
    public void onChat(SkyHanniChatEvent.Allow event) {
        // Events whose message is null are skipped.
        if (!this.available || this.chatListeners.isEmpty() || event.getMessage() == null) {
            return;
        }
        for (Consumer<String> listener : this.chatListeners) {
            listener.accept(event.getMessage());
        }
    }

    @HandleEvent
    public void onSound(PlaySoundEvent event) {
        if (!this.available || this.soundListeners.isEmpty()) {
            return;
        }
        for (Consumer<PlaySoundEvent> listener : this.soundListeners) {
            listener.accept(event);
        }
    }

    /**
     * Tries four lookups in order: the exact ability name, the exact shard name, then both names
     * normalized. For example, a stored key "lava flameray" misses both exact lookups but matches
     * a shard named "Lava Flame-Ray Shard" once both sides are normalized to "lavaflameray".
     * Returns null when all four lookups miss.
     */
    private static ProfileSpecificStorage.AttributeShardData findData(
            Map<String, ProfileSpecificStorage.AttributeShardData> raw,
            Map<String, ProfileSpecificStorage.AttributeShardData> normalized,
            ShardDefinition shard) {
        ProfileSpecificStorage.AttributeShardData data = raw.get(shard.abilityName());
        if (data != null) {
            return data;
        }
        data = raw.get(shard.shardName());
        if (data != null) {
            return data;
        }
        data = normalized.get(normalizeName(shard.abilityName()));
        if (data != null) {
            return data;
        }
        return normalized.get(normalizeName(shard.shardName()));
    }

    /**
     * Strips and lower-cases the name, removes one trailing " shard", then drops every character
     * outside a-z and 0-9. " Lava Flame-Ray Shard" gives "lava flame-ray shard", then "lava
     * flame-ray", then "lavaflameray". Null gives an empty string.
     */
    private static String normalizeName(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        if (normalized.endsWith(" shard")) {
            normalized = normalized.substring(0, normalized.length() - " shard".length());
        }
        return normalized.replaceAll("[^a-z0-9]", "");
    }

    /**
     * getDeclaredMethod finds only a method declared on owner itself, not an inherited one. Any
     * failure, including setAccessible being refused, yields null, and every caller treats null as
     * the feature being unsupported.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            Method method = owner.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Invokes a no-argument method. A null handle or owner, a non-String result, or any failure
     * gives an empty string, never null.
     */
    private static String invokeString(Method method, Object owner) {
        if (method == null || owner == null) {
            return "";
        }
        try {
            Object value = method.invoke(owner);
            return value instanceof String string ? string : "";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return "";
        }
    }

    public record RawScoreboardData(String titleFormatted, List<String> linesFormatted, List<String> linesRaw) {
        /**
         * Nulls become an empty title or empty lists, and List.copyOf makes the lists
         * unmodifiable. A null line inside a list makes the copy throw, which getRawScoreboardData
         * catches and turns into an empty result.
         */
        public RawScoreboardData {
            titleFormatted = titleFormatted == null ? "" : titleFormatted;
            linesFormatted = linesFormatted == null ? List.of() : List.copyOf(linesFormatted);
            linesRaw = linesRaw == null ? List.of() : List.copyOf(linesRaw);
        }
    }
}
