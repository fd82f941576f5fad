/*
 * Tracks progress toward the Crystal Nucleus on the client, using visible chat lines, the local
 * inventory, area strings from the SkyHanni and Skyblocker HUD data, and manual calls. It shows
 * the result as a HUD panel, a world marker and status lines. initialize creates the one shared
 * instance and hooks its chat, world-render and HUD callbacks; tick must then be driven every
 * client tick. tick resets all per-lobby state when the level object changes, polls the area every
 * 20 ticks and the inventory every 10, and watches for water while King's Scent runs. Every
 * handler reads and writes the same mutable fields, and recommendation and the renderers derive
 * their text from them, so all calls are expected on the client thread.
 */
package me.fenletro.skyblockcompanion.feature.crystalnucleus;

import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.utils.LorenzVec;
import at.hannibal2.skyhanni.utils.render.WorldRenderUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.CrystalNucleusConfig;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutEditorScreen;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutElement;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutRegistry;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;

public final class CrystalNucleusFeature {

    /**
     * Key under which renderHud is attached to Fabric's HUD element registry, directly after the
     * vanilla chat element.
     */
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath(
            "skyblockcompanion",
            "crystal_nucleus_assistant"
    );
    /**
     * Unscaled panel size that renderPanelAt draws within. Rows sit at y 25 plus 16 per crystal,
     * so the fifth ends near 89; the divider is at 106 and the text lines at 113 and 132, all
     * inside 154. bounds() scales these same numbers, so any change here moves the editor hitbox
     * too.
     */
    private static final int PANEL_WIDTH = 286;
    private static final int PANEL_HEIGHT = 154;
    /**
     * Minimum gap between water alerts. The alert itself zeroes the scent expiry, so this gap only
     * matters when the scent is restarted within ten seconds of the last alert.
     */
    private static final long WATER_WARNING_COOLDOWN_MILLIS = 10_000L;
    /**
     * Holds the single registered instance; compareAndSet in initialize ensures listeners are
     * hooked for only the first feature created.
     */
    private static final AtomicReference<CrystalNucleusFeature> INSTANCE = new AtomicReference<>();

    private final IntegrationRegistry integrations;
    /**
     * After resetLobbyState this holds an entry for every Crystal, so the get calls in
     * recommendation and the renderers never return null. Chat can only move a state forward
     * (MISSING, OBTAINED, PLACED), while manual calls may move it either way.
     */
    private final EnumMap<Crystal, CrystalState> crystalStates = new EnumMap<>(Crystal.class);
    /**
     * At most one saved position per structure. renderWorld finds which structure a waypoint
     * belongs to by scanning this map.
     */
    private final EnumMap<Structure, Waypoint> structureWaypoints = new EnumMap<>(Structure.class);
    /**
     * Filled only from chat delivery messages and never shrinks until a lobby reset; tools held
     * but not yet delivered are found through the inventory names instead.
     */
    private final EnumSet<JadeTool> deliveredJadeTools = EnumSet.noneOf(JadeTool.class);
    /**
     * Parts reported delivered in chat; a Precursor Apparatus delivery adds all six at once.
     */
    private final EnumSet<RobotPart> deliveredRobotParts = EnumSet.noneOf(RobotPart.class);
    /**
     * Normalized hover names from the last inventory scan. Duplicates collapse, and
     * hasInventoryItem searches them by substring.
     */
    private final LinkedHashSet<String> normalizedInventoryNames = new LinkedHashSet<>();

    /**
     * Compared by reference in tick. Any other level object, including null after leaving a world,
     * counts as a new lobby and wipes all run state.
     */
    private ClientLevel trackedLevel;
    private long ticks;
    private boolean inCrystalHollows;
    /**
     * Stripped area text from the last poll. A blank value makes tick poll again on the very next
     * tick instead of waiting 20.
     */
    private String currentArea = "";
    /**
     * All millisecond timestamps in this group use 0 to mean "not running", and every reader
     * checks for that before formatting elapsed time.
     */
    private long runStartedAtMillis;
    private long kingsScentExpiresAtMillis;
    private long templeAttemptStartedAtMillis;
    private int templeFailures;
    private long balFightStartedAtMillis;
    private boolean balDefeated;
    /**
     * NaN means no reading yet; detectorTrend needs both this and the previous value to be finite
     * before it compares them.
     */
    private double detectorDistance = Double.NaN;
    private double previousDetectorDistance = Double.NaN;
    private long lastWaterWarningAtMillis;

    /**
     * Calling resetLobbyState here seeds every crystal as MISSING, so the map is complete before
     * any renderer can read it.
     */
    private CrystalNucleusFeature(IntegrationRegistry integrations) {
        this.integrations = integrations;
        resetLobbyState();
    }

