/*
 * Turns ender dragon sounds heard in the Crystal Hollows into horizontal bearings, triangulates
 * them into an estimated lair position, and tracks how much of the Mithril Deposits has been
 * searched, drawing the results as a HUD panel, in-world boxes and chat messages. initialize
 * builds a single instance and registers its sound, chat and world-render callbacks with the
 * SkyHanni integration, plus a HUD element and a layout-editor entry. tick refreshes the area
 * flags, feeds player position and view into DragonLairSearchCoverage, and expires old bearings;
 * each new bearing from onSound goes into DragonLairTriangulator.estimate. Chat parsing, manual
 * commands and detected lair entry all set a waypoint that the HUD shows when no estimate exists.
 * All state is per level: tick clears the whole session whenever the client level object changes.
 */
package me.fenletro.skyblockcompanion.feature.dragonlair;

import at.hannibal2.skyhanni.events.PlaySoundEvent;
import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.utils.LorenzVec;
import at.hannibal2.skyhanni.utils.render.WorldRenderUtils;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.DragonLairConfig;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutEditorScreen;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutElement;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutRegistry;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Vector3fc;

public final class DragonLairFeature {
    /**
     * Key under which the HUD panel is attached after the vanilla chat layer, so it draws above
     * chat.
     */
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath(
            "skyblockcompanion", "dragon_lair_finder");
    private static final String DRAGON_SOUND_PREFIX = "minecraft:entity.ender_dragon.";
    /**
     * A bearing from this exact sound ID gets weight 1.2 instead of 1.0 when handed to the
     * triangulator.
     */
    private static final String DRAGON_GROWL = "minecraft:entity.ender_dragon.growl";
    /**
     * Panel width in unscaled HUD pixels; the frame, right-aligned texts, the 228-pixel confidence
     * bar (width minus 16) and the layout-editor bounds all derive from it.
     */
    private static final int PANEL_WIDTH = 244;

    /**
     * Holds the single instance; initialize uses compareAndSet so listeners and HUD elements are
     * registered at most once even if initialize is called again.
     */
    private static final AtomicReference<DragonLairFeature> INSTANCE = new AtomicReference<>();

    private final IntegrationRegistry integrations;
    /**
     * Bearings in capture order, oldest first, so removeFirst evicts the oldest when
     * maximumSamples is exceeded; entries are also dropped by age in pruneExpired.
     */
    private final ArrayList<DragonLairTriangulator.Observation> observations = new ArrayList<>();
    /**
     * Per-lobby record of visited and seen space; cleared by resetCoverage and by every session
     * reset.
     */
    private final DragonLairSearchCoverage searchCoverage = new DragonLairSearchCoverage();
    /**
     * First player position seen for each recognized area name; insertion order is kept so the
     * preview lists landmarks in discovery order.
     */
    private final LinkedHashMap<String, Vec3> observedAreaLandmarks = new LinkedHashMap<>();
    /**
     * Null until the triangulator returns a result; while non-null it takes priority over
     * activeWaypoint on the HUD and in status().
     */
    private DragonLairTriangulator.Estimate estimate;
    /**
     * Compared by reference in tick to detect a world or lobby change.
     */
    private ClientLevel trackedLevel;
    private boolean inCrystalHollows;
    private boolean inMithrilDeposits;
    private boolean inDragonLair;
    /**
     * Previous value of inDragonLair, so confirmLairEntry runs only on the transition into the
     * lair, not on every refresh.
     */
    private boolean wasInDragonLair;
    /**
     * Ensures the triangulation chat message is sent once; reset clears it, and pruneExpired
     * clears it when expiry leaves no estimate, so a later estimate notifies again.
     */
    private boolean estimateNotificationSent;
    private boolean firstSoundNotificationSent;
    /**
     * Marks the estimate as coming from runSelfTest, which makes the HUD prefix the confidence
     * with TEST; cleared when a real bearing is added.
     */
    private boolean testEstimate;
    /**
     * Call counter for tick, used to spread work: area checks every 20th call, route sampling
     * every 4th, visibility sampling every 8th.
     */
    private long ticks;
    private long totalSoundsObserved;
    private long dragonLikeSoundsObserved;
    private long matchingSoundsObserved;
    private long rejectedMatchingSounds;
    /**
     * The three timestamps below are wall-clock milliseconds; 0 means never, which ageText renders
     * as "never".
     */
    private long lastSoundAtMillis;
    private long lastDragonLikeSoundAtMillis;
    private long lastMatchingSoundAtMillis;
    private String lastSoundId = "none";
    private String lastDragonLikeSoundId = "none";
    private String lastMatchingSoundId = "none";
    private String lastRejectionReason = "none";
    /**
     * Hostile-creatures volume as 0–100, or -1 when it could not be read; 0 turns the HUD
     * recommendation red.
     */
    private int hostileVolumePercent = -1;
    private Waypoint activeWaypoint;
    /**
     * Coordinates parsed from chat that wait for the accept command unless auto-accept is on.
     */
    private Waypoint pendingChatWaypoint;
    private boolean calibrationActive;
    /**
     * Point that calibration distances are measured from: the active waypoint if one existed at
     * start, otherwise where the player stood.
     */
    private Vec3 calibrationAnchor;
    private long calibrationStartedAtMillis;
    private int calibrationSamples;
    /**
     * Starts at positive infinity so the first recorded distance always becomes the minimum.
     */
    private double calibrationMinimumDistance = Double.POSITIVE_INFINITY;
    private double calibrationMaximumDistance;
    private double calibrationLastDistance;
    private String calibrationLastSoundId = "none";
    /**
     * Largest distance recorded for each sound ID during calibration, merged with Math::max.
     */
    private final LinkedHashMap<String, Double> calibrationMaximumBySound = new LinkedHashMap<>();

    private DragonLairFeature(IntegrationRegistry integrations) {
        this.integrations = integrations;
    }

