/*
 * Outlines nearby entities with a colour chosen by compiled name and entity-type rules, through
 * one of two renderers picked by the xray setting. As a MobGlowAdder it supplies colours through
 * isEnabled and computeColour only while xray is on; while xray is off, the SkyHanni outline event
 * queues entities instead. Both paths share currentRules, which recompiles only when the config
 * object or its revision changes, and findColor, which checks distance and base entity, gathers
 * candidate names and asks the rules for a match. While debug logging is on, findColor records
 * counts and samples, and the end-of-tick handler logs and clears them every 100 ticks.
 */
package me.fenletro.skyblockcompanion.feature.entityhighlighter;

import at.hannibal2.skyhanni.api.event.HandleEvent;
import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.data.mob.Mob;
import at.hannibal2.skyhanni.events.RenderEntityOutlineEvent;
import at.hannibal2.skyhanni.utils.EntityUtils;
import at.hannibal2.skyhanni.utils.MobUtils;

import de.hysky.skyblocker.skyblock.entity.MobGlow;
import de.hysky.skyblocker.skyblock.entity.MobGlowAdder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.config.ConfigManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class EntityHighlighterModule extends MobGlowAdder {
    /**
     * 100 ticks, which is five seconds at the standard 20 ticks per second.
     */
    private static final int DEBUG_INTERVAL_TICKS = 20 * 5;
    /**
     * Caps the number of distinct sample lines logged per interval.
     */
    private static final int MAX_DEBUG_SAMPLES = 8;

    /**
     * Set once by initialize; later calls return early.
     */
    private static EntityHighlighterModule instance;

    /**
     * The config object and its revision together form the cache key for compiledRules.
     */
    private EntityHighlighterConfig compiledConfig;
    private long compiledRevision = Long.MIN_VALUE;
    private EntityHighlightRules compiledRules;

    /**
     * Debug state lasts one logging interval. It is cleared after each log, and on every tick
     * while debug logging is off.
     */
    private int debugTicks;
    private int debugComputeCalls;
    private int debugMatches;
    /**
     * A LinkedHashSet drops identical sample lines and logs the rest in the order they were seen.
     */
    private final Set<String> debugSamples = new LinkedHashSet<>();

    private EntityHighlighterModule() {
    }

    /**
     * Synchronized and idempotent. It registers the tick handler first and the SkyHanni event
     * listener second.
     */
    public static synchronized void initialize() {
        if (instance != null) {
            return;
        }
        try {
            EntityHighlighterModule module = new EntityHighlighterModule();
            // The instance is stored before registration, so if a later step fails, later calls
            // still return early and do not try again.
            instance = module;
            ClientTickEvents.END_CLIENT_TICK.register(module::onClientTick);
            // A SkyHanni failure is caught here so the tick handler stays registered and the
            // success message still logs. Only the outline path used when xray is off is lost.
            try {
                SkyHanniEvents.INSTANCE.register(module);
            } catch (RuntimeException | LinkageError error) {
                SkyBlockCompanionClient.LOGGER.warn("Entity highlighter could not register its visible-only SkyHanni renderer", error);
            }
            SkyBlockCompanionClient.LOGGER.info("Entity highlighter registered with Skyblocker's glow renderer");
        } catch (RuntimeException | LinkageError error) {
            SkyBlockCompanionClient.LOGGER.warn("Could not initialize the entity highlighter module", error);
        }
    }

    @Override
    public boolean isEnabled() {
        // The glow path is active only when xray is on. Otherwise the SkyHanni outline handler
        // does the work.
        EntityHighlightRules rules = currentRules();
        return rules.enabled() && rules.xray();
    }

    @Override
    public int computeColour(Entity entity) {
        EntityHighlightRules rules = currentRules();
        // Returns 0, the same value as no match, whenever this backend is not the active one.
        if (!rules.enabled() || !rules.xray()) {
            return 0;
        }
        Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
        Color color = findColor(entity, cameraEntity, rules, "skyblocker-glow");
        // Masks off alpha. For example, an opaque red with getRGB 0xFFFF0000 becomes 0x00FF0000.
        return color == null ? 0 : color.getRGB() & 0x00FFFFFF;
    }

    /**
     * Runs only on SkyBlock, with the priority set in the annotation.
     */
    @HandleEvent(onlyOnSkyblock = true, priority = -2)
    public void onRenderEntityOutline(RenderEntityOutlineEvent event) {
        EntityHighlightRules rules = currentRules();
        // Acts only when xray is off, the reverse of isEnabled, so the two backends never both
        // highlight.
        if (!rules.enabled() || rules.xray()) {
            return;
        }
        Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
        // The camera is checked once here, because the queued lambda captures it for every entity.
        if (cameraEntity == null) {
            return;
        }
        // The lambda returns null for entities with no match.
        event.queueEntitiesToOutline(entity -> findColor(entity, cameraEntity, rules, "skyhanni-no-xray"));
    }

    private EntityHighlightRules currentRules() {
        EntityHighlighterConfig config = ConfigManager.get().entityHighlighter;
        long revision = config.revision();
        // Compared by identity, so a new config object triggers a recompile even when its revision
        // number is the same.
        if (compiledRules == null || compiledConfig != config || compiledRevision != revision) {
            compiledConfig = config;
            compiledRevision = revision;
            compiledRules = EntityHighlightRules.compile(config);
            // The compile summary is logged only when debug logging is on.
            if (config.debugLogging) {
                SkyBlockCompanionClient.LOGGER.info(
                        "Entity highlighter rules compiled: enabled={}, backend={}, nameRules={}, typeRules={}, maxDistance={}",
                        config.enabled,
                        backendName(compiledRules),
                        compiledRules.nameRuleCount(),
                        compiledRules.typeRuleCount(),
                        config.maxDistance);
            }
        }
        return compiledRules;
    }

    private Color findColor(Entity entity, Entity cameraEntity, EntityHighlightRules rules, String backend) {
        // The camera entity is never highlighted.
        if (entity == null || cameraEntity == null || entity == cameraEntity) {
            return null;
        }
        // Passes the squared distance, which avoids a square root.
        if (!rules.isWithinRange(cameraEntity.distanceToSqr(entity))) {
            return null;
        }

        // Only the mob's base entity is matched, so a mob made of several entities is highlighted once.
        Mob mob = MobUtils.INSTANCE.getMob(entity);
        // Entities SkyHanni does not track as a mob (null) are still matched on their own.
        if (mob != null && mob.getBaseEntity() != entity) {
            return null;
        }

        // Nearby armor stand names are gathered only when there are name rules that could use
        // them.
        List<String> names = resolveNames(entity, mob, rules.hasNameRules());
        // The type id is the full namespaced key, such as minecraft:zombie.
        String typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        EntityHighlightRules.Match match = rules.findMatch(names, typeId);
        // Every entity that passes the range and base-entity checks is counted, whether or not it
        // matched.
        recordDebug(entity, names, typeId, match, backend);
        return match == null ? null : match.color();
    }

    /**
     * Names are collected in priority order: the SkyHanni mob name, the clean name, the display
     * name, then names of nearby armor stands. The set keeps the first copy of each stripped name.
     * Armor stands are read only for untracked entities that are not armor stands themselves.
     */
    private static List<String> resolveNames(Entity entity, Mob mob, boolean includeNearbyArmorStands) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        addName(names, mob == null ? null : mob.getName());
        addName(names, EntityUtils.INSTANCE.getCleanName(entity));
        addName(names, entity.getDisplayName().getString());
        if (includeNearbyArmorStands && mob == null && !(entity instanceof ArmorStand)) {
            for (ArmorStand armorStand : MobGlow.getArmorStands(entity)) {
                addName(names, armorStand.getName().getString());
            }
        }
        return new ArrayList<>(names);
    }

    private static void addName(Set<String> names, String value) {
        // Null and blank values are skipped, and the rest are stored stripped, so " Zombie " and
        // "Zombie" collapse into one entry.
        if (value != null && !value.isBlank()) {
            names.add(value.strip());
        }
    }

    private void recordDebug(
            Entity entity,
            List<String> names,
            String typeId,
            EntityHighlightRules.Match match,
            String backend
    ) {
        // Checks the live config on every call, so turning debugging off stops recording at once.
        if (!ConfigManager.get().entityHighlighter.debugLogging) {
            return;
        }
        debugComputeCalls++;
        if (match != null) {
            debugMatches++;
        }
        // Counts still grow after the cap is reached; only new sample lines stop being added.
        if (debugSamples.size() < MAX_DEBUG_SAMPLES) {
            // For a name match with filter "zombie" and an opaque red colour, this gives
            // "name:zombie -> #FF0000".
            String matchDescription = match == null
                    ? "none"
                    : "%s:%s -> #%06X".formatted(
                            match.kind().name().toLowerCase(Locale.ROOT),
                            match.filter(),
                            match.color().getRGB() & 0x00FFFFFF);
            debugSamples.add("backend=%s %s#%d names=%s type=%s match=%s".formatted(
                    backend,
                    entity.getType().toShortString(),
                    entity.getId(),
                    compactNames(names),
                    typeId,
                    matchDescription));
        }
    }

    private void onClientTick(Minecraft minecraft) {
        EntityHighlighterConfig config = ConfigManager.get().entityHighlighter;
        // Keeps the counters at zero while debugging is off, so the first interval after it is
        // turned on starts fresh.
        if (!config.debugLogging) {
            resetDebugCounters();
            return;
        }

        debugTicks++;
        if (debugTicks < DEBUG_INTERVAL_TICKS) {
            return;
        }

        // May recompile the rules if the config changed since the last render call.
        EntityHighlightRules rules = currentRules();
        SkyBlockCompanionClient.LOGGER.info(
                "Entity highlighter debug: worldLoaded={}, enabled={}, backend={}, nameRules={}, typeRules={}, computeCalls={}, matches={}, samples={}",
                minecraft.level != null,
                rules.enabled(),
                backendName(rules),
                rules.nameRuleCount(),
                rules.typeRuleCount(),
                debugComputeCalls,
                debugMatches,
                debugSamples.isEmpty() ? "<none>" : debugSamples);
        // Starts a new five-second interval.
        resetDebugCounters();
    }

    private static String backendName(EntityHighlightRules rules) {
        // The name follows the same xray split that decides which renderer acts.
        return rules.xray() ? "skyblocker-glow" : "skyhanni-no-xray";
    }

    private void resetDebugCounters() {
        debugTicks = 0;
        debugComputeCalls = 0;
        debugMatches = 0;
        debugSamples.clear();
    }

    /**
     * Logs at most four names. Line breaks become spaces, and any name over 80 characters is cut
     * to 77 characters plus "...". For example, a 100-character name is logged as 80 characters.
     */
    private static String compactNames(List<String> names) {
        if (names.isEmpty()) {
            return "[]";
        }
        List<String> compact = new ArrayList<>(Math.min(names.size(), 4));
        for (int index = 0; index < names.size() && index < 4; index++) {
            String value = names.get(index).replace('\n', ' ').replace('\r', ' ');
            compact.add(value.length() <= 80 ? value : value.substring(0, 77) + "...");
        }
        return compact.toString();
    }
}