    /**
     * Only the first call builds the instance that gets registered. A later call returns that
     * existing instance, and the new object it created is dropped without hooking anything, so
     * callbacks are never registered twice.
     */
    public static CrystalNucleusFeature initialize(IntegrationRegistry integrations) {
        CrystalNucleusFeature feature = new CrystalNucleusFeature(integrations);
        if (!INSTANCE.compareAndSet(null, feature)) {
            return INSTANCE.get();
        }

        integrations.skyHanni().registerChatListener(feature::onChatMessage);
        integrations.skyHanni().registerWorldRenderListener(feature::renderWorld);
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.CHAT,
                HUD_ID,
                feature::renderHud
        );
        // The supplier builds a fresh layout element on each call; that is harmless because the
        // element keeps no fields and reads and writes the config directly.
        HudLayoutRegistry.register("crystal_nucleus", () -> List.of(feature.new NucleusLayoutElement()));
        return feature;
    }

    /**
     * Fails fast when called before initialize, since INSTANCE is null until then.
     */
    public static CrystalNucleusFeature get() {
        CrystalNucleusFeature feature = INSTANCE.get();
        if (feature == null) {
            throw new IllegalStateException("Crystal Nucleus assistant has not been initialized");
        }
        return feature;
    }

    public void tick(Minecraft client) {
        ticks++;
        // Runs before the enabled check, so state from an old lobby is cleared even while the
        // feature is switched off.
        if (client.level != trackedLevel) {
            trackedLevel = client.level;
            resetLobbyState();
        }

        CrystalNucleusConfig config = ConfigManager.get().crystalNucleus;
        // Marking the area inactive hides the HUD and the marker when onlyInCrystalHollows is set;
        // all other progress stays untouched while disabled.
        if (!config.enabled || client.player == null || client.level == null) {
            inCrystalHollows = false;
            return;
        }

        // Example: ticks 20, 40 and 60 poll the area. Right after a reset, or while both sources
        // report nothing, currentArea is blank, so polling happens every tick until some area
        // appears.
        boolean updateAreaNow = ticks % 20 == 0 || currentArea.isBlank();
        if (updateAreaNow) {
            updateArea(client, config);
        }

        // When tracking is off the name set keeps its last contents until the next reset, so
        // recommendations can rely on stale inventory.
        if (config.trackPlayerInventory && ticks % 10 == 0) {
            refreshInventory(client.player.getInventory());
        }

        // The water check only applies inside the Hollows and while the local expiry is still in
        // the future.
        if (config.warnBeforeWaterWithKingsScent
                && inCrystalHollows
                && hasActiveKingsScent()
                && client.player.isInWater()) {
            long now = System.currentTimeMillis();
            if (now - lastWaterWarningAtMillis >= WATER_WARNING_COOLDOWN_MILLIS) {
                lastWaterWarningAtMillis = now;
                // The expiry is cleared before the alert, so the next tick sees no active scent
                // and stops alerting.
                kingsScentExpiresAtMillis = 0L;
                sendAlert("Water removes King's Scent. Local timer cleared.");
            }
        }
    }

    /**
     * Clears progress the same way a level change does; announce only controls the chat notice.
     */
    public void reset(boolean announce) {
        resetLobbyState();
        if (announce) {
            sendMessage("Crystal Nucleus run state reset for this lobby.");
        }
    }

    /**
     * Builds nine lines: area, run time with the next step, one line per crystal, counts, and a
     * fixed notice. An unmodifiable copy is returned.
     */
    public List<Component> statusLines() {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Crystal Nucleus: " + (inCrystalHollows
                ? "Crystal Hollows"
                : "inactive area")));
        lines.add(Component.literal("Run: " + runTimeText() + " | next: " + recommendation()));
        for (Crystal crystal : Crystal.values()) {
            lines.add(Component.literal(crystal.displayName() + ": " + crystalStates.get(crystal).displayName()));
        }
        lines.add(Component.literal("Saved structures: " + structureWaypoints.size()
                + " | inventory requirements visible: " + normalizedInventoryNames.size()));
        lines.add(Component.literal("Safety: visible chat, local inventory, manual input, and confirmed location entry only."));
        return List.copyOf(lines);
    }

    /**
     * Both names are parsed leniently. It returns false when either is unknown. manual=true lets
     * the state go backwards, for example PLACED back to MISSING.
     */
    public boolean setCrystalState(String crystalName, String stateName, boolean announce) {
        Crystal crystal = Crystal.parse(crystalName);
        CrystalState state = CrystalState.parse(stateName);
        if (crystal == null || state == null) {
            return false;
        }
        applyCrystalState(crystal, state, announce, true);
        return true;
    }

    /**
     * Uses the player's exact current position, not the block they stand on.
     */
    public boolean saveCurrentWaypoint(String structureName, boolean announce) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return false;
        }
        return saveWaypoint(structureName, client.player.position(), WaypointSource.MANUAL, announce);
    }

    /**
     * The integer coordinates become a Vec3 at the block's corner, so the marker box is centred on
     * the corner rather than the block centre.
     */
    public boolean saveWaypoint(String structureName, int x, int y, int z, boolean announce) {
        return saveWaypoint(structureName, new Vec3(x, y, z), WaypointSource.MANUAL, announce);
    }

    /**
     * Returns false only for an unknown structure name; a known structure with nothing saved still
     * returns true and says so.
     */
    public boolean clearWaypoint(String structureName, boolean announce) {
        Structure structure = Structure.parse(structureName);
        if (structure == null) {
            return false;
        }
        Waypoint removed = structureWaypoints.remove(structure);
        if (announce) {
            sendMessage(removed == null
                    ? "No " + structure.displayName() + " waypoint was saved."
                    : structure.displayName() + " waypoint cleared.");
        }
        return true;
    }

    public void startKingsScent(int minutes, boolean announce) {
        // Positive input is clamped to 1..60, so 90 becomes 60. Zero or negative input falls back
        // to the configured duration, which is not clamped here.
        int durationMinutes = minutes > 0
                ? Math.clamp(minutes, 1, 60)
                : ConfigManager.get().crystalNucleus.kingsScentDurationMinutes;
        // The multiplication is done in long arithmetic; for example, 30 minutes gives an expiry
        // 1,800,000 ms ahead. Restarting simply overwrites the old expiry.
        kingsScentExpiresAtMillis = System.currentTimeMillis() + durationMinutes * 60_000L;
        ensureRunStarted();
        if (announce) {
            sendMessage("King's Scent timer started for " + durationMinutes + " minutes.");
        }
    }

    public void clearKingsScent(boolean announce) {
        kingsScentExpiresAtMillis = 0L;
        if (announce) {
            sendMessage("King's Scent timer cleared.");
        }
    }

    /**
     * Overwrites any attempt already running, so the elapsed time restarts from now.
     */
    public void startTempleAttempt(boolean announce) {
        templeAttemptStartedAtMillis = System.currentTimeMillis();
        ensureRunStarted();
        if (announce) {
            sendMessage("Jungle Temple attempt timer started.");
        }
    }

    /**
     * Counts a failure even when no attempt was running, and stops the attempt timer so the HUD
     * shows the failure count again.
     */
    public void failTempleAttempt(boolean announce) {
        templeFailures++;
        templeAttemptStartedAtMillis = 0L;
        if (announce) {
            sendMessage("Jungle Temple failure recorded. Total: " + templeFailures + ".");
        }
    }

    /**
     * Records a Metal Detector distance entered by the player; values outside 0..1000 are ignored.
     */
    public void recordDetectorDistance(double distance, boolean announce) {
        if (!Double.isFinite(distance) || distance < 0 || distance > 1_000) {
            return;
        }
        // Shifts the current reading into the previous slot so detectorTrend compares the last two
        // readings; for example, 42.0 then 37.5 gives "closer".
        previousDetectorDistance = detectorDistance;
        detectorDistance = distance;
        ensureRunStarted();
        if (announce) {
            sendMessage(String.format(Locale.ROOT,
                    "Metal Detector distance recorded: %.1f (%s).",
                    distance, detectorTrend()));
        }
    }

    /**
     * Unlike ensureRunStarted, this still announces when a run is already timing, but the start
     * time is kept.
     */
    public void startRun(boolean announce) {
        if (runStartedAtMillis == 0L) {
            runStartedAtMillis = System.currentTimeMillis();
        }
        if (announce) {
            sendMessage("Crystal Nucleus run timer started.");
        }
    }

    /**
     * Restores every field to its start value. Crystals return to MISSING and all timestamps to 0,
     * the sentinel the timers rely on.
     */
    private void resetLobbyState() {
        crystalStates.clear();
        for (Crystal crystal : Crystal.values()) {
            crystalStates.put(crystal, CrystalState.MISSING);
        }
        structureWaypoints.clear();
        deliveredJadeTools.clear();
        deliveredRobotParts.clear();
        normalizedInventoryNames.clear();
        currentArea = "";
        inCrystalHollows = false;
        runStartedAtMillis = 0L;
        kingsScentExpiresAtMillis = 0L;
        templeAttemptStartedAtMillis = 0L;
        templeFailures = 0;
        balFightStartedAtMillis = 0L;
        balDefeated = false;
        detectorDistance = Double.NaN;
        previousDetectorDistance = Double.NaN;
        lastWaterWarningAtMillis = 0L;
    }

    private void updateArea(Minecraft client, CrystalNucleusConfig config) {
        // SkyHanni's map is searched first for the area text, so Skyblocker only supplies it when
        // SkyHanni has no non-blank value.
        Map<String, Object> skyblocker = integrations.skyblocker().getHudData();
        Map<String, Object> skyHanni = integrations.skyHanni().getHudData();
        String nextArea = preferredArea(skyHanni, skyblocker);
        // Any keyword anywhere in either map counts, as does an area naming a known structure;
        // this is broader than the area string alone.
        inCrystalHollows = containsCrystalHollows(skyHanni)
                || containsCrystalHollows(skyblocker)
                || Structure.fromVisibleArea(nextArea) != null;

        // The comparison ignores case. Waypoints and timers react once per area change, not on
        // every poll inside the same area.
        if (nextArea.equalsIgnoreCase(currentArea)) {
            return;
        }
        currentArea = nextArea;
        Structure structure = Structure.fromVisibleArea(nextArea);
        if (!config.saveVisibleLocationWaypoints || structure == null || client.player == null) {
            return;
        }

        // This goes through the Structure overload, which skips positions within 3 blocks of the
        // saved one, so re-entering near the same spot keeps the older waypoint.
        saveWaypoint(structure, client.player.position(), WaypointSource.LOCATION_ENTRY, config.showChatUpdates);
        // Entering a structure starts its timer only if it is not already running. Khazad-dûm does
        // not restart the Bal timer once Bal is recorded as defeated.
        if (structure == Structure.CRYSTAL_NUCLEUS) {
            ensureRunStarted();
        } else if (structure == Structure.JUNGLE_TEMPLE && templeAttemptStartedAtMillis == 0L) {
            templeAttemptStartedAtMillis = System.currentTimeMillis();
            ensureRunStarted();
        } else if (structure == Structure.KHAZAD_DUM && balFightStartedAtMillis == 0L && !balDefeated) {
            balFightStartedAtMillis = System.currentTimeMillis();
            ensureRunStarted();
        }
    }

    private void refreshInventory(Inventory inventory) {
        // The set is rebuilt from scratch, so items that left the inventory stop counting on the
        // next scan.
        normalizedInventoryNames.clear();
        int slots = inventory.getContainerSize();
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            String name = normalize(stack.getHoverName().getString());
            if (!name.isBlank()) {
                normalizedInventoryNames.add(name);
            }
        }
    }

    /**
     * Each section below tests the message on its own, so a single line can update a crystal, the
     * scent, deliveries and Bal together.
     */
    private void onChatMessage(String message) {
        CrystalNucleusConfig config = ConfigManager.get().crystalNucleus;
        if (!config.enabled || !config.trackVisibleChat || message == null) {
            return;
        }
        String stripped = stripFormatting(message).strip();
        if (stripped.startsWith("[Nucleus]")) {
            // Ignore the assistant's own notices.
            return;
        }
        String normalized = normalize(stripped);
        if (normalized.isBlank()) {
            return;
        }

        // A crystal matches on "<name> crystal", for example "you placed the jade crystal!".
        // Placement words are tested first, so a line with both "found" and "placed" marks PLACED.
        for (Crystal crystal : Crystal.values()) {
            if (!normalized.contains(crystal.normalizedName() + " crystal")) {
                continue;
            }
            if (containsAny(normalized, "placed", "inserted", "added to the nucleus")) {
                updateCrystalState(crystal, CrystalState.PLACED, config.showChatUpdates);
            } else if (containsAny(normalized, "obtained", "found", "claimed", "received", "recovered")) {
                updateCrystalState(crystal, CrystalState.OBTAINED, config.showChatUpdates);
            }
        }

        // Both spellings are needed because normalize keeps apostrophes and only turns the curly
        // one straight. Expiry words are tested before gain words, so a "scent lost" line never
        // starts a timer.
        if (normalized.contains("king's scent") || normalized.contains("kings scent")) {
            if (containsAny(normalized, "expired", "wore off", "removed", "lost")) {
                clearKingsScent(config.showChatUpdates);
            } else if (containsAny(normalized, "is active", "granted", "gained", "received",
                    "you smell", "smell of goblin")) {
                startKingsScent(config.kingsScentDurationMinutes, config.showChatUpdates);
            }
        }

        // A failure counts only during a running attempt inside the temple. failTempleAttempt
        // zeroes the start, so repeated death lines do not add more failures until a new attempt
        // begins.
        if (templeAttemptStartedAtMillis > 0L
                && Structure.fromVisibleArea(currentArea) == Structure.JUNGLE_TEMPLE
                && containsAny(normalized, "you died", "temple failed", "failed the temple", "try again")) {
            failTempleAttempt(config.showChatUpdates);
        }

        // Each tool needs its full normalized name plus one keyword; "keeper" alone is enough as
        // the keyword.
        for (JadeTool tool : JadeTool.values()) {
            if (normalized.contains(tool.normalizedName())
                    && containsAny(normalized, "keeper", "returned", "delivered", "handed")) {
                deliveredJadeTools.add(tool);
                ensureRunStarted();
            }
        }

        for (RobotPart part : RobotPart.values()) {
            if (normalized.contains(part.normalizedName())
                    && containsAny(normalized, "professor robot", "delivered", "handed", "returned")) {
                deliveredRobotParts.add(part);
                ensureRunStarted();
            }
        }
        // An apparatus handed in marks every part delivered, so sapphireRecommendation moves
        // straight on to claiming the crystal.
        if (normalized.contains("precursor apparatus")
                && containsAny(normalized, "professor robot", "delivered", "handed", "accepted")) {
            deliveredRobotParts.addAll(EnumSet.allOf(RobotPart.class));
            ensureRunStarted();
        }

        // Whole-word matching keeps words such as "balance" or "global" from being read as Bal,
        // because a letter touches the match.
        if (containsWholeWord(normalized, "bal")) {
            if (containsAny(normalized, "defeated", "slain", "has died", "killed")) {
                balDefeated = true;
                balFightStartedAtMillis = 0L;
                ensureRunStarted();
            } else if (containsAny(normalized, "awoken", "appeared", "fight", "attacks")) {
                if (balFightStartedAtMillis == 0L) {
                    balFightStartedAtMillis = System.currentTimeMillis();
                }
                ensureRunStarted();
            }
        }
    }

    private void updateCrystalState(Crystal crystal, CrystalState state, boolean announce) {
        applyCrystalState(crystal, state, announce, false);
    }

    /**
     * States are ranked by declaration order: MISSING 0, OBTAINED 1, PLACED 2. For an automatic
     * update, PLACED followed by a "found" line compares 2 > 1 and is ignored. A same-state update
     * returns before any alert, so repeated lines stay quiet.
     */
    private void applyCrystalState(Crystal crystal, CrystalState state, boolean announce, boolean manual) {
        CrystalState previous = crystalStates.get(crystal);
        if (previous == state || (!manual && previous.ordinal() > state.ordinal())) {
            return;
        }
        crystalStates.put(crystal, state);
        if (state != CrystalState.MISSING) {
            ensureRunStarted();
        }
        // Getting or placing Amethyst ends the temple attempt, so the HUD stops showing temple
        // elapsed time.
        if (crystal == Crystal.AMETHYST && state != CrystalState.MISSING) {
            templeAttemptStartedAtMillis = 0L;
        }
        if (announce) {
            sendAlert(crystal.displayName() + " Crystal marked "
                    + state.displayName().toLowerCase(Locale.ROOT) + ".");
        }
    }

    /**
     * Bridges the string-based public calls to the enum overload, reporting false for unknown
     * names.
     */
    private boolean saveWaypoint(String structureName, Vec3 position, WaypointSource source, boolean announce) {
        Structure structure = Structure.parse(structureName);
        if (structure == null) {
            return false;
        }
        saveWaypoint(structure, position, source, announce);
        return true;
    }

    private void saveWaypoint(Structure structure, Vec3 position, WaypointSource source, boolean announce) {
        Waypoint previous = structureWaypoints.get(structure);
        // Example: a new position 2.4 blocks from the saved one is dropped, including its source
        // and time; at 3.0 blocks or more it replaces the old one.
        if (previous != null && previous.position().distanceTo(position) < 3.0) {
            return;
        }
        structureWaypoints.put(structure, new Waypoint(position, source, System.currentTimeMillis()));
        if (announce) {
            sendMessage(String.format(
                    Locale.ROOT,
                    "%s saved at X %.0f Y %.0f Z %.0f (%s).",
                    structure.displayName(), position.x, position.y, position.z, source.displayName()
            ));
        }
    }

    /**
     * Every progress event calls this, so the run clock starts at the first recorded action and is
     * never moved later.
     */
    private void ensureRunStarted() {
        if (runStartedAtMillis == 0L) {
            runStartedAtMillis = System.currentTimeMillis();
        }
    }

    /**
     * An expiry of 0 is always in the past, so a cleared timer reads as inactive.
     */
    private boolean hasActiveKingsScent() {
        return kingsScentExpiresAtMillis > System.currentTimeMillis();
    }

    /**
     * nextIncompleteCrystal returns MISSING crystals first, so reaching an OBTAINED one means none
     * are missing. The count is then how many crystals remain to place; for example, three placed
     * and two obtained gives "place 2 obtained crystals".
     */
    private String recommendation() {
        Crystal next = nextIncompleteCrystal();
        if (next == null) {
            return "All five crystals are placed.";
        }
        if (crystalStates.get(next) == CrystalState.OBTAINED) {
            long obtained = crystalStates.values().stream()
                    .filter(state -> state == CrystalState.OBTAINED)
                    .count();
            return obtained == 1L
                    ? "Return to the Nucleus and place the obtained crystal."
                    : "Return to the Nucleus and place " + obtained + " obtained crystals.";
        }
        // The switch covers every Crystal constant without a default, so adding a constant
        // requires a new branch here.
        return switch (next) {
            case AMBER -> amberRecommendation();
            case AMETHYST -> amethystRecommendation();
            case JADE -> jadeRecommendation();
            case SAPPHIRE -> sapphireRecommendation();
            case TOPAZ -> topazRecommendation();
        };
    }

    /**
     * Steps are checked in order: egg first, then scent, then the route. A held egg with an
     * expired scent asks for the scent again.
     */
    private String amberRecommendation() {
        if (!hasInventoryItem("goblin egg")) {
            return "Amber: obtain a Goblin Egg.";
        }
        if (!hasActiveKingsScent()) {
            return "Amber: visit King Yolkar and start King's Scent.";
        }
        return "Amber: reach the Goblin Queen without entering water.";
    }

    /**
     * An attempt counts as running only after temple entry or a manual start, and placing or
     * obtaining Amethyst ends it.
     */
    private String amethystRecommendation() {
        if (!hasInventoryItem("jungle key")) {
            return "Amethyst: obtain a Jungle Key.";
        }
        if (templeAttemptStartedAtMillis > 0L) {
            return "Amethyst: finish the Jungle Temple and claim the crystal.";
        }
        return "Amethyst: enter the Jungle Temple.";
    }

    /**
     * A tool counts as found if it was delivered or is held. Only when all four are accounted for
     * does it ask about deliveries.
     */
    private String jadeRecommendation() {
        String missing = firstMissingJadeTool();
        if (missing != null) {
            return "Jade: find " + missing + ".";
        }
        if (deliveredJadeTools.size() < JadeTool.values().length) {
            return "Jade: return scavenged tools to the Keeper.";
        }
        return "Jade: claim the crystal from the Keeper.";
    }

    /**
     * A held apparatus takes priority over individual parts, as long as not every part is already
     * marked delivered.
     */
    private String sapphireRecommendation() {
        if (deliveredRobotParts.size() < RobotPart.values().length
                && hasInventoryItem("precursor apparatus")) {
            return "Sapphire: deliver the Precursor Apparatus to Professor Robot.";
        }
        String missing = firstMissingRobotPart();
        if (missing != null) {
            return "Sapphire: find " + missing + ".";
        }
        if (deliveredRobotParts.size() < RobotPart.values().length) {
            return "Sapphire: deliver robot parts to Professor Robot.";
        }
        return "Sapphire: claim the crystal from Professor Robot.";
    }

    private String topazRecommendation() {
        if (!balDefeated) {
            return balFightStartedAtMillis > 0L
                    ? "Topaz: defeat Bal; fight timer is running."
                    : "Topaz: enter Khazad-dûm and defeat Bal.";
        }
        return "Topaz: claim the crystal after the Bal fight.";
    }

    /**
     * Walks the tools in declaration order and names the first one neither delivered nor in the
     * inventory.
     */
    private String firstMissingJadeTool() {
        for (JadeTool tool : JadeTool.values()) {
            if (!deliveredJadeTools.contains(tool) && !hasInventoryItem(tool.displayName())) {
                return tool.displayName();
            }
        }
        return null;
    }

    private String firstMissingRobotPart() {
        for (RobotPart part : RobotPart.values()) {
            if (!deliveredRobotParts.contains(part) && !hasInventoryItem(part.displayName())) {
                return part.displayName();
            }
        }
        return null;
    }

    /**
     * Feeds the "n/4 tools" helper; a tool both delivered and held is counted once.
     */
    private int availableJadeToolCount() {
        int available = 0;
        for (JadeTool tool : JadeTool.values()) {
            if (deliveredJadeTools.contains(tool) || hasInventoryItem(tool.displayName())) {
                available++;
            }
        }
        return available;
    }

    private int availableRobotPartCount() {
        int available = 0;
        for (RobotPart part : RobotPart.values()) {
            if (deliveredRobotParts.contains(part) || hasInventoryItem(part.displayName())) {
                available++;
            }
        }
        return available;
    }

    /**
     * Substring search, so "goblin egg" also matches a longer name containing it. An empty set,
     * which is normal when inventory tracking is off, always gives false.
     */
    private boolean hasInventoryItem(String itemName) {
        String needle = normalize(itemName);
        return normalizedInventoryNames.stream().anyMatch(name -> name.contains(needle));
    }

    /**
     * First pass finds a MISSING crystal in enum order; the second pass runs only when none is
     * missing and finds one ready to place.
     */
    private Crystal nextIncompleteCrystal() {
        for (Crystal crystal : Crystal.values()) {
            if (crystalStates.get(crystal) == CrystalState.MISSING) {
                return crystal;
            }
        }
        for (Crystal crystal : Crystal.values()) {
            if (crystalStates.get(crystal) == CrystalState.OBTAINED) {
                return crystal;
            }
        }
        return null;
    }

    /**
     * Targets the Nucleus when everything is placed or the next crystal is already in hand, and
     * otherwise that crystal's structure. It yields null when that structure has no saved
     * waypoint.
     */
    private Waypoint recommendedWaypoint() {
        Crystal next = nextIncompleteCrystal();
        Structure target = next == null || crystalStates.get(next) == CrystalState.OBTAINED
                ? Structure.CRYSTAL_NUCLEUS
                : next.structure();
        return structureWaypoints.get(target);
    }

    private void renderWorld(SkyHanniRenderWorldEvent event) {
        CrystalNucleusConfig config = ConfigManager.get().crystalNucleus;
        Minecraft client = Minecraft.getInstance();
        Waypoint waypoint = recommendedWaypoint();
        // The marker is hidden whenever any screen is open, not only the layout editor.
        if (!config.enabled
                || !config.showRecommendedWaypoint
                || waypoint == null
                || client.player == null
                || client.level == null
                || client.gui.screen() != null
                || config.onlyInCrystalHollows && !inCrystalHollows) {
            return;
        }

        // Finds the structure again from the map so the label matches the saved entry; no label is
        // drawn if the lookup fails.
        Structure structure = structureForWaypoint(waypoint);
        if (structure == null) {
            return;
        }
        Vec3 position = waypoint.position();
        Color color = new Color(103, 211, 255);
        // A 1.3-block cube centred on the saved point, with the text label floating 1.7 blocks
        // above it.
        AABB marker = new AABB(
                position.x - 0.65, position.y - 0.65, position.z - 0.65,
                position.x + 0.65, position.y + 0.65, position.z + 0.65
        );
        WorldRenderUtils.INSTANCE.drawFilledBoundingBox(event, marker, color, 0.12F, false, true);
        WorldRenderUtils.INSTANCE.drawHitbox(event, marker, color, 2, true);
        WorldRenderUtils.INSTANCE.drawString(
                event,
                new LorenzVec(position.x, position.y + 1.7, position.z),
                Component.literal("Nucleus: " + structure.displayName()),
                true,
                color,
                0.95,
                true,
                0.0F,
                256
        );
    }

    /**
     * Record equality compares position, source and creation time, so the first entry with an
     * equal waypoint wins.
     */
    private Structure structureForWaypoint(Waypoint waypoint) {
        for (Map.Entry<Structure, Waypoint> entry : structureWaypoints.entrySet()) {
            if (entry.getValue().equals(waypoint)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        CrystalNucleusConfig config = ConfigManager.get().crystalNucleus;
        Minecraft client = Minecraft.getInstance();
        // The panel is hidden while the layout editor is open, so only the editor's preview of it
        // is visible there.
        if (!config.enabled
                || !config.showHud
                || client.player == null
                || client.level == null
                || client.gui.screen() instanceof HudLayoutEditorScreen
                || config.onlyInCrystalHollows && !inCrystalHollows
                || config.hideWithDebugScreen && client.debugEntries.isOverlayVisible()) {
            return;
        }
        renderPanelAt(graphics, client.font, config.hudX, config.hudY, (float) config.hudScale, false);
    }

    private void renderPanelAt(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            float scale,
            boolean preview
    ) {
        // The matrix is pushed before translating and scaling, and popped in finally, so an
        // exception while drawing cannot leave the transform applied to later HUD elements.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            pose.scale(scale, scale);
            // The order matters: background first, then the top accent, the three border edges and
            // the title bar over it.
            graphics.fill(0, 0, PANEL_WIDTH, PANEL_HEIGHT, 0xE30A0F18);
            graphics.fill(0, 0, PANEL_WIDTH, 2, 0xFF70D7FF);
            graphics.fill(0, PANEL_HEIGHT - 1, PANEL_WIDTH, PANEL_HEIGHT, 0xFF285267);
            graphics.fill(0, 0, 1, PANEL_HEIGHT, 0xFF285267);
            graphics.fill(PANEL_WIDTH - 1, 0, PANEL_WIDTH, PANEL_HEIGHT, 0xFF285267);
            graphics.fill(1, 2, PANEL_WIDTH - 1, 19, 0xE0102630);
            graphics.text(font, Component.literal("Crystal Nucleus Assistant"), 7, 5, 0xFF9BE5FF, true);
            // Preview mode substitutes fixed sample values throughout so the editor shows a filled
            // panel without real progress.
            String timer = preview ? "06:42" : runTimeText();
            // Right-aligned with an 8-unit margin, measured from the text's own width.
            graphics.text(font, Component.literal(timer), PANEL_WIDTH - 8 - font.width(timer), 5, 0xFFAAB4C4, false);

            int rowY = 25;
            for (Crystal crystal : Crystal.values()) {
                // Sample states for the preview: two crystals placed, one obtained, the rest
                // missing.
                CrystalState state = preview
                        ? switch (crystal) {
                            case AMBER, AMETHYST -> CrystalState.PLACED;
                            case JADE -> CrystalState.OBTAINED;
                            default -> CrystalState.MISSING;
                        }
                        : crystalStates.get(crystal);
                int color = switch (state) {
                    case PLACED -> 0xFF72E39B;
                    case OBTAINED -> 0xFFFFD36A;
                    case MISSING -> 0xFFFF9A68;
                };
                String marker = switch (state) {
                    case PLACED -> "[✓]";
                    case OBTAINED -> "[+]";
                    case MISSING -> "[ ]";
                };
                graphics.text(font, Component.literal(marker + " " + crystal.displayName()), 8, rowY, color, false);

                String helper = preview ? previewHelper(crystal) : compactHelper(crystal, state);
                // The helper is right-aligned but never starts left of x 104, so it cannot overlap
                // the crystal label; a very wide helper can run past the right edge instead.
                graphics.text(font, Component.literal(helper), Math.max(104, PANEL_WIDTH - 8 - font.width(helper)), rowY, 0xFFAAB4C4, false);
                rowY += 16;
            }

            graphics.fill(7, 106, PANEL_WIDTH - 7, 107, 0xFF263142);
            String action = preview ? "Next: collect missing robot parts." : recommendation();
            // Both bottom lines are cut to 270 units, the panel width less 8 on each side.
            graphics.text(font, Component.literal(truncate(font, action, PANEL_WIDTH - 16)), 8, 113, 0xFF8DDBFF, true);
            String detail = preview
                    ? "3 structures saved • visible/manual data only"
                    : detailLine();
            graphics.text(font, Component.literal(truncate(font, detail, PANEL_WIDTH - 16)), 8, 132, 0xFFAAB4C4, false);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Placed and obtained states share fixed text; only missing crystals get a per-crystal
     * progress hint.
     */
    private String compactHelper(Crystal crystal, CrystalState state) {
        if (state == CrystalState.PLACED) {
            return "Placed";
        }
        if (state == CrystalState.OBTAINED) {
            return "Ready to place";
        }
        return switch (crystal) {
            case AMBER -> hasActiveKingsScent() ? "Scent " + remainingText(kingsScentExpiresAtMillis) : "Egg + scent";
            case AMETHYST -> templeAttemptStartedAtMillis > 0L
                    ? "Temple " + elapsedText(templeAttemptStartedAtMillis)
                    : "Key • fails " + templeFailures;
            // The totals 4 and 6 are literals matching the JadeTool and RobotPart constant counts.
            case JADE -> availableJadeToolCount() + "/4 tools";
            case SAPPHIRE -> hasInventoryItem("precursor apparatus")
                    && deliveredRobotParts.size() < RobotPart.values().length
                    ? "Apparatus ready"
                    : availableRobotPartCount() + "/6 parts";
            case TOPAZ -> balDefeated
                    ? "Bal defeated"
                    : balFightStartedAtMillis > 0L ? "Bal " + elapsedText(balFightStartedAtMillis) : "Bal pending";
        };
    }

    /**
     * Static sample text paired with the preview states in renderPanelAt.
     */
    private static String previewHelper(Crystal crystal) {
        return switch (crystal) {
            case AMBER -> "Scent 12:34";
            case AMETHYST -> "Key • fails 1";
            case JADE -> "4/4 tools";
            case SAPPHIRE -> "3/6 parts";
            case TOPAZ -> "Bal pending";
        };
    }

    /**
     * A detector reading, once one exists, replaces the saved-structure count on the detail line.
     */
    private String detailLine() {
        String detector = Double.isFinite(detectorDistance)
                ? String.format(Locale.ROOT, "Detector %.1f %s", detectorDistance, detectorTrend())
                : structureWaypoints.size() + " structures saved";
        return detector + " • visible/manual data only";
    }

    /**
     * Differences below 0.05 count as unchanged; for example, 37.50 then 37.52 gives "same", and a
     * first reading gives "baseline".
     */
    private String detectorTrend() {
        if (!Double.isFinite(detectorDistance) || !Double.isFinite(previousDetectorDistance)) {
            return "baseline";
        }
        double change = detectorDistance - previousDetectorDistance;
        if (Math.abs(change) < 0.05) {
            return "same";
        }
        return change < 0.0 ? "closer" : "farther";
    }

    private String runTimeText() {
        return runStartedAtMillis == 0L ? "--:--" : elapsedText(runStartedAtMillis);
    }

    /**
     * A zero or negative start shows the placeholder, and a clock that went backwards clamps to
     * 00:00.
     */
    private static String elapsedText(long startedAtMillis) {
        if (startedAtMillis <= 0L) {
            return "--:--";
        }
        long seconds = Math.max(0L, (System.currentTimeMillis() - startedAtMillis) / 1000L);
        return formatDuration(seconds);
    }

    /**
     * An expiry already past shows 00:00 rather than a negative time.
     */
    private static String remainingText(long expiresAtMillis) {
        long seconds = Math.max(0L, (expiresAtMillis - System.currentTimeMillis()) / 1000L);
        return formatDuration(seconds);
    }

    /**
     * Minutes are not wrapped into hours; for example, 3725 seconds formats as "62:05".
     */
    private static String formatDuration(long seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Reserves room for the ellipsis before cutting the text to the largest prefix that fits, so
     * the result stays within the maximum width.
     */
    private static String truncate(Font font, String text, int maximumWidth) {
        if (font.width(text) <= maximumWidth) {
            return text;
        }
        String suffix = "...";
        int target = Math.max(0, maximumWidth - font.width(suffix));
        return font.plainSubstrByWidth(text, target) + suffix;
    }

    private static String preferredArea(Map<String, Object> skyHanni, Map<String, Object> skyblocker) {
        // Keys are tried in the order area, location, map, and the first non-blank value wins; an
        // empty string means neither source had one.
        for (String key : List.of("area", "location", "map")) {
            Object value = skyHanni.get(key);
            if (value != null && !value.toString().isBlank()) {
                return stripFormatting(value.toString()).strip();
            }
        }
        for (String key : List.of("area", "location", "map")) {
            Object value = skyblocker.get(key);
            if (value != null && !value.toString().isBlank()) {
                return stripFormatting(value.toString()).strip();
            }
        }
        return "";
    }

    private static boolean containsCrystalHollows(Map<String, Object> hudData) {
        // Scans every value in the map, not only the area keys, and even a broad word such as
        // "jungle" is enough to mark the Hollows.
        return hudData.values().stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .map(CrystalNucleusFeature::normalize)
                .anyMatch(value -> value.contains("crystal hollows")
                        || value.contains("crystal nucleus")
                        || value.contains("goblin holdout")
                        || value.contains("jungle")
                        || value.contains("mithril deposits")
                        || value.contains("precursor remnants")
                        || value.contains("magma fields"));
    }

    private static String stripFormatting(String value) {
        // Removes each section sign together with the character after it, which is Minecraft's
        // formatting-code form; null becomes an empty string.
        return value == null ? "" : value.replaceAll("§.", "");
    }

    private static String normalize(String value) {
        // Example: "§aGoblin_Queen’s  Den" becomes "goblin queen's den". Accented letters are not
        // folded, so "Khazad-dûm" becomes "khazad dûm".
        return stripFormatting(value).strip()
                .toLowerCase(Locale.ROOT)
                .replace('’', '\'')
                .replace('_', ' ')
                .replace('-', ' ')
                .replaceAll("\\s+", " ");
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a hit without word boundaries, the search resumes at that hit's end. For example, in
     * "balance bal" the first hit fails because "a" follows, and the second succeeds at the end of
     * the string.
     */
    private static boolean containsWholeWord(String value, String word) {
        int offset = 0;
        while ((offset = value.indexOf(word, offset)) >= 0) {
            int end = offset + word.length();
            boolean startBoundary = offset == 0 || !Character.isLetterOrDigit(value.charAt(offset - 1));
            boolean endBoundary = end == value.length() || !Character.isLetterOrDigit(value.charAt(end));
            if (startBoundary && endBoundary) {
                return true;
            }
            offset = end;
        }
        return false;
    }

    /**
     * The prefix matches the check in onChatMessage, so the assistant's own notices are never
     * parsed as game events.
     */
    private static void sendMessage(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal("[Nucleus] " + message));
        }
    }

    /**
     * Same prefix as sendMessage, styled aqua and bold for alerts that need attention.
     */
    private static void sendAlert(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.sendSystemMessage(
                    Component.literal("[Nucleus] " + message).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
            );
        }
    }

    /**
     * Adapts the panel to the HUD layout editor. Every getter and setter goes straight to the live
     * config, so changes take effect on the next frame without copying.
     */
    private final class NucleusLayoutElement implements HudLayoutElement {
        @Override
        public String id() {
            return "crystal_nucleus/assistant";
        }

        @Override
        public Component name() {
            return Component.literal("Crystal Nucleus Assistant");
        }

        @Override
        public Component group() {
            return Component.literal("Crystal Nucleus");
        }

        @Override
        public Component description() {
            return Component.literal("Five-crystal progress, safe requirements, timers, and route guidance");
        }

        @Override
        public boolean enabled() {
            return ConfigManager.get().crystalNucleus.showHud;
        }

        @Override
        public void setEnabled(boolean enabled) {
            ConfigManager.get().crystalNucleus.showHud = enabled;
        }

        @Override
        public int x() {
            return ConfigManager.get().crystalNucleus.hudX;
        }

        @Override
        public int y() {
            return ConfigManager.get().crystalNucleus.hudY;
        }

        @Override
        public float scale() {
            return (float) ConfigManager.get().crystalNucleus.hudScale;
        }

        @Override
        public void setPosition(int x, int y) {
            CrystalNucleusConfig config = ConfigManager.get().crystalNucleus;
            // Negative coordinates clamp to 0; there is no upper bound against the screen size.
            config.hudX = Math.max(0, x);
            config.hudY = Math.max(0, y);
        }

        @Override
        public void resetPosition() {
            CrystalNucleusConfig config = ConfigManager.get().crystalNucleus;
            config.hudX = 12;
            config.hudY = 188;
        }

        /**
         * The size is rounded up after scaling; for example, at scale 1.5 the box is 429 by 231.
         */
        @Override
        public Bounds bounds(Minecraft client) {
            CrystalNucleusConfig config = ConfigManager.get().crystalNucleus;
            return new Bounds(
                    config.hudX,
                    config.hudY,
                    (int) Math.ceil(PANEL_WIDTH * config.hudScale),
                    (int) Math.ceil(PANEL_HEIGHT * config.hudScale)
            );
        }

        @Override
        public void renderPreview(GuiGraphicsExtractor graphics, Minecraft client) {
            CrystalNucleusConfig config = ConfigManager.get().crystalNucleus;
            renderPanelAt(graphics, client.font, config.hudX, config.hudY, (float) config.hudScale, true);
        }
    }

    /**
     * Label shown in the save notice to tell manual saves from automatic area-entry saves.
     */
    private enum WaypointSource {
        MANUAL("manual"),
        LOCATION_ENTRY("visible location entry");

        private final String displayName;

        WaypointSource(String displayName) {
            this.displayName = displayName;
        }

        String displayName() {
            return displayName;
        }
    }

    /**
     * Declaration order is the progress ranking that applyCrystalState compares by ordinal, so
     * reordering these constants changes which chat updates are accepted.
     */
    private enum CrystalState {
        MISSING("Missing"),
        OBTAINED("Obtained"),
        PLACED("Placed");

        private final String displayName;

        CrystalState(String displayName) {
            this.displayName = displayName;
        }

        String displayName() {
            return displayName;
        }

        /**
         * Accepts the constant name or the display name after normalizing, for example "placed" or
         * "PLACED"; unknown input gives null.
         */
        static CrystalState parse(String value) {
            String normalized = normalize(value);
            for (CrystalState state : values()) {
                if (normalize(state.name()).equals(normalized)
                        || normalize(state.displayName).equals(normalized)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Declaration order sets both the recommendation priority and the HUD row order; each crystal
     * names the structure recommendedWaypoint targets.
     */
    private enum Crystal {
        AMBER("Amber", Structure.GOBLIN_QUEEN),
        AMETHYST("Amethyst", Structure.JUNGLE_TEMPLE),
        JADE("Jade", Structure.MINES_OF_DIVAN),
        SAPPHIRE("Sapphire", Structure.LOST_PRECURSOR_CITY),
        TOPAZ("Topaz", Structure.KHAZAD_DUM);

        private final String displayName;
        private final Structure structure;

        Crystal(String displayName, Structure structure) {
            this.displayName = displayName;
            this.structure = structure;
        }

        String displayName() {
            return displayName;
        }

        /**
         * Only lower-cased, which is enough because the display names have no separators for
         * normalize to change.
         */
        String normalizedName() {
            return displayName.toLowerCase(Locale.ROOT);
        }

        Structure structure() {
            return structure;
        }

        /**
         * Matches the constant name or the display name, so "topaz" and "TOPAZ" both work.
         */
        static Crystal parse(String value) {
            String normalized = normalize(value);
            for (Crystal crystal : values()) {
                if (normalize(crystal.name()).equals(normalized)
                        || crystal.normalizedName().equals(normalized)) {
                    return crystal;
                }
            }
            return null;
        }
    }

    /**
     * The first alias is the short command name; the rest are substrings looked for in area text.
     * King Yolkar has no crystal pointing to it, so it is only ever saved, never recommended.
     */
    private enum Structure {
        KING_YOLKAR("King Yolkar", "yolkar", "king yolkar"),
        GOBLIN_QUEEN("Goblin Queen's Den", "queen", "goblin queen", "queen's den", "queens den"),
        JUNGLE_TEMPLE("Jungle Temple", "temple", "jungle temple"),
        MINES_OF_DIVAN("Mines of Divan", "divan", "mines of divan"),
        LOST_PRECURSOR_CITY("Lost Precursor City", "precursor", "lost precursor city"),
        /**
         * The display name keeps the accent, which normalize does not strip, so the plain "khazad"
         * alias is what matches area text.
         */
        KHAZAD_DUM("Khazad-dûm", "khazad", "khazad dum"),
        CRYSTAL_NUCLEUS("Crystal Nucleus", "nucleus", "crystal nucleus");

        private final String displayName;
        private final String commandAlias;
        private final List<String> visibleAreaAliases;

        Structure(String displayName, String commandAlias, String... visibleAreaAliases) {
            this.displayName = displayName;
            this.commandAlias = commandAlias;
            this.visibleAreaAliases = List.of(visibleAreaAliases);
        }

        String displayName() {
            return displayName;
        }

        /**
         * Requires an exact match against the constant name, display name, command alias or any
         * area alias; a partial name returns null.
         */
        static Structure parse(String value) {
            String normalized = normalize(value);
            for (Structure structure : values()) {
                if (normalize(structure.name()).equals(normalized)
                        || normalize(structure.displayName).equals(normalized)
                        || normalize(structure.commandAlias).equals(normalized)
                        || structure.visibleAreaAliases.stream()
                        .map(CrystalNucleusFeature::normalize)
                        .anyMatch(normalized::equals)) {
                    return structure;
                }
            }
            return null;
        }

        /**
         * Accepts an exact display name, or any area text that contains an alias; the first
         * structure in declaration order wins when the text holds several aliases. For example,
         * "Jungle Temple Entrance" resolves to JUNGLE_TEMPLE.
         */
        static Structure fromVisibleArea(String area) {
            String normalized = normalize(area);
            if (normalized.isBlank()) {
                return null;
            }
            for (Structure structure : values()) {
                if (normalize(structure.displayName).equals(normalized)
                        || structure.visibleAreaAliases.stream()
                        .map(CrystalNucleusFeature::normalize)
                        .anyMatch(normalized::contains)) {
                    return structure;
                }
            }
            return null;
        }
    }

    /**
     * Full item names, used both to match delivery chat lines and, as substrings, inventory names.
     */
    private enum JadeTool {
        LAPIS_SWORD("Scavenged Lapis Sword"),
        DIAMOND_AXE("Scavenged Diamond Axe"),
        GOLDEN_HAMMER("Scavenged Golden Hammer"),
        EMERALD_HAMMER("Scavenged Emerald Hammer");

        private final String displayName;

        JadeTool(String displayName) {
            this.displayName = displayName;
        }

        String displayName() {
            return displayName;
        }

        String normalizedName() {
            return normalize(displayName);
        }
    }

    /**
     * Display names double as the inventory and chat search text after normalizing.
     */
    private enum RobotPart {
        ELECTRON_TRANSMITTER("Electron Transmitter"),
        FTX_3070("FTX 3070"),
        ROBOTRON_REFLECTOR("Robotron Reflector"),
        SUPERLITE_MOTOR("Superlite Motor"),
        CONTROL_SWITCH("Control Switch"),
        SYNTHETIC_HEART("Synthetic Heart");

        private final String displayName;

        RobotPart(String displayName) {
            this.displayName = displayName;
        }

        String displayName() {
            return displayName;
        }

        String normalizedName() {
            return normalize(displayName);
        }
    }

    /**
     * Record equality covers all three components, which structureForWaypoint relies on to find
     * its structure.
     */
    private record Waypoint(Vec3 position, WaypointSource source, long createdAtMillis) {
    }
}