    /**
     * A losing compareAndSet returns the already-installed instance and drops the newly built one
     * before any listener sees it; INSTANCE is set before the listeners are registered, so get()
     * works from inside them.
     */
    public static DragonLairFeature initialize(IntegrationRegistry integrations) {
        DragonLairFeature feature = new DragonLairFeature(integrations);
        if (!INSTANCE.compareAndSet(null, feature)) {
            return INSTANCE.get();
        }

        integrations.skyHanni().registerSoundListener(feature::onSound);
        integrations.skyHanni().registerChatListener(feature::onChatMessage);
        integrations.skyHanni().registerWorldRenderListener(feature::renderWorld);
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT, HUD_ID, feature::render);
        // The supplier builds a fresh layout element on each call; the element is an inner class
        // that reads and writes the config directly, so it shares no state with the panel except
        // through the config.
        HudLayoutRegistry.register("dragon_lair", () -> List.of(feature.new DragonLairLayoutElement()));
        return feature;
    }

    /**
     * Throws rather than returning null, so any caller running before initialize fails
     * immediately.
     */
    public static DragonLairFeature get() {
        DragonLairFeature feature = INSTANCE.get();
        if (feature == null) {
            throw new IllegalStateException("Dragon's Lair finder has not been initialized");
        }
        return feature;
    }

    /**
     * Level-change detection runs before the enabled check, so switching worlds clears bearings,
     * coverage, waypoints and calibration even while the feature is off.
     */
    public void tick(Minecraft minecraft) {
        ticks++;
        if (minecraft.level != trackedLevel) {
            trackedLevel = minecraft.level;
            resetSession(false);
        }

        DragonLairConfig config = ConfigManager.get().dragonLair;
        // With no player or level the area flags are cleared, including wasInDragonLair, so
        // standing in the lair afterwards triggers a fresh confirmation; only a disabled config
        // also wipes the session.
        if (!config.enabled || minecraft.player == null || minecraft.level == null) {
            inCrystalHollows = false;
            inMithrilDeposits = false;
            inDragonLair = false;
            wasInDragonLair = false;
            if (!config.enabled) {
                resetSession(false);
            }
            return;
        }

        // While outside the Crystal Hollows the area is rechecked on every call so arrival is
        // noticed at once; inside, every 20th call. inCrystalHollows must be assigned first
        // because isInMithrilDeposits reads the field, and being in the lair counts as being in
        // the Mithril Deposits.
        if (ticks % 20L == 0L || !inCrystalHollows) {
            inCrystalHollows = isInCrystalHollows();
            inDragonLair = isInDragonLair();
            inMithrilDeposits = inDragonLair || isInMithrilDeposits(minecraft);
            hostileVolumePercent = readHostileVolumePercent(minecraft);
            recordObservedAreaLandmark(minecraft.player.position());
            // Edge detection: the confirmed waypoint is created once per entry, from the position
            // at the refresh that first saw the lair.
            if (inDragonLair && !wasInDragonLair) {
                confirmLairEntry(minecraft.player.position());
            }
            wasInDragonLair = inDragonLair;
        }
        long nowMillis = System.currentTimeMillis();
        // Route coverage is sampled on every 4th call and only inside the Mithril Deposits, with
        // the same wall-clock time used for both recorders in this call.
        if (config.trackSearchCoverage && inMithrilDeposits && ticks % 4L == 0L) {
            searchCoverage.record(minecraft.player.position(), nowMillis, config);
        }
        // Visibility sampling needs no open screen, because the camera view is only meaningful
        // while the player is actually looking at the world.
        if (config.trackSearchCoverage && config.clearVisibleOpenRegions
                && inMithrilDeposits && minecraft.gui.screen() == null && ticks % 8L == 0L) {
            Camera camera = minecraft.gameRenderer.mainCamera();
            if (camera.isInitialized()) {
                Vector3fc forward = camera.forwardVector();
                // The camera's forward vector is copied into a Vec3; traceVisibleEnd is passed as
                // the raycast callback so the coverage code can ask where each sight line stops.
                searchCoverage.recordVisibleVolume(camera.position(), new Vec3(forward.x(), forward.y(), forward.z()),
                        nowMillis, config, (start, target) -> traceVisibleEnd(minecraft, start, target));
            }
        }
        // Runs on every call, so bearings expire even when no new sound arrives.
        pruneExpired(config);
    }

    /**
     * Clears only the triangulation state; coverage, waypoints, calibration and diagnostic
     * counters survive.
     */
    public void reset(boolean notify) {
        observations.clear();
        estimate = null;
        estimateNotificationSent = false;
        firstSoundNotificationSent = false;
        testEstimate = false;
        if (notify) sendMessage("Dragon's Lair triangulation reset.");
    }

    public void resetCoverage(boolean notify) {
        searchCoverage.reset();
        if (notify) sendMessage("Search coverage reset for this lobby.");
    }

    /**
     * Full session wipe used on level change and when disabled: triangulation, coverage,
     * landmarks, counters, both waypoints, calibration and area flags.
     */
    private void resetSession(boolean notify) {
        reset(false);
        searchCoverage.reset();
        observedAreaLandmarks.clear();
        resetDiagnostics();
        activeWaypoint = null;
        pendingChatWaypoint = null;
        resetCalibrationState();
        inCrystalHollows = false;
        inMithrilDeposits = false;
        inDragonLair = false;
        wasInDragonLair = false;
        hostileVolumePercent = -1;
        if (notify) sendMessage("Dragon's Lair search session reset.");
    }

    /**
     * Chooses one line in priority order: disabled, waiting for the Crystal Hollows (only when
     * onlyInCrystalHollows is set), waypoint when no estimate exists, no bearings yet, bearings
     * without an estimate, and finally the estimate.
     */
    public Component status() {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        if (!config.enabled) return Component.literal("Dragon's Lair finder is disabled.");
        if (!inCrystalHollows && config.onlyInCrystalHollows) {
            return Component.literal("Dragon's Lair finder is waiting for the Crystal Hollows.");
        }

        DragonLairSearchCoverage.SearchSnapshot search = currentSearchSnapshot();
        // The coverage suffix is appended to every later message but left empty when coverage
        // tracking is off.
        String coverage = config.trackSearchCoverage
                ? " Search coverage: " + search.coveragePercent() + "% (" + search.checkedCells()
                        + "/" + search.totalCells() + ")."
                : "";
        if (estimate == null && activeWaypoint != null) {
            Vec3 target = activeWaypoint.position();
            return Component.literal(String.format(Locale.ROOT, "%s: X %.0f Y %.0f Z %.0f.%s",
                    activeWaypoint.source().displayName(), target.x, target.y, target.z, coverage));
        }
        if (observations.isEmpty()) {
            return Component.literal("Listening for dragon roars and wing flaps." + coverage);
        }
        if (estimate == null) {
            return Component.literal("Captured " + observations.size()
                    + " bearing(s); move sideways for a wider baseline." + coverage);
        }
        Vec3 target = estimate.position();
        return Component.literal(String.format(Locale.ROOT,
                "Estimated lair: X %.0f Y %.0f Z %.0f, confidence %.0f%%.%s",
                target.x, target.y, target.z, estimate.confidence() * 100.0, coverage));
    }

    /**
     * A null recommendedUnchecked cell means the planner has nothing left to suggest, so the
     * message says no placements remain instead of naming a point.
     */
    public Component coverageStatus() {
        DragonLairSearchCoverage.SearchSnapshot search = currentSearchSnapshot();
        if (!ConfigManager.get().dragonLair.trackSearchCoverage) {
            return Component.literal("Dragon's Lair search coverage is disabled.");
        }
        String next = search.recommendedUnchecked() == null
                ? "No admissible placements remain under the configured coverage model."
                : String.format(Locale.ROOT, "%s near X %.0f Y %.0f Z %.0f can eliminate up to %d remaining placements.",
                        search.recommendedAction() == DragonLairSearchCoverage.SearchAction.LOOK
                                ? "Look direction" : "Next-best viewpoint",
                        search.recommendedUnchecked().centerX(),
                        search.recommendedUnchecked().centerY(),
                        search.recommendedUnchecked().centerZ(),
                        search.recommendedGain());
        return Component.literal(String.format(Locale.ROOT,
                "3D coverage %d%% (%d/%d; route %d, visible %d), spacing %dx%dx%d, %.0f blocks travelled. %s",
                search.coveragePercent(), search.checkedCells(), search.totalCells(),
                search.movementCheckedCells(), search.visibilityCheckedCells(),
                search.spacingX(), search.spacingY(), search.spacingZ(),
                search.travelledBlocks(), next));
    }

    /**
     * Builds one line per topic from the current fields and a fresh coverage snapshot and returns
     * an immutable copy; it changes no state.
     */
    public List<Component> diagnostics() {
        Minecraft minecraft = Minecraft.getInstance();
        DragonLairSearchCoverage.SearchSnapshot search = currentSearchSnapshot();
        long now = System.currentTimeMillis();
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Dragon's Lair diagnostics")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(Component.literal("Listener: " + (integrations.skyHanni().isAvailable()
                ? "registered" : "SkyHanni unavailable")));
        // The bounds check looks only at the player's X and Z against the Mithril rectangle,
        // independent of what the HUD text says.
        lines.add(Component.literal("Area: " + areaLabel() + " | Dragon Lair location: "
                + (inDragonLair ? "visible" : "not visible") + " | bounds: "
                + (minecraft.player != null && DragonLairSearchCoverage.isInsideMithrilBounds(
                        minecraft.player.getX(), minecraft.player.getZ()) ? "inside" : "outside")));
        // -1 is shown as "unknown", meaning the reflective read in readHostileVolumePercent
        // failed.
        lines.add(Component.literal("Hostile volume: " + (hostileVolumePercent < 0
                ? "unknown" : hostileVolumePercent + "%")));
        lines.add(Component.literal("Sounds: " + totalSoundsObserved + " total, "
                + dragonLikeSoundsObserved + " dragon-like, " + matchingSoundsObserved
                + " accepted IDs, " + rejectedMatchingSounds + " rejected"));
        lines.add(Component.literal("Last sound: " + lastSoundId + " ("
                + ageText(lastSoundAtMillis, now) + ")"));
        lines.add(Component.literal("Last dragon-like: " + lastDragonLikeSoundId + " ("
                + ageText(lastDragonLikeSoundAtMillis, now) + ")"));
        lines.add(Component.literal("Last matched: " + lastMatchingSoundId + " ("
                + ageText(lastMatchingSoundAtMillis, now) + ")"));
        lines.add(Component.literal("Last rejection: " + lastRejectionReason));
        lines.add(Component.literal("Bearings: " + observations.size() + " | estimate: "
                + (estimate == null ? "none" : Math.round(estimate.confidence() * 100.0) + "%")));
        lines.add(Component.literal("3D coverage: " + search.coveragePercent()
                + "% (" + search.checkedCells() + "/" + search.totalCells()
                + "; route " + search.movementCheckedCells()
                + ", visible " + search.visibilityCheckedCells() + "), spacing "
                + search.spacingX() + "x" + search.spacingY() + "x" + search.spacingZ()
                + ", planner " + search.recommendedAction().name().toLowerCase(Locale.ROOT)
                + ", route segments " + searchCoverage.visitCount()
                + (search.gridSizeSafeguarded() ? ", grid safeguard active" : "")));
        DragonLairConfig config = ConfigManager.get().dragonLair;
        lines.add(Component.literal("Assumed lair size: " + config.assumedLairWidthBlocks
                + " wide x " + config.assumedLairHeightBlocks
                + " high (rotation-independent conservative footprint)"));
        lines.add(Component.literal("Waypoint: " + waypointStatus().getString()));
        lines.add(Component.literal("Calibration: " + calibrationSummary()));
        return List.copyOf(lines);
    }

    public void sendDiagnosticsToChat() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        for (Component line : diagnostics()) minecraft.player.sendSystemMessage(line);
    }

    /**
     * Replaces current bearings with three synthetic ones aimed at a point 84 east, 12 up and 68
     * north of the player. Their origins sit 36.8, 26.9 and 37.6 blocks apart pairwise, and their
     * timestamps are 2 s, 1 s and 0 s old, so they expire like real bearings.
     */
    public void runSelfTest() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        reset(false);
        Vec3 origin = minecraft.player.position();
        Vec3 target = origin.add(84.0, 12.0, -68.0);
        long now = System.currentTimeMillis();
        addSyntheticObservation(origin.add(-18.0, 0.0, 0.0), target, now - 2_000L);
        addSyntheticObservation(origin.add(16.0, 0.0, 14.0), target, now - 1_000L);
        addSyntheticObservation(origin.add(0.0, 0.0, -20.0), target, now);
        // Estimates with the configured spacing, so whether the self-test yields a result depends
        // on DragonLairTriangulator with that setting.
        estimate = DragonLairTriangulator.estimate(observations,
                ConfigManager.get().dragonLair.minimumSampleSpacingBlocks);
        testEstimate = estimate != null;
        if (estimate == null) {
            sendMessage("Detector self-test failed to produce an estimate.");
            return;
        }
        sendMessage(String.format(Locale.ROOT,
                "Self-test active: simulated target near X %.0f, Y %.0f, Z %.0f. Use /dragonlair reset when done.",
                target.x, target.y, target.z));
    }

    /**
     * Flips the logging flag and saves the config immediately, returning the new value.
     */
    public boolean toggleSoundLogging() {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        config.logDragonLikeSounds = !config.logDragonLikeSounds;
        ConfigManager.save();
        return config.logDragonLikeSounds;
    }

    /**
     * Integer block coordinates become the Vec3 directly; notify controls only the chat
     * confirmation.
     */
    public void setManualWaypoint(int x, int y, int z, boolean notify) {
        setActiveWaypoint(new Waypoint(new Vec3(x, y, z), WaypointSource.MANUAL,
                "manual command", System.currentTimeMillis()), notify);
    }

    /**
     * Moves the pending chat waypoint into the active slot; returns false and changes nothing when
     * none is pending.
     */
    public boolean acceptPendingChatWaypoint(boolean notify) {
        if (pendingChatWaypoint == null) {
            if (notify) sendMessage("No pending Dragon's Lair coordinates were found in visible chat.");
            return false;
        }
        Waypoint accepted = pendingChatWaypoint;
        pendingChatWaypoint = null;
        setActiveWaypoint(accepted, notify);
        return true;
    }

    public void clearWaypoint(boolean notify) {
        activeWaypoint = null;
        pendingChatWaypoint = null;
        if (notify) sendMessage("Dragon's Lair waypoint cleared.");
    }

    /**
     * The active waypoint wins over a pending one; the pending text tells the user the command to
     * accept it.
     */
    public Component waypointStatus() {
        if (activeWaypoint != null) {
            Vec3 position = activeWaypoint.position();
            return Component.literal(String.format(Locale.ROOT,
                    "%s at X %.0f Y %.0f Z %.0f.",
                    activeWaypoint.source().displayName(), position.x, position.y, position.z));
        }
        if (pendingChatWaypoint != null) {
            Vec3 position = pendingChatWaypoint.position();
            return Component.literal(String.format(Locale.ROOT,
                    "Pending visible-chat waypoint at X %.0f Y %.0f Z %.0f. Use /dragonlair waypoint accept.",
                    position.x, position.y, position.z));
        }
        return Component.literal("No Dragon's Lair waypoint is active.");
    }

    /**
     * Returns false without a player. Restarting re-anchors and clears every counter and the
     * per-sound maxima, so earlier results are lost.
     */
    public boolean startCalibration(boolean notify) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return false;
        calibrationAnchor = activeWaypoint == null ? minecraft.player.position()
                : activeWaypoint.position();
        calibrationActive = true;
        calibrationStartedAtMillis = System.currentTimeMillis();
        calibrationSamples = 0;
        calibrationMinimumDistance = Double.POSITIVE_INFINITY;
        calibrationMaximumDistance = 0.0;
        calibrationLastDistance = 0.0;
        calibrationLastSoundId = "none";
        calibrationMaximumBySound.clear();
        if (notify) {
            sendMessage(String.format(Locale.ROOT,
                    "Sound calibration started around X %.0f Y %.0f Z %.0f. Walk away until sounds stop.",
                    calibrationAnchor.x, calibrationAnchor.y, calibrationAnchor.z));
        }
        return true;
    }

    /**
     * Stopping keeps anchor and statistics, so the summary can still be shown and startCalibration
     * is needed to measure again.
     */
    public void stopCalibration(boolean notify) {
        calibrationActive = false;
        if (notify) sendMessage(calibrationSummary());
    }

    public void resetCalibration(boolean notify) {
        resetCalibrationState();
        if (notify) sendMessage("Sound-range calibration reset.");
    }

    public Component calibrationStatus() {
        return Component.literal(calibrationSummary());
    }

    /**
     * A null anchor means calibration never started or was reset; zero samples distinguishes
     * "started but heard nothing".
     */
    private String calibrationSummary() {
        if (calibrationAnchor == null) return "Sound calibration has not been started.";
        String range = calibrationSamples == 0
                ? "no matching sounds recorded"
                : String.format(Locale.ROOT, "%d sound(s), heard from %.1f to %.1f blocks; last %.1f blocks (%s)",
                        calibrationSamples, calibrationMinimumDistance, calibrationMaximumDistance,
                        calibrationLastDistance, calibrationLastSoundId);
        return "Sound calibration " + (calibrationActive ? "active: " : "stopped: ") + range + ".";
    }

    private void resetCalibrationState() {
        calibrationActive = false;
        calibrationAnchor = null;
        calibrationStartedAtMillis = 0L;
        calibrationSamples = 0;
        calibrationMinimumDistance = Double.POSITIVE_INFINITY;
        calibrationMaximumDistance = 0.0;
        calibrationLastDistance = 0.0;
        calibrationLastSoundId = "none";
        calibrationMaximumBySound.clear();
    }

    /**
     * Measures the player's distance to the anchor at the moment an accepted sound arrives, not
     * the distance to the sound. Example: anchor (0,64,0), player (30,64,40) gives 50.0, which
     * raises the maximum if greater and the per-ID maximum for that sound.
     */
    private void recordCalibration(String soundId, Vec3 playerPosition) {
        if (!calibrationActive || calibrationAnchor == null || playerPosition == null) return;
        double distance = playerPosition.distanceTo(calibrationAnchor);
        calibrationSamples++;
        calibrationMinimumDistance = Math.min(calibrationMinimumDistance, distance);
        calibrationMaximumDistance = Math.max(calibrationMaximumDistance, distance);
        calibrationLastDistance = distance;
        calibrationLastSoundId = soundId;
        calibrationMaximumBySound.merge(soundId, distance, Math::max);
    }

    /**
     * Runs only inside the Crystal Hollows with chat detection on. Section-sign formatting codes
     * are removed before parsing, and lines starting with "[Dragon Lair]" are skipped because
     * sendMessage and sendAlert use that prefix, so the feature's own coordinate messages are
     * never parsed back as waypoints.
     */
    private void onChatMessage(String message) {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        if (!config.enabled || !config.detectChatWaypoints || !inCrystalHollows || message == null) {
            return;
        }
        String stripped = message.replaceAll("§.", "").strip();
        if (stripped.startsWith("[Dragon Lair]")) return;
        Optional<DragonLairWaypointParser.Candidate> parsed = DragonLairWaypointParser.parse(stripped);
        if (parsed.isEmpty()) return;

        DragonLairWaypointParser.Candidate candidate = parsed.get();
        Waypoint waypoint = new Waypoint(new Vec3(candidate.x(), candidate.y(), candidate.z()),
                WaypointSource.CHAT, candidate.sourceText(), System.currentTimeMillis());
        // A candidate within one block of the active or pending waypoint is ignored, so repeated
        // chat lines do not re-alert.
        if (sameWaypoint(activeWaypoint, waypoint) || sameWaypoint(pendingChatWaypoint, waypoint)) {
            return;
        }
        // With auto-accept the candidate goes straight to the active slot with a notification;
        // otherwise it stays pending and an alert names the accept command.
        pendingChatWaypoint = waypoint;
        if (config.autoAcceptChatWaypoints) {
            pendingChatWaypoint = null;
            setActiveWaypoint(waypoint, true);
        } else {
            sendAlert(String.format(Locale.ROOT,
                    "Visible chat mentioned a lair near X %d Y %d Z %d. Use /dragonlair waypoint accept.",
                    candidate.x(), candidate.y(), candidate.z()));
        }
    }

    /**
     * Returns false when either side is null, and true when the two positions are within 1 block
     * of each other in 3D.
     */
    private static boolean sameWaypoint(Waypoint first, Waypoint second) {
        return first != null && second != null
                && first.position().distanceTo(second.position()) < 1.0;
    }

    /**
     * Setting an active waypoint always discards any pending one, whichever source it came from.
     */
    private void setActiveWaypoint(Waypoint waypoint, boolean notify) {
        activeWaypoint = waypoint;
        pendingChatWaypoint = null;
        if (notify) {
            Vec3 position = waypoint.position();
            sendMessage(String.format(Locale.ROOT, "%s set near X %.0f Y %.0f Z %.0f.",
                    waypoint.source().displayName(), position.x, position.y, position.z));
        }
    }

    /**
     * Replaces any previous waypoint with the player's position on entry and records in the detail
     * how far the old waypoint was from that point, for example "previous visible-chat waypoint
     * was 37 blocks away".
     */
    private void confirmLairEntry(Vec3 playerPosition) {
        String detail = activeWaypoint == null
                ? "visible Dragon's Lair location entry"
                : String.format(Locale.ROOT, "visible location entry; previous %s was %.0f blocks away",
                        activeWaypoint.source().displayName().toLowerCase(Locale.ROOT),
                        activeWaypoint.position().distanceTo(playerPosition));
        activeWaypoint = new Waypoint(playerPosition, WaypointSource.CONFIRMED,
                detail, System.currentTimeMillis());
        pendingChatWaypoint = null;
        sendAlert(String.format(Locale.ROOT,
                "DRAGON'S LAIR CONFIRMED at entry X %.0f Y %.0f Z %.0f.",
                playerPosition.x, playerPosition.y, playerPosition.z));
    }

    /**
     * Builds a bearing as a horizontal unit vector from origin to target. Example: an origin 18
     * blocks west of the player aiming at the self-test target gives deltaX 102, deltaZ -68,
     * length 122.6, so a direction of about (0.832, -0.555), with the target's Y stored as the
     * source height.
     */
    private void addSyntheticObservation(Vec3 origin, Vec3 target, long capturedAtMillis) {
        double deltaX = target.x - origin.x;
        double deltaZ = target.z - origin.z;
        double length = Math.hypot(deltaX, deltaZ);
        observations.add(new DragonLairTriangulator.Observation(
                origin.x, origin.z, deltaX / length, deltaZ / length,
                target.y, 1.0, capturedAtMillis));
    }

    /**
     * Pipeline: count every sound, classify dragon-like ones for diagnostics, drop them by area
     * and by accepted ID set, then validate coordinates and spacing before adding a bearing.
     * Calibration and the first-sound alert come before the coordinate and spacing checks, so
     * sounds later rejected still count there.
     */
    private void onSound(PlaySoundEvent sound) {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        Minecraft minecraft = Minecraft.getInstance();
        if (!config.enabled || minecraft.player == null || minecraft.level == null) return;

        long now = System.currentTimeMillis();
        String soundId = normalizeSoundId(sound.getSoundName());
        totalSoundsObserved++;
        lastSoundAtMillis = now;
        lastSoundId = soundId;
        boolean dragonLike = isDragonLikeCandidate(soundId);
        if (dragonLike) {
            dragonLikeSoundsObserved++;
            lastDragonLikeSoundAtMillis = now;
            lastDragonLikeSoundId = soundId;
            if (config.logDragonLikeSounds) {
                SkyBlockCompanionClient.LOGGER.info(
                        "Dragon Lair sound candidate: id={}, position={}, distance={}, volume={}, pitch={}, area={}",
                        soundId, sound.getLocation(), sound.getDistanceToPlayer(), sound.getVolume(),
                        sound.getPitch(), areaLabel());
            }
        }
        // When onlyInCrystalHollows is off this filter is skipped and accepted dragon sounds
        // anywhere become bearings.
        if (config.onlyInCrystalHollows && !inCrystalHollows) {
            if (dragonLike) lastRejectionReason = "dragon-like sound outside Crystal Hollows";
            return;
        }
        // A rejection reason is recorded only for dragon-like IDs, so ordinary world sounds never
        // overwrite the last useful reason; these rejections do not raise rejectedMatchingSounds.
        if (!isLairSound(soundId)) {
            if (dragonLike) lastRejectionReason = "dragon-like ID is not in the accepted wing/roar set";
            return;
        }
        matchingSoundsObserved++;
        lastMatchingSoundAtMillis = now;
        lastMatchingSoundId = soundId;
        recordCalibration(soundId, minecraft.player.position());
        if (!firstSoundNotificationSent) {
            firstSoundNotificationSent = true;
            sendAlert("DRAGON SOUND DETECTED — stop, note the direction, then move sideways for another bearing.");
        }

        double sourceX = sound.getLocation().getX();
        double sourceY = sound.getLocation().getY();
        double sourceZ = sound.getLocation().getZ();
        if (!Double.isFinite(sourceX) || !Double.isFinite(sourceY) || !Double.isFinite(sourceZ)) {
            rejectMatchedSound("non-finite source coordinates");
            return;
        }

        Vec3 origin = minecraft.player.position();
        // Only the horizontal offset forms the bearing; the source Y is kept separately in the
        // observation.
        double deltaX = sourceX - origin.x;
        double deltaZ = sourceZ - origin.z;
        double length = Math.hypot(deltaX, deltaZ);
        // Below a quarter block the XZ offset is too short to give a direction, and at zero the
        // division below would produce NaN.
        if (length < 0.25) {
            rejectMatchedSound("source too close to produce a stable bearing");
            return;
        }

        // Expired bearings are pruned first so an old bearing cannot block a new one through the
        // spacing check.
        pruneExpired(config);
        // Finds the stored bearing whose origin is horizontally nearest the player. Example with
        // spacing 20: a bearing taken at (100, 200) and the player at (110, 212) are 15.6 apart,
        // so the new sound is rejected.
        DragonLairTriangulator.Observation nearest = observations.stream()
                .min(Comparator.comparingDouble(observation -> Math.hypot(
                        observation.originX() - origin.x, observation.originZ() - origin.z)))
                .orElse(null);
        if (nearest != null && Math.hypot(nearest.originX() - origin.x, nearest.originZ() - origin.z)
                < config.minimumSampleSpacingBlocks) {
            rejectMatchedSound("player has not moved far enough from the nearest bearing");
            return;
        }

        // Fields passed in order: origin X and Z, unit direction X and Z, source Y, weight,
        // capture time.
        observations.add(new DragonLairTriangulator.Observation(origin.x, origin.z,
                deltaX / length, deltaZ / length, sourceY,
                DRAGON_GROWL.equals(soundId) ? 1.2 : 1.0, now));
        // Bearings are appended, so removing from the front keeps the newest maximumSamples
        // entries.
        while (observations.size() > config.maximumSamples) {
            observations.removeFirst();
        }
        // A real bearing clears the TEST label; the estimate is then recomputed over all stored
        // bearings.
        testEstimate = false;
        estimate = DragonLairTriangulator.estimate(observations, config.minimumSampleSpacingBlocks);
        lastRejectionReason = "none";
        // The sideways-movement hint is sent only when the first bearing of a set is captured.
        if (config.showChatUpdates && observations.size() == 1) {
            sendMessage("Bearing captured. Move at least "
                    + Math.round(config.minimumSampleSpacingBlocks)
                    + " blocks sideways and wait for another roar or wing flap.");
        }
        // Sent once per set: the estimate must reach notificationConfidence and the flag must
        // still be clear.
        if (estimate != null && config.showChatUpdates
                && !estimateNotificationSent && estimate.confidence() >= config.notificationConfidence) {
            estimateNotificationSent = true;
            Vec3 target = estimate.position();
            sendMessage(String.format(Locale.ROOT,
                    "Dragon's Lair triangulated near X %.0f, Y %.0f, Z %.0f (%.0f%% confidence).",
                    target.x, target.y, target.z, estimate.confidence() * 100.0));
        }
    }

    private void rejectMatchedSound(String reason) {
        rejectedMatchingSounds++;
        lastRejectionReason = reason;
    }

    /**
     * Null or blank IDs become "unknown"; others are trimmed, lower-cased and given the minecraft
     * namespace if they have none. Example: "ENTITY.ENDER_DRAGON.GROWL" becomes
     * "minecraft:entity.ender_dragon.growl".
     */
    private static String normalizeSoundId(String rawSoundId) {
        if (rawSoundId == null || rawSoundId.isBlank()) return "unknown";
        String normalized = rawSoundId.strip().toLowerCase(Locale.ROOT);
        return normalized.contains(":") ? normalized : "minecraft:" + normalized;
    }

    /**
     * Accepts an ID only if it names the ender dragon and also mentions flap, wing, growl or roar,
     * or ends in ".ambient". Example: "minecraft:entity.ender_dragon.flap" passes while
     * "minecraft:entity.ender_dragon.hurt" fails.
     */
    private static boolean isLairSound(String soundId) {
        String normalized = soundId.toLowerCase(Locale.ROOT);
        boolean dragonNamespace = normalized.contains("ender_dragon")
                || normalized.contains("enderdragon");
        if (!dragonNamespace) return false;
        return normalized.contains("flap") || normalized.contains("wing")
                || normalized.contains("growl") || normalized.contains("roar")
                || normalized.endsWith(".ambient");
    }

    /**
     * Broader test used only for counters, logging and rejection reasons: any ID containing
     * dragon, growl, roar, wing or flap. "minecraft:entity.ender_dragon.hurt" is dragon-like but
     * fails isLairSound, which produces the "not in the accepted set" reason.
     */
    private static boolean isDragonLikeCandidate(String soundId) {
        String normalized = soundId.toLowerCase(Locale.ROOT);
        return normalized.contains("dragon") || normalized.contains("growl")
                || normalized.contains("roar") || normalized.contains("wing")
                || normalized.contains("flap");
    }

    /**
     * Drops bearings older than sampleLifetimeSeconds and re-estimates only if something was
     * removed. Example with a 120-second lifetime: a bearing captured 121 s ago goes, the estimate
     * is recomputed, and if it becomes null the notification and TEST flags clear.
     */
    private void pruneExpired(DragonLairConfig config) {
        long cutoff = System.currentTimeMillis() - config.sampleLifetimeSeconds * 1_000L;
        if (observations.removeIf(observation -> observation.capturedAtMillis() < cutoff)) {
            estimate = DragonLairTriangulator.estimate(observations, config.minimumSampleSpacingBlocks);
            if (estimate == null) {
                estimateNotificationSent = false;
                testEstimate = false;
            }
        }
    }

    /**
     * Requires Skyblocker to report SkyBlock; then any value in either integration's HUD data
     * naming a Crystal Hollows sub-area counts.
     */
    private boolean isInCrystalHollows() {
        if (!integrations.skyblocker().isOnSkyBlock()) return false;
        return containsCrystalHollows(integrations.skyblocker().getHudData())
                || containsCrystalHollows(integrations.skyHanni().getHudData());
    }

    /**
     * Unlike the Crystal Hollows check, this has no SkyBlock precondition; any HUD value
     * mentioning the lair is enough.
     */
    private boolean isInDragonLair() {
        return containsDragonLair(integrations.skyblocker().getHudData())
                || containsDragonLair(integrations.skyHanni().getHudData());
    }

    /**
     * Reads the inCrystalHollows field, so it must run after that field is refreshed. HUD text
     * naming the Mithril Deposits or Mines of Divan wins; otherwise the player's X and Z are
     * tested against the fixed Mithril bounds.
     */
    private boolean isInMithrilDeposits(Minecraft minecraft) {
        if (!inCrystalHollows || minecraft.player == null) return false;
        if (containsMithrilDeposits(integrations.skyblocker().getHudData())
                || containsMithrilDeposits(integrations.skyHanni().getHudData())) {
            return true;
        }
        var position = minecraft.player.position();
        return DragonLairSearchCoverage.isInsideMithrilBounds(position.x, position.z);
    }

    /**
     * True if any value in the map matches; an empty map gives false.
     */
    private static boolean containsCrystalHollows(Map<String, Object> data) {
        return data.values().stream().anyMatch(DragonLairFeature::containsCrystalHollows);
    }

    /**
     * Substring matches for the named areas, but "jungle" must be the whole value so longer texts
     * that merely contain the word are not counted.
     */
    private static boolean containsCrystalHollows(Object value) {
        if (value == null) return false;
        String normalized = normalizeAreaText(value);
        return normalized.contains("crystal hollows") || normalized.contains("dragon's lair")
                || normalized.contains("dragon lair") || normalized.contains("mithril deposits")
                    || normalized.contains("mines of divan") || normalized.contains("goblin holdout")
                    || normalized.contains("precursor remnants") || normalized.contains("magma fields")
                    || normalized.equals("jungle");
    }

    private static boolean containsDragonLair(Map<String, Object> data) {
        return data.values().stream().anyMatch(value -> {
            String normalized = normalizeAreaText(value);
            return normalized.contains("dragon's lair") || normalized.contains("dragon lair");
        });
    }

    private static boolean containsMithrilDeposits(Map<String, Object> data) {
        return data.values().stream().anyMatch(value -> {
            String normalized = normalizeAreaText(value);
            return normalized.contains("mithril deposits") || normalized.contains("mines of divan");
        });
    }

    /**
     * Null becomes an empty string, which matches none of the area names; underscores and hyphens
     * become spaces, so "MITHRIL_DEPOSITS" normalizes to "mithril deposits".
     */
    private static String normalizeAreaText(Object value) {
        if (value == null) return "";
        return value.toString().strip().toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ');
    }

    /**
     * Returns where a sight line from start toward target ends: first shortened to the last loaded
     * point, then clipped by block colliders, ignoring fluids. Returns null without level or
     * player, when the start chunk is unloaded, when the loaded part is under one block long, or
     * if the raycast throws.
     */
    private static Vec3 traceVisibleEnd(Minecraft minecraft, Vec3 start, Vec3 target) {
        if (minecraft.level == null || minecraft.player == null || start == null || target == null) return null;
        Vec3 loadedEnd = loadedRayEnd(minecraft.level, start, target);
        if (loadedEnd == null || start.distanceToSqr(loadedEnd) < 1.0) return null;
        try {
            HitResult hit = minecraft.level.clip(new ClipContext(start, loadedEnd, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, minecraft.getCameraEntity() == null
                            ? minecraft.player : minecraft.getCameraEntity()));
            return hit.getType() == HitResult.Type.MISS ? loadedEnd : hit.getLocation();
        } catch (RuntimeException | LinkageError error) {
            return null;
        }
    }

    /**
     * Samples the segment about every 8 blocks and stops at the last loaded sample before the
     * first unloaded chunk. Example: a 20-block ray gives 3 samples at thirds of the way; if the
     * second is unloaded the first sample, about 6.7 blocks out, is returned, and if all are
     * loaded the target itself is.
     */
    private static Vec3 loadedRayEnd(ClientLevel level, Vec3 start, Vec3 target) {
        if (!level.hasChunkAt(BlockPos.containing(start.x, start.y, start.z))) return null;
        double distance = start.distanceTo(target);
        int samples = Math.max(1, (int) Math.ceil(distance / 8.0));
        Vec3 lastLoaded = start;
        for (int sample = 1; sample <= samples; sample++) {
            Vec3 position = start.lerp(target, sample / (double) samples);
            if (!level.hasChunkAt(BlockPos.containing(position.x, position.y, position.z))) {
                return lastLoaded;
            }
            lastLoaded = position;
        }
        return target;
    }


    /**
     * putIfAbsent keeps the first position where each area name was seen; later visits never move
     * the landmark.
     */
    private void recordObservedAreaLandmark(Vec3 playerPosition) {
        if (playerPosition == null || !inCrystalHollows) return;
        recognizedAreaName(integrations.skyblocker().getHudData())
                .or(() -> recognizedAreaName(integrations.skyHanni().getHudData()))
                .ifPresent(name -> observedAreaLandmarks.putIfAbsent(name, playerPosition));
    }

    /**
     * Values are checked in map order, and within one value the names are tried from the lair
     * outward, so a text mentioning both the lair and the Mithril Deposits yields "Dragon's Lair".
     * Jungle matches as the whole text or as its last word.
     */
    private static Optional<String> recognizedAreaName(Map<String, Object> data) {
        for (Object value : data.values()) {
            String normalized = normalizeAreaText(value);
            if (normalized.contains("dragon's lair") || normalized.contains("dragon lair")) return Optional.of("Dragon's Lair");
            if (normalized.contains("mines of divan")) return Optional.of("Mines of Divan");
            if (normalized.contains("mithril deposits")) return Optional.of("Mithril Deposits");
            if (normalized.contains("crystal nucleus")) return Optional.of("Crystal Nucleus");
            if (normalized.contains("goblin holdout")) return Optional.of("Goblin Holdout");
            if (normalized.contains("precursor remnants")) return Optional.of("Precursor Remnants");
            if (normalized.contains("magma fields")) return Optional.of("Magma Fields");
            if (normalized.equals("jungle") || normalized.endsWith(" jungle")) return Optional.of("Jungle");
        }
        return Optional.empty();
    }

    public void openCoveragePreview(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new DragonLairCoveragePreviewScreen(parent, this));
    }

    /**
     * Gathers data for the preview screen: the full coverage preview, player position and facing
     * (defaulting to +Z with no player), the recommended cell index or -1 when none, and landmarks
     * in order of observed areas, active waypoint, estimate, then Skyblocker waypoints.
     */
    CoveragePreviewData coveragePreviewData() {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 playerPosition = minecraft.player == null ? null : minecraft.player.position();
        Vec3 playerFacing = minecraft.player == null
                ? new Vec3(0.0, 0.0, 1.0) : minecraft.player.getViewVector(1.0F);
        DragonLairSearchCoverage.SearchSnapshot snapshot =
                searchCoverage.snapshot(config, playerPosition);
        ArrayList<PreviewLandmark> landmarks = new ArrayList<>();
        observedAreaLandmarks.forEach((name, position) -> landmarks.add(
                new PreviewLandmark(name, position, "Observed location entry")));
        if (activeWaypoint != null) {
            landmarks.add(new PreviewLandmark(activeWaypoint.source().displayName(),
                    activeWaypoint.position(), "Active safe waypoint"));
        }
        if (estimate != null) {
            landmarks.add(new PreviewLandmark("Sound estimate", estimate.position(),
                    "Triangulated estimate"));
        }
        // Add up to 64 Skyblocker orientation waypoints as landmarks.
        integrations.skyblocker().getCrystalHollowsOrientationWaypoints()
                .stream().limit(64L)
                .forEach(waypoint -> landmarks.add(new PreviewLandmark(
                waypoint.name(), waypoint.position(), "Skyblocker: " + waypoint.group())));
        int recommendedIndex = snapshot.recommendedUnchecked() == null
                ? -1 : snapshot.recommendedUnchecked().index();
        return new CoveragePreviewData(searchCoverage.preview(config),
                playerPosition, playerFacing, recommendedIndex,
                snapshot.recommendedAction(), List.copyOf(landmarks));
    }

    /**
     * Coverage boxes are drawn before the waypoint marker on each world render.
     */
    private void renderWorld(SkyHanniRenderWorldEvent event) {
        renderSearchCoverage(event);
        renderWaypoint(event);
    }

    /**
     * Draws translucent boxes over unchecked cells the coverage model considers visible from here,
     * only inside the Mithril Deposits with no screen open. The recommended cell is drawn at 1.65
     * times the configured opacity (0.3 becomes 0.495) and outlined, blue for LOOK and green
     * otherwise.
     */
    private void renderSearchCoverage(SkyHanniRenderWorldEvent event) {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        Minecraft minecraft = Minecraft.getInstance();
        if (!config.enabled || !config.trackSearchCoverage || !config.showUnsearchedAreaGlow
                || !inMithrilDeposits || minecraft.player == null || minecraft.level == null
                || minecraft.gui.screen() != null) return;
        Vec3 playerPosition = minecraft.player.position();
        DragonLairSearchCoverage.SearchSnapshot snapshot =
                searchCoverage.snapshot(config, playerPosition);
        List<DragonLairSearchCoverage.SearchCell> visibleCells =
                searchCoverage.visibleUncheckedCells(config, playerPosition, snapshot);
        if (visibleCells.isEmpty()) return;
        DragonLairSearchCoverage.SearchCell recommended = snapshot.recommendedUnchecked();
        boolean recommendLook = snapshot.recommendedAction()
                == DragonLairSearchCoverage.SearchAction.LOOK;
        Color fill = new Color(74, 230, 128, 150);
        Color edge = recommendLook
                ? new Color(91, 208, 255, 225) : new Color(105, 255, 158, 205);
        for (DragonLairSearchCoverage.SearchCell cell : visibleCells) {
            boolean isRecommended = recommended != null && recommended.index() == cell.index();
            // Each cell's box spans its center plus or minus its half sizes on every axis.
            AABB area = new AABB(
                    cell.centerX() - cell.halfSizeX(), cell.centerY() - cell.halfSizeY(),
                    cell.centerZ() - cell.halfSizeZ(), cell.centerX() + cell.halfSizeX(),
                    cell.centerY() + cell.halfSizeY(), cell.centerZ() + cell.halfSizeZ());
            float opacity = (float) config.searchGlowOpacity * (isRecommended ? 1.65F : 1.0F);
            WorldRenderUtils.INSTANCE.drawFilledBoundingBox(event, area, fill,
                    opacity, false, true);
            if (isRecommended) {
                WorldRenderUtils.INSTANCE.drawHitbox(event, area, edge, 2, true);
            }
        }
        // The label appears only within 150 blocks of the recommended cell and floats 1.2 blocks
        // above its top face.
        if (recommended != null && playerPosition.distanceTo(recommended.position()) <= 150.0) {
            WorldRenderUtils.INSTANCE.drawString(event,
                    new LorenzVec(recommended.centerX(),
                            recommended.centerY() + recommended.halfSizeY() + 1.2, recommended.centerZ()),
                    Component.literal(recommendLook
                            ? "Look here: up to " + snapshot.recommendedGain() + " placements"
                            : "Next viewpoint: up to " + snapshot.recommendedGain() + " placements"),
                    true, recommendLook
                            ? new Color(105, 216, 255) : new Color(116, 255, 169),
                    0.85, true, 0.0F, 128);
        }
    }

    /**
     * Draws a 1.4-block cube centered on the active waypoint, colored green for confirmed, blue
     * for chat and amber for manual, with its source name 1.8 blocks above the center.
     */
    private void renderWaypoint(SkyHanniRenderWorldEvent event) {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        Minecraft minecraft = Minecraft.getInstance();
        Waypoint waypoint = activeWaypoint;
        if (!config.enabled || !config.showWaypointMarker || waypoint == null
                || !inCrystalHollows || minecraft.player == null
                || minecraft.level == null || minecraft.gui.screen() != null) return;

        Vec3 position = waypoint.position();
        Color color = waypoint.source() == WaypointSource.CONFIRMED
                ? new Color(105, 255, 158)
                : waypoint.source() == WaypointSource.CHAT
                        ? new Color(112, 219, 255) : new Color(255, 211, 106);
        AABB marker = new AABB(position.x - 0.7, position.y - 0.7, position.z - 0.7,
                position.x + 0.7, position.y + 0.7, position.z + 0.7);
        WorldRenderUtils.INSTANCE.drawFilledBoundingBox(event, marker, color, 0.13F, false, true);
        WorldRenderUtils.INSTANCE.drawHitbox(event, marker, color, 2, true);
        WorldRenderUtils.INSTANCE.drawString(event,
                new LorenzVec(position.x, position.y + 1.8, position.z),
                Component.literal(waypoint.source().displayName()), true, color,
                1.0, true, 0.0F, 256);
    }

    /**
     * Skipped while the layout editor is open, because the editor draws renderLayoutPreview
     * instead. The pose push and pop sit in try/finally so the matrix stack stays balanced even if
     * drawing throws.
     */
    private void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        Minecraft minecraft = Minecraft.getInstance();
        if (!config.enabled || !config.showHud || minecraft.player == null || minecraft.level == null) {
            return;
        }
        if (minecraft.gui.screen() instanceof HudLayoutEditorScreen) return;
        if (config.onlyInCrystalHollows && !inCrystalHollows) return;
        if (config.hideWithDebugScreen && minecraft.debugEntries.isOverlayVisible()) return;

        Font font = minecraft.font;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(config.hudX, config.hudY);
            pose.scale((float) config.hudScale, (float) config.hudScale);
            renderPanel(graphics, font, minecraft.player.position(), minecraft.player.getYRot(), config);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * The panel frame is sized before content is drawn, from whether an estimate or a waypoint
     * target will be shown. States in order: waypoint when no estimate, no bearings, bearings
     * without an estimate, full estimate view.
     */
    private void renderPanel(GuiGraphicsExtractor graphics, Font font, Vec3 playerPosition,
            float playerYaw, DragonLairConfig config) {
        DragonLairSearchCoverage.SearchSnapshot search =
                searchCoverage.snapshot(config, playerPosition);
        Waypoint waypointTarget = estimate == null ? activeWaypoint : null;
        int panelHeight = panelHeight(config, estimate != null || waypointTarget != null);
        renderPanelFrame(graphics, font, panelHeight);

        if (waypointTarget != null) {
            renderWaypointPanel(graphics, font, playerPosition, playerYaw, config, search, waypointTarget);
            return;
        }
        if (observations.isEmpty()) {
            // Colors are ARGB with full alpha; green while already in the search area, amber
            // otherwise.
            int stateColor = inMithrilDeposits ? 0xFF72E39B : 0xFFFFD36A;
            String state = inMithrilDeposits
                    ? "SEARCHING • Mithril Deposits"
                    : "MOVE TO MITHRIL DEPOSITS";
            graphics.text(font, Component.literal(state), 8, 24, stateColor, true);
            if (config.showSearchSessionStats) {
                renderSearchSessionLines(graphics, font, search, playerPosition, playerYaw, 39);
            } else {
                graphics.text(font, Component.literal("Listening for roars and wing flaps."),
                        8, 39, 0xFF8DDBFF, false);
                graphics.text(font, Component.literal("Look around first; move only when the planner says MOVE."),
                        8, 54, 0xFFAAB4C4, false);
            }
            return;
        }
        if (estimate == null) {
            // A single bearing is shown as "1 / 2" because at least two bearings are needed for an
            // estimate.
            String bearingText = observations.size() == 1
                    ? "1 / 2 bearings captured"
                    : observations.size() + " bearings captured";
            graphics.text(font, Component.literal(bearingText),
                    8, 24, 0xFF8DDBFF, true);
            graphics.text(font, Component.literal("Move sideways " + Math.round(config.minimumSampleSpacingBlocks)
                    + "+ blocks."), 8, 39, 0xFFE7EDF7, false);
            if (config.showSearchSessionStats) {
                renderCompactCoverageLine(graphics, font, search, 54);
                graphics.text(font, Component.literal("Wait for another roar or wing flap."),
                        8, 69, 0xFFAAB4C4, false);
            } else {
                graphics.text(font, Component.literal("Wait for another roar or wing flap."),
                        8, 54, 0xFFAAB4C4, false);
            }
            return;
        }

        TargetDirection direction = targetDirection(playerPosition, playerYaw, estimate.position());
        int confidencePercent = (int) Math.round(estimate.confidence() * 100.0);
        // Confidence of 75% or more is green, 50–74% amber, below 50% orange; 0.62 rounds to 62
        // and is amber.
        int confidenceColor = confidencePercent >= 75 ? 0xFF72E39B
                : confidencePercent >= 50 ? 0xFFFFD36A : 0xFFFF9A68;
        String targetText = direction.arrow() + "  " + direction.cardinal() + "  •  "
                + Math.round(direction.distance()) + " blocks";
        graphics.text(font, Component.literal(targetText), 8, 23, 0xFFE7EDF7, true);

        String confidenceText = (testEstimate ? "TEST " : "") + "Confidence " + confidencePercent + "%";
        String sampleText = observations.size() + " samples  •  "
                + Math.round(estimate.baseline()) + " block span";
        graphics.text(font, Component.literal(confidenceText), 8, 38, confidenceColor, false);
        // Right-aligned to the panel's inner edge, but never left of x = 8 when the text is wider
        // than the panel.
        graphics.text(font, Component.literal(sampleText),
                Math.max(8, PANEL_WIDTH - 8 - font.width(sampleText)), 38, 0xFFAAB4C4, false);

        int barWidth = PANEL_WIDTH - 16;
        // The bar is 228 pixels wide; confidence 0.62 fills round(141.36) = 141. The clamp keeps
        // at least 1 pixel even at zero and caps at the full width.
        int filledWidth = Math.clamp((int) Math.round(barWidth * estimate.confidence()), 1, barWidth);
        graphics.fill(8, 51, PANEL_WIDTH - 8, 55, 0xFF263142);
        graphics.fill(8, 51, 8 + filledWidth, 55, confidenceColor);

        graphics.text(font, Component.literal("Turn " + direction.turnInstruction()),
                8, 61, 0xFF8DDBFF, false);

        // Rows below y = 75 are stacked: the coordinate row takes 25 pixels, then the stats rows
        // sit at +6 and +20, which is what panelHeight reserves.
        int footerY = 75;
        if (config.showEstimatedCoordinates) {
            Vec3 target = estimate.position();
            graphics.fill(7, footerY, PANEL_WIDTH - 7, footerY + 1, 0xFF44321D);
            graphics.text(font, Component.literal(String.format(Locale.ROOT,
                    "Target  X %.0f   Y %.0f   Z %.0f", target.x, target.y, target.z)),
                    8, footerY + 5, 0xFFFFD36A, true);
            footerY += 25;
        }
        if (config.showSearchSessionStats) {
            graphics.fill(7, footerY, PANEL_WIDTH - 7, footerY + 1, 0xFF263142);
            renderCompactCoverageLine(graphics, font, search, footerY + 6);
            graphics.text(font, Component.literal(recommendation(search)),
                    8, footerY + 20, 0xFFAAB4C4, false);
        }
    }

    /**
     * Same layout as the estimate view, but the bar is filled completely in the source color since
     * a waypoint has no confidence value.
     */
    private void renderWaypointPanel(GuiGraphicsExtractor graphics, Font font, Vec3 playerPosition,
            float playerYaw, DragonLairConfig config,
            DragonLairSearchCoverage.SearchSnapshot search, Waypoint waypoint) {
        TargetDirection direction = targetDirection(playerPosition, playerYaw, waypoint.position());
        int sourceColor = waypoint.source() == WaypointSource.CONFIRMED ? 0xFF72E39B
                : waypoint.source() == WaypointSource.CHAT ? 0xFF8DDBFF : 0xFFFFD36A;
        String targetText = direction.arrow() + "  " + direction.cardinal() + "  •  "
                + Math.round(direction.distance()) + " blocks";
        graphics.text(font, Component.literal(targetText), 8, 23, 0xFFE7EDF7, true);
        graphics.text(font, Component.literal(waypoint.source().displayName()),
                8, 38, sourceColor, true);
        String verified = waypoint.source() == WaypointSource.CONFIRMED
                ? "visible location confirmed" : "player-provided coordinates";
        graphics.text(font, Component.literal(verified),
                Math.max(8, PANEL_WIDTH - 8 - font.width(verified)), 38, 0xFFAAB4C4, false);
        graphics.fill(8, 51, PANEL_WIDTH - 8, 55, 0xFF263142);
        graphics.fill(8, 51, PANEL_WIDTH - 8, 55, sourceColor);
        graphics.text(font, Component.literal("Turn " + direction.turnInstruction()),
                8, 61, 0xFF8DDBFF, false);

        int footerY = 75;
        if (config.showEstimatedCoordinates) {
            Vec3 target = waypoint.position();
            graphics.fill(7, footerY, PANEL_WIDTH - 7, footerY + 1, 0xFF44321D);
            graphics.text(font, Component.literal(String.format(Locale.ROOT,
                    "Waypoint  X %.0f   Y %.0f   Z %.0f", target.x, target.y, target.z)),
                    8, footerY + 5, sourceColor, true);
            footerY += 25;
        }
        if (config.showSearchSessionStats) {
            graphics.fill(7, footerY, PANEL_WIDTH - 7, footerY + 1, 0xFF263142);
            renderCompactCoverageLine(graphics, font, search, footerY + 6);
            graphics.text(font, Component.literal(recommendation(search)),
                    8, footerY + 20, 0xFFAAB4C4, false);
        }
    }

    /**
     * Three rows spaced 15 pixels apart: coverage, next point with elapsed search time, and the
     * recommendation, drawn red when hostile volume reads exactly 0.
     */
    private void renderSearchSessionLines(GuiGraphicsExtractor graphics, Font font,
            DragonLairSearchCoverage.SearchSnapshot search, Vec3 playerPosition,
            float playerYaw, int startY) {
        renderCompactCoverageLine(graphics, font, search, startY);
        String routeText = nextSearchPointText(search, playerPosition, playerYaw)
                + "  •  " + formatDuration(search.elapsedSeconds(System.currentTimeMillis()));
        graphics.text(font, Component.literal(routeText), 8, startY + 15, 0xFFAAB4C4, false);
        int color = hostileVolumePercent == 0 ? 0xFFFF7777 : 0xFF8DDBFF;
        graphics.text(font, Component.literal(recommendation(search)), 8, startY + 30, color, false);
    }

    /**
     * With no recommended cell or no player position it reports the grid as exhausted. A height
     * difference under 2.5 blocks reads "level"; a cell at Y 80 with the player at Y 64 reads "16
     * up". LOOK gives a turn instruction, MOVE gives horizontal-plus-vertical distance.
     */
    private static String nextSearchPointText(
            DragonLairSearchCoverage.SearchSnapshot search, Vec3 playerPosition, float playerYaw) {
        DragonLairSearchCoverage.SearchCell next = search.recommendedUnchecked();
        if (next == null || playerPosition == null) {
            return "Grid exhausted";
        }
        double verticalDelta = next.centerY() - playerPosition.y;
        String vertical = Math.abs(verticalDelta) < 2.5 ? "level"
                : Math.round(Math.abs(verticalDelta)) + (verticalDelta > 0.0 ? " up" : " down");
        if (search.recommendedAction() == DragonLairSearchCoverage.SearchAction.LOOK) {
            TargetDirection direction = targetDirection(playerPosition, playerYaw, next.position());
            return "LOOK " + direction.turnInstruction() + "  •  " + vertical
                    + "  •  up to " + search.recommendedGain();
        }
        return "MOVE " + Math.round(playerPosition.distanceTo(next.position())) + " blocks  •  "
                + vertical + "  •  up to " + search.recommendedGain();
    }

    private void renderCompactCoverageLine(GuiGraphicsExtractor graphics, Font font,
            DragonLairSearchCoverage.SearchSnapshot search, int y) {
        // Remaining is clamped at zero so it never shows a negative count.
        String text = "Coverage " + search.coveragePercent() + "%  •  "
                + search.checkedCells() + "/" + search.totalCells() + "  •  remaining "
                + Math.max(0, search.totalCells() - search.checkedCells());
        graphics.text(font, Component.literal(text), 8, y, 0xFF72E39B, false);
    }

    /**
     * First matching rule wins: area requirements, then muted hostile volume, then estimate,
     * waypoint, pending chat waypoint and bearings, and only then the planner's action and
     * coverage level.
     */
    private String recommendation(DragonLairSearchCoverage.SearchSnapshot search) {
        if (!inCrystalHollows) return "Enter the Crystal Hollows.";
        if (!inMithrilDeposits) return "Enter the Mithril Deposits quadrant.";
        if (hostileVolumePercent == 0) return "Enable Hostile Creatures volume.";
        if (estimate != null) {
            return testEstimate
                    ? "Self-test target; reset after checking HUD."
                    : "Follow the triangulated target.";
        }
        if (activeWaypoint != null) {
            return activeWaypoint.source() == WaypointSource.CONFIRMED
                    ? "Lair entry confirmed; waypoint saved for this lobby."
                    : "Follow the visible-chat or manual waypoint.";
        }
        if (pendingChatWaypoint != null) return "Chat coordinates found; accept the pending waypoint.";
        if (!observations.isEmpty()) return "Move sideways and wait for another sound.";
        if (search.recommendedAction() == DragonLairSearchCoverage.SearchAction.COMPLETE) {
            return "Grid exhausted under current dimensions; no modeled placement remains.";
        }
        if (search.recommendedAction() == DragonLairSearchCoverage.SearchAction.LOOK) {
            return "Turn toward the blue-edged point; do not travel there.";
        }
        if (search.coveragePercent() >= 85) {
            return "Few placements remain; move to the next-best viewpoint.";
        }
        return "Move only on MOVE; perform a slow panorama at each viewpoint.";
    }

    /**
     * Draws fixed sample values with the estimate layout so the editor shows the tallest panel the
     * current config can produce; its pose handling mirrors render.
     */
    private void renderLayoutPreview(GuiGraphicsExtractor graphics, Minecraft minecraft) {
        DragonLairConfig config = ConfigManager.get().dragonLair;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(config.hudX, config.hudY);
            pose.scale((float) config.hudScale, (float) config.hudScale);
            int panelHeight = panelHeight(config, true);
            renderPanelFrame(graphics, minecraft.font, panelHeight);
            String targetText = "↗  NE  •  146 blocks";
            String sampleText = "3 samples  •  42 block span";
            graphics.text(minecraft.font, Component.literal(targetText),
                    8, 23, 0xFFE7EDF7, true);
            graphics.text(minecraft.font, Component.literal("Confidence 78%"),
                    8, 38, 0xFF72E39B, false);
            graphics.text(minecraft.font, Component.literal(sampleText),
                    Math.max(8, PANEL_WIDTH - 8 - minecraft.font.width(sampleText)),
                    38, 0xFFAAB4C4, false);
            graphics.fill(8, 51, PANEL_WIDTH - 8, 55, 0xFF263142);
            graphics.fill(8, 51, 8 + (int) Math.round((PANEL_WIDTH - 16) * 0.78), 55, 0xFF72E39B);
            graphics.text(minecraft.font, Component.literal("Turn 31° right"),
                    8, 61, 0xFF8DDBFF, false);
            int footerY = 75;
            if (config.showEstimatedCoordinates) {
                graphics.fill(7, footerY, PANEL_WIDTH - 7, footerY + 1, 0xFF44321D);
                graphics.text(minecraft.font, Component.literal("Target  X 706   Y 120   Z 344"),
                        8, footerY + 5, 0xFFFFD36A, true);
                footerY += 25;
            }
            if (config.showSearchSessionStats) {
                graphics.fill(7, footerY, PANEL_WIDTH - 7, footerY + 1, 0xFF263142);
                graphics.text(minecraft.font, Component.literal("3D coverage 43%  •  120/280 points"),
                        8, footerY + 6, 0xFF72E39B, false);
                graphics.text(minecraft.font, Component.literal("Sweep caverns; follow the best green point."),
                        8, footerY + 20, 0xFFAAB4C4, false);
            }
        } finally {
            pose.popMatrix();
        }
    }


    /**
     * Without a target: 86 pixels with stats, 76 without. With one: 76, or 101 with coordinates,
     * plus 31 for stats, so 132 with both.
     */
    private static int panelHeight(DragonLairConfig config, boolean hasEstimate) {
        if (!hasEstimate) return config.showSearchSessionStats ? 86 : 76;
        int height = config.showEstimatedCoordinates ? 101 : 76;
        if (config.showSearchSessionStats) height += 31;
        return height;
    }

    /**
     * Background, a 2-pixel top accent, one-pixel side and bottom borders, and a title band from y
     * = 2 to 18 behind the title.
     */
    private static void renderPanelFrame(GuiGraphicsExtractor graphics, Font font, int panelHeight) {
        graphics.fill(0, 0, PANEL_WIDTH, panelHeight, 0xE30A0F18);
        graphics.fill(0, 0, PANEL_WIDTH, 2, 0xFFF1B84A);
        graphics.fill(0, panelHeight - 1, PANEL_WIDTH, panelHeight, 0xFF6F4A1C);
        graphics.fill(0, 0, 1, panelHeight, 0xFF6F4A1C);
        graphics.fill(PANEL_WIDTH - 1, 0, PANEL_WIDTH, panelHeight, 0xFF6F4A1C);
        graphics.fill(1, 2, PANEL_WIDTH - 1, 18, 0xE02A1B0D);
        graphics.text(font, Component.literal("Dragon's Lair Finder"), 7, 5, 0xFFFFD36A, true);
    }

    /**
     * A null player position is passed through when there is no player, leaving the coverage code
     * to handle it.
     */
    private DragonLairSearchCoverage.SearchSnapshot currentSearchSnapshot() {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 player = minecraft.player == null ? null : minecraft.player.position();
        return searchCoverage.snapshot(ConfigManager.get().dragonLair, player);
    }

    /**
     * The most specific known area is reported first.
     */
    private String areaLabel() {
        if (inDragonLair) return "Dragon's Lair";
        if (inMithrilDeposits) return "Mithril Deposits";
        if (inCrystalHollows) return "Crystal Hollows";
        return "outside Crystal Hollows";
    }

    private void resetDiagnostics() {
        totalSoundsObserved = 0L;
        dragonLikeSoundsObserved = 0L;
        matchingSoundsObserved = 0L;
        rejectedMatchingSounds = 0L;
        lastSoundAtMillis = 0L;
        lastDragonLikeSoundAtMillis = 0L;
        lastMatchingSoundAtMillis = 0L;
        lastSoundId = "none";
        lastDragonLikeSoundId = "none";
        lastMatchingSoundId = "none";
        lastRejectionReason = "none";
    }

    /**
     * Reads the hostile-creatures volume through reflection using the SoundSource enum and the
     * options' getSoundSourceVolume method; the 0–1 value becomes a clamped percent, so 0.754
     * gives 75. Any lookup or linkage failure, or a non-numeric result, gives -1.
     */
    private static int readHostileVolumePercent(Minecraft minecraft) {
        try {
            Class<?> soundSourceClass = Class.forName("net.minecraft.sounds.SoundSource");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Object hostile = Enum.valueOf(soundSourceClass.asSubclass(Enum.class), "HOSTILE");
            Method method = minecraft.options.getClass()
                    .getMethod("getSoundSourceVolume", soundSourceClass);
            Object value = method.invoke(minecraft.options, hostile);
            if (!(value instanceof Number number)) return -1;
            return Math.clamp((int) Math.round(number.doubleValue() * 100.0), 0, 100);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return -1;
        }
    }

    /**
     * Non-positive timestamps mean the event never happened; negative ages clamp to 0. Example:
     * 12,500 ms ago gives "12s ago".
     */
    private static String ageText(long timestamp, long now) {
        if (timestamp <= 0L) return "never";
        return Math.max(0L, (now - timestamp) / 1_000L) + "s ago";
    }

    /**
     * Minutes are not capped at an hour: 125 gives "02:05" and 6000 gives "100:00".
     */
    private static String formatDuration(long seconds) {
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, remainder);
    }

    /**
     * Display names are reused in chat, status lines, the HUD and world labels; render code picks
     * colors by comparing against these constants.
     */
    private enum WaypointSource {
        MANUAL("Manual waypoint"),
        CHAT("Visible-chat waypoint"),
        CONFIRMED("Confirmed Dragon's Lair");

        private final String displayName;

        WaypointSource(String displayName) {
            this.displayName = displayName;
        }

        String displayName() { return displayName; }
    }

    /**
     * Creation time and detail are stored alongside position and source; only position and source
     * drive display.
     */
    private record Waypoint(Vec3 position, WaypointSource source, String detail, long createdAtMillis) {}

    /**
     * Precomputed HUD strings plus horizontal distance for one target, built by targetDirection.
     */
    private record TargetDirection(String arrow, String cardinal, double distance, String turnInstruction) {}


    /**
     * Layout-editor view of the panel that reads and writes position, scale and visibility
     * straight in the config; positions are clamped to non-negative, and bounds always use the
     * estimate-sized height.
     */
    private final class DragonLairLayoutElement implements HudLayoutElement {
        @Override
        public String id() { return "dragon_lair/finder"; }

        @Override
        public Component name() { return Component.literal("Dragon's Lair Finder"); }

        @Override
        public Component group() { return Component.literal("Dragon's Lair"); }

        @Override
        public Component description() {
            return Component.literal("Direction, triangulation, and search-coverage panel");
        }

        @Override
        public boolean enabled() { return ConfigManager.get().dragonLair.showHud; }

        @Override
        public void setEnabled(boolean enabled) { ConfigManager.get().dragonLair.showHud = enabled; }

        @Override
        public int x() { return ConfigManager.get().dragonLair.hudX; }

        @Override
        public int y() { return ConfigManager.get().dragonLair.hudY; }

        @Override
        public float scale() { return (float) ConfigManager.get().dragonLair.hudScale; }

        @Override
        public void setPosition(int x, int y) {
            DragonLairConfig config = ConfigManager.get().dragonLair;
            config.hudX = Math.max(0, x);
            config.hudY = Math.max(0, y);
        }

        @Override
        public void resetPosition() {
            DragonLairConfig config = ConfigManager.get().dragonLair;
            config.hudX = 12;
            config.hudY = 52;
        }

        @Override
        public Bounds bounds(Minecraft minecraft) {
            DragonLairConfig config = ConfigManager.get().dragonLair;
            return new Bounds(config.hudX, config.hudY,
                    (int) Math.ceil(PANEL_WIDTH * config.hudScale),
                    (int) Math.ceil(panelHeight(config, true) * config.hudScale));
        }

        @Override
        public void renderPreview(GuiGraphicsExtractor graphics, Minecraft minecraft) {
            renderLayoutPreview(graphics, minecraft);
        }
    }

    /**
     * Compass bearing uses atan2(dx, -dz) so 0° is north (-Z) and 90° is east (+X); adding 180 to
     * the game yaw gives the player's heading on the same scale, and positive relative angles mean
     * right. Example: facing south (yaw 0, heading 180) with the target due east gives bearing 90,
     * relative -90, so "←" and "90° left".
     */
    private static TargetDirection targetDirection(Vec3 player, float playerYaw, Vec3 target) {
        double deltaX = target.x - player.x;
        double deltaZ = target.z - player.z;
        double distance = Math.hypot(deltaX, deltaZ);
        double bearing = wrapDegrees(Math.toDegrees(Math.atan2(deltaX, -deltaZ)));
        double playerHeading = wrapDegrees(playerYaw + 180.0);
        double relative = wrapSignedDegrees(bearing - playerHeading);
        return new TargetDirection(arrow(relative), cardinal(bearing), distance,
                turnInstruction(relative));
    }

    /**
     * Eight 45-degree sectors centered on straight ahead; a boundary value such as 22.5 falls into
     * the next clockwise sector, giving "↗".
     */
    private static String arrow(double relative) {
        if (relative < -157.5 || relative >= 157.5) return "↓";
        if (relative < -112.5) return "↙";
        if (relative < -67.5) return "←";
        if (relative < -22.5) return "↖";
        if (relative < 22.5) return "↑";
        if (relative < 67.5) return "↗";
        if (relative < 112.5) return "→";
        return "↘";
    }

    /**
     * Rounds to the nearest 45 degrees and wraps: 100° rounds to 2 for "E", and 350° rounds to 8,
     * which wraps to 0 for "N".
     */
    private static String cardinal(double bearing) {
        String[] names = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
        int index = Math.floorMod((int) Math.round(bearing / 45.0), names.length);
        return names[index];
    }

    /**
     * Within 8 degrees counts as straight ahead and 172 or more as around; -31.4 gives "31° left".
     */
    private static String turnInstruction(double relative) {
        double absolute = Math.abs(relative);
        if (absolute <= 8.0) return "straight ahead";
        if (absolute >= 172.0) return "around";
        return Math.round(absolute) + "° " + (relative < 0.0 ? "left" : "right");
    }

    /**
     * Java's remainder keeps the sign, so negatives get 360 added: -90 becomes 270; the result is
     * in [0, 360).
     */
    private static double wrapDegrees(double value) {
        double wrapped = value % 360.0;
        return wrapped < 0.0 ? wrapped + 360.0 : wrapped;
    }

    /**
     * Maps into (-180, 180]: 270 becomes -90, while exactly 180 stays 180.
     */
    private static double wrapSignedDegrees(double value) {
        double wrapped = wrapDegrees(value);
        return wrapped > 180.0 ? wrapped - 360.0 : wrapped;
    }

    /**
     * Does nothing without a player; the prefix is the same one onChatMessage skips, keeping the
     * feature's own output out of waypoint parsing.
     */
    private static void sendMessage(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal("[Dragon Lair] " + message));
        }
    }

    /**
     * Same prefix and player check as sendMessage, styled gold and bold for events the user should
     * notice.
     */
    private static void sendAlert(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal("[Dragon Lair] " + message)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    /**
     * Package-private so the coverage preview screen can read landmark names, positions and where
     * each came from.
     */
    record PreviewLandmark(String name, Vec3 position, String source) {}

    /**
     * Immutable bundle handed to the preview screen; recommendedCellIndex is -1 when the planner
     * has no cell.
     */
    record CoveragePreviewData(DragonLairSearchCoverage.CoveragePreview coverage,
            Vec3 playerPosition, Vec3 playerFacing, int recommendedCellIndex,
            DragonLairSearchCoverage.SearchAction recommendedAction,
            List<PreviewLandmark> landmarks) {}
}
