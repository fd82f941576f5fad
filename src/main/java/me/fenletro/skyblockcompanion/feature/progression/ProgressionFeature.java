package me.fenletro.skyblockcompanion.feature.progression;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.config.AttributeProgressOverrideConfig;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ProgressionConfig;
import me.fenletro.skyblockcompanion.config.ProgressionTargetConfig;
import me.fenletro.skyblockcompanion.config.ShardAcquisitionRateConfig;
import me.fenletro.skyblockcompanion.feature.progression.model.AttributeProgress;
import me.fenletro.skyblockcompanion.feature.progression.model.ProgressionDataSource;
import me.fenletro.skyblockcompanion.feature.progression.model.ProgressionSnapshot;
import me.fenletro.skyblockcompanion.feature.progression.model.ShardProgress;
import me.fenletro.skyblockcompanion.feature.progression.planner.AcquisitionEstimate;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlanObjective;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerAcquisition;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerFusionStep;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerPurchase;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerTarget;
import me.fenletro.skyblockcompanion.feature.progression.planner.ProgressionPlan;
import me.fenletro.skyblockcompanion.feature.progression.planner.TargetAttributePlanner;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionExecutionQueue;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueActionResult;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueMutationOutcome;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueMutationResult;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueReadiness;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueReadinessEvaluator;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueSnapshot;
import me.fenletro.skyblockcompanion.feature.progression.queue.ProgressionPlanFingerprint;
import me.fenletro.skyblockcompanion.feature.progression.ui.ProgressionPlannerScreen;
import me.fenletro.skyblockcompanion.feature.progression.ui.ProgressionSnapshotScreen;
import me.fenletro.skyblockcompanion.feature.shards.ShardFeature;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionDataSnapshot;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionShardMetadata;
import me.fenletro.skyblockcompanion.feature.shards.model.OwnedShard;
import me.fenletro.skyblockcompanion.feature.shards.model.ResolvedFusionMutation;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.SkyHanniAttributeProgress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ProgressionFeature {
    private static final AtomicReference<ProgressionFeature> INSTANCE = new AtomicReference<>();
    private static final AtomicLong REVISION = new AtomicLong();
    private static final int PLANNER_CHECK_INTERVAL_TICKS = 10;
    private static final Map<String, Object> UNAVAILABLE_HUD = Map.of(
            "available", false,
            "onSkyBlock", false,
            "stale", true,
            "attributeCount", 0,
            "protectedCount", 0,
            "attributes", Map.of(),
            "shards", Map.of(),
            "plan", ProgressionPlan.notCalculated().toHudData(),
            "queue", FusionQueueSnapshot.empty().toHudData());

    private final IntegrationRegistry integrations;
    private final ShardFeature shardFeature;
    private final ExecutorService snapshotExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyBlockCompanion-ProgressionSnapshot");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService plannerExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyBlockCompanion-ProgressionPlanner");
        thread.setDaemon(true);
        return thread;
    });
    private final TargetAttributePlanner planner = new TargetAttributePlanner();
    private final FusionExecutionQueue fusionQueue;

    private final AtomicReference<ProgressionSnapshot> snapshot;
    private final AtomicReference<ProgressionPlan> plan = new AtomicReference<>(ProgressionPlan.notCalculated());
    private final AtomicReference<String> publishedPlanConfigurationFingerprint = new AtomicReference<>("");
    private final AtomicReference<Map<String, Object>> hudData = new AtomicReference<>(UNAVAILABLE_HUD);
    private final AtomicBoolean forceRefresh = new AtomicBoolean(true);
    private final AtomicBoolean forcePlanRefresh = new AtomicBoolean(true);
    private final AtomicLong generation = new AtomicLong();
    private final AtomicLong plannerGeneration = new AtomicLong();

    private volatile Future<?> snapshotTask;
    private volatile Future<?> plannerTask;
    private volatile long lastCaptureFingerprint = Long.MIN_VALUE;
    private volatile long lastQueueConfigRevision = Long.MIN_VALUE;
    private volatile PlannerKey lastPlannerKey;
    private long tickCounter;
    private boolean wasEnabled;
    private boolean wasOnSkyBlock;

    private ProgressionFeature(IntegrationRegistry integrations, ShardFeature shardFeature) {
        this.integrations = integrations;
        this.shardFeature = shardFeature;
        this.fusionQueue = new FusionExecutionQueue(ConfigManager.get().progression.fusionQueue);
        shardFeature.registerFusionMutationListener(this::onFusionMutation);
        this.snapshot = new AtomicReference<>(ProgressionSnapshot.empty(
                integrations.skyblocker().isAvailable(),
                integrations.skyHanni().isAvailable()));
    }

    public static ProgressionFeature initialize(IntegrationRegistry integrations, ShardFeature shardFeature) {
        ProgressionFeature feature = new ProgressionFeature(integrations, shardFeature);
        if (!INSTANCE.compareAndSet(null, feature)) {
            return INSTANCE.get();
        }
        return feature;
    }

    public static ProgressionFeature get() {
        ProgressionFeature feature = INSTANCE.get();
        if (feature == null) {
            throw new IllegalStateException("Progression feature has not been initialized");
        }
        return feature;
    }

    public static Optional<ProgressionFeature> instance() {
        return Optional.ofNullable(INSTANCE.get());
    }

    public static long revision() {
        return REVISION.get();
    }

    public static Map<String, Object> currentHudData() {
        ProgressionFeature feature = INSTANCE.get();
        return feature == null ? UNAVAILABLE_HUD : feature.hudData();
    }

    public static void openSnapshotScreen(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new ProgressionSnapshotScreen(parent, ProgressionFeature.get()));
    }

    public static void openPlannerScreen(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new ProgressionPlannerScreen(parent, ProgressionFeature.get()));
    }

    public void tick(Minecraft minecraft) {
        tickCounter++;
        ProgressionConfig config = ConfigManager.get().progression;
        if (!config.enabled) {
            if (wasEnabled) {
                cancelSnapshotTask();
                cancelPlannerTask();
                clearRuntimeSnapshot();
            }
            wasEnabled = false;
            wasOnSkyBlock = false;
            forceRefresh.set(true);
            forcePlanRefresh.set(true);
            return;
        }

        if (!wasEnabled) {
            wasEnabled = true;
            forceRefresh.set(true);
            forcePlanRefresh.set(true);
        }

        boolean onSkyBlock = integrations.skyblocker().isOnSkyBlock();
        if (!onSkyBlock) {
            if (wasOnSkyBlock) {
                cancelSnapshotTask();
                cancelPlannerTask();
                markOffline(true);
            }
            wasOnSkyBlock = false;
            return;
        }

        if (!wasOnSkyBlock) {
            forceRefresh.set(true);
            forcePlanRefresh.set(true);
        }
        wasOnSkyBlock = true;

        boolean plannerForced = forcePlanRefresh.getAndSet(false);
        if (plannerForced || tickCounter % PLANNER_CHECK_INTERVAL_TICKS == 0L) {
            schedulePlannerIfNeeded(config, plannerForced);
        }
        synchronizeFusionQueue(config);

        boolean forced = forceRefresh.getAndSet(false);
        if (!forced && tickCounter % config.refreshIntervalTicks != 0L) {
            return;
        }

        Capture capture = captureInputs(config);
        if (!forced && capture.fingerprint() == lastCaptureFingerprint) {
            return;
        }

        lastCaptureFingerprint = capture.fingerprint();
        scheduleSnapshot(capture, config.staleAfterMinutes);
    }

    public ProgressionSnapshot snapshot() {
        return snapshot.get();
    }

    public ProgressionPlan plan() {
        return plan.get();
    }

    public FusionQueueSnapshot fusionQueue() {
        synchronizeFusionQueue(ConfigManager.get().progression);
        return fusionQueue.snapshot();
    }

    public FusionQueueActionResult startFusionQueue() {
        ProgressionConfig config = ConfigManager.get().progression;
        synchronizeFusionQueue(config);
        ProgressionPlan currentPlan = plan.get();
        if (currentPlan.ready() && !currentPlan.fusions().isEmpty()
                && !ProgressionPlanFingerprint.configuration(config)
                .equals(publishedPlanConfigurationFingerprint.get())) {
            return new FusionQueueActionResult(
                    false,
                    false,
                    "The displayed plan is stale. Wait for the current planner calculation to finish.",
                    fusionQueue.snapshot());
        }
        return publishQueueAction(fusionQueue.start(currentPlan, config, Instant.now()));
    }

    public FusionQueueActionResult pauseFusionQueue() {
        synchronizeFusionQueue(ConfigManager.get().progression);
        return publishQueueAction(fusionQueue.pause(Instant.now()));
    }

    public FusionQueueActionResult resumeFusionQueue() {
        synchronizeFusionQueue(ConfigManager.get().progression);
        return publishQueueAction(fusionQueue.resume(Instant.now()));
    }

    public FusionQueueActionResult clearFusionQueue() {
        return publishQueueAction(fusionQueue.clear(Instant.now()));
    }

    public FusionQueueActionResult recalculateFusionQueue() {
        ProgressionConfig config = ConfigManager.get().progression;
        if (config.plannerTargets.isEmpty()) {
            return new FusionQueueActionResult(
                    false, false, "Configure at least one progression planner target first.",
                    fusionQueue.snapshot());
        }
        ProgressionPlan currentPlan = plan.get();
        FusionQueueActionResult result =
                publishQueueAction(fusionQueue.requestRecalculation(Instant.now()));
        cancelPlannerTask();
        lastPlannerKey = null;
        plan.set(ProgressionPlan.calculating(
                config.plannerObjective,
                currentPlan.targets()));
        publishedPlanConfigurationFingerprint.set("");
        forcePlanRefresh.set(true);
        REVISION.incrementAndGet();
        return result;
    }

    public FusionQueueActionResult confirmFusionQueueRepetition() {
        synchronizeFusionQueue(ConfigManager.get().progression);
        return publishQueueAction(fusionQueue.confirmCurrentRepetition(
                ConfigManager.get().progression,
                Instant.now()));
    }

    public FusionQueueActionResult skipFusionQueueStep() {
        synchronizeFusionQueue(ConfigManager.get().progression);
        return publishQueueAction(fusionQueue.skipCurrentStep(
                ConfigManager.get().progression,
                Instant.now()));
    }

    public FusionQueueActionResult rewindFusionQueueRepetition() {
        synchronizeFusionQueue(ConfigManager.get().progression);
        return publishQueueAction(fusionQueue.rewindOneRepetition(
                ConfigManager.get().progression,
                Instant.now()));
    }

    public FusionQueueActionResult recoverFusionQueue() {
        synchronizeFusionQueue(ConfigManager.get().progression);
        FusionQueueReadiness readiness = fusionQueueReadiness();
        return publishQueueAction(fusionQueue.recover(
                ConfigManager.get().progression,
                readiness.ready(),
                readiness.summary(),
                Instant.now()));
    }

    public FusionQueueReadiness fusionQueueReadiness() {
        return FusionQueueReadinessEvaluator.evaluate(
                fusionQueue.snapshot(),
                shardFeature.getLatestSnapshot());
    }

    public void requestRefresh() {
        shardFeature.requestRescan();
        forceRefresh.set(true);
        forcePlanRefresh.set(true);
    }

    public void requestPlanRefresh() {
        forcePlanRefresh.set(true);
    }

    public boolean selectPlannerTarget(String query, int targetLevel) {
        AttributeProgress target = resolveAttribute(query).orElse(null);
        if (target == null) {
            return false;
        }

        ProgressionConfig config = ConfigManager.get().progression;
        ProgressionTargetConfig configured = new ProgressionTargetConfig(
                target.key(), Math.max(target.nextLevel(), targetLevel));
        config.plannerTargets = new ArrayList<>(List.of(configured));
        synchronizeLegacyTarget(config);
        ConfigManager.save();
        forcePlanRefresh.set(true);
        return true;
    }

    public boolean addPlannerTarget(String query, int targetLevel) {
        AttributeProgress target = resolveAttribute(query).orElse(null);
        if (target == null) {
            return false;
        }

        ProgressionConfig config = ConfigManager.get().progression;
        String key = ProgressionKeys.normalizeLookup(target.key());
        int level = Math.max(target.nextLevel(), targetLevel);
        ArrayList<ProgressionTargetConfig> updated = new ArrayList<>();
        boolean replaced = false;
        for (ProgressionTargetConfig configured : config.plannerTargets) {
            if (configured == null) {
                continue;
            }
            String configuredKey = ProgressionKeys.normalizeLookup(configured.key);
            if (configuredKey.equals(key)) {
                if (!replaced) {
                    updated.add(new ProgressionTargetConfig(key, level));
                    replaced = true;
                }
                continue;
            }
            updated.add(new ProgressionTargetConfig(configuredKey, configured.level));
        }

        if (!replaced) {
            if (updated.size() >= 16) {
                return false;
            }
            updated.add(new ProgressionTargetConfig(key, level));
        }

        config.plannerTargets = updated;
        synchronizeLegacyTarget(config);
        ConfigManager.save();
        forcePlanRefresh.set(true);
        return true;
    }

    public boolean removePlannerTarget(String query) {
        AttributeProgress resolved = resolveAttribute(query).orElse(null);
        String key = resolved == null
                ? ProgressionKeys.normalizeLookup(query)
                : ProgressionKeys.normalizeLookup(resolved.key());
        if (key.isEmpty()) {
            return false;
        }

        ProgressionConfig config = ConfigManager.get().progression;
        boolean removed = config.plannerTargets.removeIf(target -> target != null
                && ProgressionKeys.normalizeLookup(target.key).equals(key));
        if (!removed) {
            return false;
        }
        synchronizeLegacyTarget(config);
        ConfigManager.save();
        forcePlanRefresh.set(true);
        return true;
    }

    public int plannerTargetLevel(AttributeProgress progress) {
        if (progress == null) {
            return 0;
        }
        String key = ProgressionKeys.normalizeLookup(progress.key());
        for (ProgressionTargetConfig target : ConfigManager.get().progression.plannerTargets) {
            if (target != null && ProgressionKeys.normalizeLookup(target.key).equals(key)) {
                return target.level <= progress.level() ? progress.nextLevel() : target.level;
            }
        }
        return 0;
    }

    public int plannerTargetCount() {
        return ConfigManager.get().progression.plannerTargets.size();
    }

    public void clearPlannerTarget() {
        clearPlannerTargets();
    }

    public void clearPlannerTargets() {
        ProgressionConfig config = ConfigManager.get().progression;
        config.plannerTargets.clear();
        synchronizeLegacyTarget(config);
        ConfigManager.save();
        cancelPlannerTask();
        lastPlannerKey = null;
        plan.set(ProgressionPlan.notCalculated());
        publishedPlanConfigurationFingerprint.set("");
        REVISION.incrementAndGet();
    }

    private static void synchronizeLegacyTarget(ProgressionConfig config) {
        if (config.plannerTargets.isEmpty()) {
            config.plannerTargetKey = "";
            config.plannerTargetLevel = 0;
            return;
        }
        ProgressionTargetConfig first = config.plannerTargets.getFirst();
        config.plannerTargetKey = ProgressionKeys.normalizeLookup(first.key);
        config.plannerTargetLevel = first.level;
    }

    public List<String> suggestionKeys() {
        return snapshot.get().attributes().keySet().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public Optional<AttributeProgress> resolveAttribute(String query) {
        String normalized = ProgressionKeys.normalizeLookup(query);
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        return snapshot.get().attributes().values().stream()
                .filter(progress -> ProgressionKeys.matches(
                        normalized,
                        progress.key(),
                        progress.shard().abilityName(),
                        progress.shard().shardName(),
                        progress.shard().attributeId(),
                        progress.shard().apiId(),
                        progress.shard().neuId()))
                .findFirst();
    }

    public boolean setProtected(String query, boolean protectedFromPlanning) {
        Optional<AttributeProgress> resolved = resolveAttribute(query);
        if (resolved.isEmpty()) {
            return false;
        }

        String storedKey = ProgressionKeys.normalizeLookup(resolved.get().key());
        ProgressionConfig config = ConfigManager.get().progression;
        LinkedHashSet<String> updated = new LinkedHashSet<>(config.protectedShardKeys);
        if (protectedFromPlanning) {
            updated.add(storedKey);
        } else {
            updated.remove(storedKey);
        }
        config.protectedShardKeys = new ArrayList<>(updated);
        changed();
        return true;
    }

    public boolean setManualOverride(String query, int level, int syphoned) {
        Optional<AttributeProgress> resolved = resolveAttribute(query);
        if (resolved.isEmpty()) {
            return false;
        }
        String storedKey = ProgressionKeys.normalizeLookup(resolved.get().key());
        ConfigManager.get().progression.attributeOverrides.put(
                storedKey, new AttributeProgressOverrideConfig(level, syphoned));
        changed();
        return true;
    }

    public boolean clearManualOverride(String query) {
        Optional<AttributeProgress> resolved = resolveAttribute(query);
        String storedKey = resolved
                .map(progress -> ProgressionKeys.normalizeLookup(progress.key()))
                .orElseGet(() -> ProgressionKeys.normalizeLookup(query));
        if (storedKey.isEmpty()) {
            return false;
        }
        boolean removed = ConfigManager.get().progression.attributeOverrides.remove(storedKey) != null;
        if (removed) {
            changed();
        }
        return removed;
    }

    public boolean setAcquisitionRate(String query, double shardsPerHour) {
        AttributeProgress progress = resolveAttribute(query).orElse(null);
        if (progress == null || !Double.isFinite(shardsPerHour) || shardsPerHour <= 0.0) {
            return false;
        }
        String storedKey = ProgressionKeys.normalizeLookup(progress.key());
        ConfigManager.get().progression.acquisitionRates.put(
                storedKey, new ShardAcquisitionRateConfig(shardsPerHour));
        plannerConfigChanged();
        return true;
    }

    public boolean clearAcquisitionRate(String query) {
        AttributeProgress progress = resolveAttribute(query).orElse(null);
        String storedKey = progress == null
                ? ProgressionKeys.normalizeLookup(query)
                : ProgressionKeys.normalizeLookup(progress.key());
        if (storedKey.isEmpty()) {
            return false;
        }
        boolean removed = ConfigManager.get().progression.acquisitionRates.remove(storedKey) != null;
        if (removed) {
            plannerConfigChanged();
        }
        return removed;
    }

    public Optional<AcquisitionEstimate> acquisitionEstimate(AttributeProgress progress) {
        return effectiveAcquisitionEstimate(
                progress,
                ConfigManager.get().progression,
                shardFeature.getFusionDataSnapshot());
    }

    public boolean hasManualAcquisitionRate(AttributeProgress progress) {
        return progress != null && ConfigManager.get().progression.acquisitionRates.containsKey(
                ProgressionKeys.normalizeLookup(progress.key()));
    }

    private static Optional<AcquisitionEstimate> effectiveAcquisitionEstimate(
            AttributeProgress progress,
            ProgressionConfig config,
            FusionDataSnapshot fusionData) {
        if (progress == null) {
            return Optional.empty();
        }
        ShardAcquisitionRateConfig configured = config.acquisitionRates.get(
                ProgressionKeys.normalizeLookup(progress.key()));
        if (configured != null) {
            if (!configured.enabled || configured.shardsPerHour <= 0.0) {
                return Optional.empty();
            }
            return Optional.of(new AcquisitionEstimate(configured.shardsPerHour, "Manual rate"));
        }
        FusionShardMetadata metadata = fusionData.byName().get(
                FusionShardMetadata.normalizeName(progress.shard().shardName()));
        if (metadata != null && metadata.hasBaseFarmingRate()) {
            return Optional.of(new AcquisitionEstimate(
                    metadata.baseFarmingRatePerHour(),
                    "Catalog base rate"));
        }
        return Optional.empty();
    }

    public boolean hasManualOverride(AttributeProgress progress) {
        return progress != null
                && ConfigManager.get().progression.attributeOverrides.containsKey(
                ProgressionKeys.normalizeLookup(progress.key()));
    }

    public boolean isProtected(AttributeProgress progress) {
        return progress != null
                && ConfigManager.get().progression.protectedShardKeys.contains(
                ProgressionKeys.normalizeLookup(progress.key()));
    }

    private void changed() {
        ConfigManager.save();
        forceRefresh.set(true);
        forcePlanRefresh.set(true);
    }

    private void plannerConfigChanged() {
        ConfigManager.save();
        forcePlanRefresh.set(true);
        REVISION.incrementAndGet();
    }

    private void onFusionMutation(ResolvedFusionMutation mutation) {
        synchronizeFusionQueue(ConfigManager.get().progression);
        Instant observedAt = mutation.observedAtMs() > 0L
                ? Instant.ofEpochMilli(mutation.observedAtMs())
                : Instant.now();
        FusionQueueMutationResult result = fusionQueue.observeFusion(mutation, observedAt);
        if (!result.changed()) {
            return;
        }
        ConfigManager.save();
        lastQueueConfigRevision = ConfigManager.revision();
        notifyQueueMutation(result);
        forceRefresh.set(true);
        forcePlanRefresh.set(true);
        REVISION.incrementAndGet();
    }

    private static void notifyQueueMutation(FusionQueueMutationResult result) {
        if (result.outcome() == FusionQueueMutationOutcome.IGNORED) {
            return;
        }

        String message = switch (result.outcome()) {
            case ADVANCED -> result.snapshot().currentInstruction().isBlank()
                    ? result.message()
                    : result.message() + " Next: " + result.snapshot().currentInstruction();
            case COMPLETED -> "Fusion queue complete.";
            case STALE -> "Fusion queue stale: " + result.message();
            case IGNORED -> "";
        };
        notifyQueueMessage(message);
    }

    private static void notifyQueueMessage(String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.player != null) {
                minecraft.player.sendSystemMessage(
                        Component.literal("[Progression Queue] " + message));
            }
        });
    }

    private FusionQueueActionResult publishQueueAction(FusionQueueActionResult result) {
        if (result.changed()) {
            ConfigManager.save();
            lastQueueConfigRevision = ConfigManager.revision();
            REVISION.incrementAndGet();
        }
        return result;
    }

    private void synchronizeFusionQueue(ProgressionConfig config) {
        Instant now = Instant.now();
        boolean changed = false;
        long configRevision = ConfigManager.revision();
        if (configRevision != lastQueueConfigRevision) {
            lastQueueConfigRevision = configRevision;
            changed = fusionQueue.reconcilePlannerConfiguration(config, now);
            if (changed) {
                notifyQueueMessage("Fusion queue stale: " + fusionQueue.snapshot().detail());
            }
        }

        ProgressionPlan currentPlan = plan.get();
        String currentConfigurationFingerprint =
                ProgressionPlanFingerprint.configuration(config);
        if (currentConfigurationFingerprint.equals(
                publishedPlanConfigurationFingerprint.get())
                && fusionQueue.acceptRecalculatedPlan(currentPlan, config, now)) {
            changed = true;
            notifyQueueMessage("Recalculated fusion queue is ready.");
        }
        if (changed) {
            ConfigManager.save();
            lastQueueConfigRevision = ConfigManager.revision();
            REVISION.incrementAndGet();
        }
    }

    private void cancelSnapshotTask() {
        generation.incrementAndGet();
        Future<?> task = snapshotTask;
        if (task != null) {
            task.cancel(true);
            snapshotTask = null;
        }
    }

    private void cancelPlannerTask() {
        plannerGeneration.incrementAndGet();
        Future<?> task = plannerTask;
        if (task != null) {
            task.cancel(true);
            plannerTask = null;
        }
    }

    private void clearRuntimeSnapshot() {
        ProgressionSnapshot empty = ProgressionSnapshot.empty(
                integrations.skyblocker().isAvailable(),
                integrations.skyHanni().isAvailable());
        snapshot.set(empty);
        plan.set(ProgressionPlan.notCalculated());
        publishedPlanConfigurationFingerprint.set("");
        hudData.set(UNAVAILABLE_HUD);
        lastCaptureFingerprint = Long.MIN_VALUE;
        lastPlannerKey = null;
        REVISION.incrementAndGet();
    }

    private Capture captureInputs(ProgressionConfig config) {
        Instant capturedAt = Instant.now();
        List<ShardDefinition> definitions = List.copyOf(integrations.skyblocker().getAllShards());
        List<CatalogShard> catalog = createCatalog(definitions);
        Map<String, SkyHanniAttributeProgress> automatic =
                integrations.skyHanni().getAttributeProgress(definitions);
        ShardInventorySnapshot inventory = shardFeature.getLatestSnapshot();
        LinkedHashMap<String, AttributeProgressOverrideConfig> overrides = new LinkedHashMap<>();
        config.attributeOverrides.forEach((key, value) -> {
            if (value != null && value.enabled) {
                overrides.put(key, value.copy());
            }
        });
        Set<String> protectedKeys = Set.copyOf(config.protectedShardKeys);

        LinkedHashMap<String, SkyHanniAttributeProgress> manualCalculated = new LinkedHashMap<>();
        if (!overrides.isEmpty()) {
            for (CatalogShard catalogShard : catalog) {
                ShardDefinition shard = catalogShard.shard();
                String key = ProgressionKeys.normalizeLookup(catalogShard.key());
                AttributeProgressOverrideConfig override = overrides.get(key);
                if (override == null) {
                    continue;
                }
                integrations.skyHanni().calculateAttributeProgress(shard, override.syphoned, true)
                        .ifPresent(progress -> manualCalculated.put(shard.key(), progress));
            }
        }

        String profile = integrations.skyHanni().getProfileName()
                .or(integrations.skyblocker()::getProfileName)
                .orElse("");
        long fingerprint = fingerprint(
                catalog,
                automatic,
                manualCalculated,
                inventory,
                overrides,
                protectedKeys,
                profile);
        return new Capture(
                capturedAt,
                profile,
                catalog,
                automatic,
                manualCalculated,
                inventory,
                overrides,
                protectedKeys,
                fingerprint);
    }

    private void scheduleSnapshot(Capture capture, int staleAfterMinutes) {
        long scheduledGeneration = generation.incrementAndGet();
        Future<?> previous = snapshotTask;
        if (previous != null) {
            previous.cancel(true);
        }

        snapshotTask = snapshotExecutor.submit(() -> {
            try {
                ProgressionSnapshot built = buildSnapshot(capture);
                if (scheduledGeneration != generation.get() || Thread.currentThread().isInterrupted()) {
                    return;
                }
                snapshot.set(built);
                hudData.set(built.toHudData(Duration.ofMinutes(staleAfterMinutes)));
                forcePlanRefresh.set(true);
                REVISION.incrementAndGet();
            } catch (RuntimeException error) {
                SkyBlockCompanionClient.LOGGER.warn("Could not build progression snapshot", error);
            }
        });
    }

    private void schedulePlannerIfNeeded(ProgressionConfig config, boolean forced) {
        ProgressionSnapshot current = snapshot.get();
        if (config.plannerTargets.isEmpty() || current.attributes().isEmpty()) {
            if (lastPlannerKey != null || plan.get().status() != ProgressionPlan.Status.NOT_CALCULATED) {
                cancelPlannerTask();
                lastPlannerKey = null;
                plan.set(ProgressionPlan.notCalculated());
                publishedPlanConfigurationFingerprint.set("");
                REVISION.incrementAndGet();
            }
            return;
        }

        ArrayList<ResolvedPlannerTarget> targets = new ArrayList<>();
        ArrayList<String> missingTargets = new ArrayList<>();
        ArrayList<String> unavailableRequirements = new ArrayList<>();
        for (ProgressionTargetConfig configured : config.plannerTargets) {
            if (configured == null) {
                continue;
            }
            String configuredKey = ProgressionKeys.normalizeLookup(configured.key);
            AttributeProgress target = current.attributes().values().stream()
                    .filter(progress -> ProgressionKeys.matches(
                            configuredKey,
                            progress.key(),
                            progress.shard().abilityName(),
                            progress.shard().shardName(),
                            progress.shard().attributeId(),
                            progress.shard().apiId(),
                            progress.shard().neuId()))
                    .findFirst()
                    .orElse(null);
            if (target == null) {
                missingTargets.add(configuredKey);
                continue;
            }

            int targetLevel = configured.level <= target.level()
                    ? target.nextLevel()
                    : configured.level;
            int requiredShards = requiredTargetShards(target, targetLevel);
            if (requiredShards < 0) {
                unavailableRequirements.add(target.shard().abilityName() + " T" + targetLevel);
                requiredShards = 0;
            }
            ShardProgress shardProgress = current.shards().get(target.key());
            targets.add(new ResolvedPlannerTarget(
                    target,
                    targetLevel,
                    requiredShards,
                    shardProgress != null && shardProgress.protectedFromPlanning()));
        }

        if (!missingTargets.isEmpty() || !unavailableRequirements.isEmpty()) {
            cancelPlannerTask();
            lastPlannerKey = null;
            ArrayList<String> warnings = new ArrayList<>();
            if (!missingTargets.isEmpty()) {
                warnings.add("Missing target(s): " + String.join(", ", missingTargets));
            }
            if (!unavailableRequirements.isEmpty()) {
                warnings.add("Unknown tier requirement(s): " + String.join(", ", unavailableRequirements));
            }
            List<PlannerTarget> summaries = plannerTargetSummaries(targets, null, Map.of());
            PlannerTarget primary = summaries.isEmpty()
                    ? new PlannerTarget("", "", "", 0, 0, 0, 0)
                    : summaries.getFirst();
            plan.set(new ProgressionPlan(
                    ProgressionPlan.Status.MISSING_DATA,
                    config.plannerObjective,
                    primary.key(),
                    primary.name(),
                    primary.shardName(),
                    primary.currentLevel(),
                    primary.targetLevel(),
                    totalRequiredShards(summaries),
                    primary.ownedTargetShardsUsed(),
                    Map.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    0.0,
                    0.0,
                    false,
                    0,
                    "Open the Attribute Menu",
                    "Some configured targets cannot be planned with the current snapshot.",
                    warnings,
                    Instant.now(),
                    summaries));
            publishedPlanConfigurationFingerprint.set(
                    ProgressionPlanFingerprint.configuration(config));
            REVISION.incrementAndGet();
            return;
        }

        if (targets.isEmpty()) {
            cancelPlannerTask();
            lastPlannerKey = null;
            plan.set(ProgressionPlan.notCalculated());
            publishedPlanConfigurationFingerprint.set("");
            REVISION.incrementAndGet();
            return;
        }

        List<PlannerTarget> targetSummaries =
                plannerTargetSummaries(targets, null, Map.of());
        boolean allComplete = targets.stream().allMatch(target -> target.requiredShards() == 0);
        if (allComplete) {
            ProgressionPlan currentPlan = plan.get();
            if (forced
                    || currentPlan.status() != ProgressionPlan.Status.TARGET_COMPLETE
                    || !currentPlan.targets().equals(targetSummaries)) {
                cancelPlannerTask();
                lastPlannerKey = null;
                PlannerTarget primary = targetSummaries.getFirst();
                plan.set(new ProgressionPlan(
                        ProgressionPlan.Status.TARGET_COMPLETE,
                        config.plannerObjective,
                        primary.key(),
                        primary.name(),
                        primary.shardName(),
                        primary.currentLevel(),
                        primary.targetLevel(),
                        0,
                        0,
                        Map.of(),
                        List.of(),
                        List.of(),
                        List.of(),
                        0.0,
                        0.0,
                        true,
                        0,
                        "Targets complete",
                        "Every selected attribute already meets its configured tier.",
                        List.of(),
                        Instant.now(),
                        targetSummaries));
                publishedPlanConfigurationFingerprint.set(
                        ProgressionPlanFingerprint.configuration(config));
                REVISION.incrementAndGet();
            }
            return;
        }

        FusionDataSnapshot fusionData = shardFeature.getFusionDataSnapshot();
        Set<FusionRecipeKey> blocked = shardFeature.getBlockedFusionRecipes();
        List<PlannerTargetKey> targetKeys = targets.stream()
                .map(target -> new PlannerTargetKey(
                        target.progress().key(),
                        target.targetLevel(),
                        target.requiredShards()))
                .toList();
        PlannerKey key = new PlannerKey(
                current.contentFingerprint(),
                targetKeys,
                config.plannerObjective,
                config.plannerUseBuyOrders,
                config.plannerCoinBudget,
                config.plannerFusionLimit,
                config.plannerTimeValueCoinsPerHour,
                config.plannerSecondsPerFusion,
                config.plannerMaxDepth,
                config.plannerMaxStates,
                config.plannerTimeLimitMillis,
                integrations.skyblocker().getPriceRevision(),
                fusionData.contentHash(),
                blocked.hashCode(),
                acquisitionRatesFingerprint(config.acquisitionRates));
        if (!forced && key.equals(lastPlannerKey)) {
            return;
        }
        lastPlannerKey = key;

        if (!fusionData.isReady()) {
            cancelPlannerTask();
            PlannerTarget primary = targetSummaries.getFirst();
            plan.set(new ProgressionPlan(
                    ProgressionPlan.Status.MISSING_DATA,
                    config.plannerObjective,
                    primary.key(),
                    primary.name(),
                    primary.shardName(),
                    primary.currentLevel(),
                    primary.targetLevel(),
                    totalRequiredShards(targetSummaries),
                    0,
                    Map.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    0.0,
                    0.0,
                    false,
                    0,
                    "Refresh fusion data",
                    fusionData.message(),
                    List.of("Fusion metadata is required before purchase and fusion paths can be compared."),
                    Instant.now(),
                    targetSummaries));
            publishedPlanConfigurationFingerprint.set(
                    ProgressionPlanFingerprint.configuration(config));
            REVISION.incrementAndGet();
            return;
        }

        List<ShardDefinition> definitions = current.attributes().values().stream()
                .map(AttributeProgress::shard)
                .distinct()
                .toList();
        LinkedHashMap<String, Integer> availableAmounts = new LinkedHashMap<>();
        LinkedHashMap<String, Double> purchasePrices = new LinkedHashMap<>();
        LinkedHashMap<String, AcquisitionEstimate> acquisitionEstimates = new LinkedHashMap<>();
        for (AttributeProgress progress : current.attributes().values()) {
            ShardProgress owned = current.shards().get(progress.key());
            if (owned != null && !owned.protectedFromPlanning()) {
                availableAmounts.merge(progress.shard().key(), owned.totalAmount(),
                        ProgressionFeature::saturatedAdd);
            }
            integrations.skyblocker()
                    .getShardPurchasePrice(progress.shard(), config.plannerUseBuyOrders)
                    .ifPresent(price -> {
                        if (Double.isFinite(price) && price >= 0.0) {
                            purchasePrices.put(progress.shard().key(), price);
                        }
                    });
            effectiveAcquisitionEstimate(progress, config, fusionData).ifPresent(
                    estimate -> acquisitionEstimates.put(progress.shard().key(), estimate));
        }

        PlannerCapture capture = new PlannerCapture(
                key,
                ProgressionPlanFingerprint.configuration(config),
                targets,
                definitions,
                availableAmounts,
                purchasePrices,
                acquisitionEstimates,
                fusionData,
                blocked,
                config.plannerObjective,
                config.plannerCoinBudget,
                config.plannerFusionLimit,
                config.plannerTimeValueCoinsPerHour,
                config.plannerSecondsPerFusion,
                config.plannerMaxDepth,
                config.plannerMaxStates,
                config.plannerTimeLimitMillis);
        long scheduledGeneration = plannerGeneration.incrementAndGet();
        Future<?> previous = plannerTask;
        if (previous != null) {
            previous.cancel(true);
        }
        plan.set(ProgressionPlan.calculating(capture.objective(), targetSummaries));
        publishedPlanConfigurationFingerprint.set("");
        REVISION.incrementAndGet();
        plannerTask = plannerExecutor.submit(() -> calculatePlan(scheduledGeneration, capture));
    }

    private int requiredTargetShards(AttributeProgress target, int targetLevel) {
        if (targetLevel <= target.level()) {
            return 0;
        }
        if (targetLevel == target.nextLevel() && target.remainingToNext() >= 0) {
            return target.remainingToNext();
        }
        return integrations.skyHanni().getSyphonedRequiredForLevel(target.shard(), targetLevel).stream()
                .map(required -> Math.max(0, required - target.syphoned()))
                .findFirst()
                .orElse(-1);
    }

    private void calculatePlan(long scheduledGeneration, PlannerCapture capture) {
        try {
            FusionCatalog catalog = FusionCatalog.createForPlanning(
                    capture.definitions(),
                    capture.availableAmounts(),
                    capture.fusionData(),
                    shard -> {
                        Double price = capture.purchasePrices().get(shard.key());
                        return price == null ? OptionalDouble.empty() : OptionalDouble.of(price);
                    });
            LinkedHashMap<String, Integer> indexByKey = new LinkedHashMap<>();
            for (FusionCatalog.Entry entry : catalog.entries()) {
                indexByKey.put(entry.key(), entry.index());
            }
            LinkedHashMap<Integer, Integer> targetRequirements = new LinkedHashMap<>();
            for (ResolvedPlannerTarget target : capture.targets()) {
                if (target.requiredShards() <= 0) {
                    continue;
                }
                int targetIndex = catalog.indexOfName(target.progress().shard().shardName());
                targetRequirements.merge(
                        targetIndex,
                        target.requiredShards(),
                        ProgressionFeature::saturatedAdd);
            }
            LinkedHashMap<Integer, AcquisitionEstimate> acquisitionByIndex =
                    new LinkedHashMap<>();
            for (Map.Entry<String, AcquisitionEstimate> entry :
                    capture.acquisitionEstimates().entrySet()) {
                Integer index = indexByKey.get(entry.getKey());
                if (index != null) {
                    acquisitionByIndex.put(index, entry.getValue());
                }
            }

            TargetAttributePlanner.SearchResult search = planner.plan(new TargetAttributePlanner.Request(
                    catalog,
                    targetRequirements,
                    capture.objective(),
                    capture.maxDepth(),
                    capture.maxStates(),
                    Duration.ofMillis(capture.timeLimitMillis()),
                    capture.blockedRecipes(),
                    acquisitionByIndex,
                    capture.coinBudget(),
                    capture.fusionLimit(),
                    capture.timeValueCoinsPerHour(),
                    capture.secondsPerFusion()));
            ProgressionPlan built = buildPlanResult(capture, catalog, search);
            if (scheduledGeneration != plannerGeneration.get() || Thread.currentThread().isInterrupted()) {
                return;
            }
            plan.set(built);
            publishedPlanConfigurationFingerprint.set(capture.plannerConfigurationFingerprint());
            REVISION.incrementAndGet();
        } catch (RuntimeException | LinkageError error) {
            SkyBlockCompanionClient.LOGGER.warn("Could not calculate progression plan", error);
            if (scheduledGeneration == plannerGeneration.get()) {
                List<PlannerTarget> targets =
                        plannerTargetSummaries(capture.targets(), null, Map.of());
                PlannerTarget primary = targets.getFirst();
                plan.set(new ProgressionPlan(
                        ProgressionPlan.Status.FAILED,
                        capture.objective(),
                        primary.key(),
                        primary.name(),
                        primary.shardName(),
                        primary.currentLevel(),
                        primary.targetLevel(),
                        totalRequiredShards(targets),
                        0,
                        Map.of(),
                        List.of(),
                        List.of(),
                        List.of(),
                        0.0,
                        0.0,
                        false,
                        0,
                        "Check latest.log",
                        "The planner failed while evaluating shared fusion paths.",
                        List.of(),
                        Instant.now(),
                        targets));
                publishedPlanConfigurationFingerprint.set(
                        capture.plannerConfigurationFingerprint());
                REVISION.incrementAndGet();
            }
        }
    }

    private static ProgressionPlan buildPlanResult(
            PlannerCapture capture,
            FusionCatalog catalog,
            TargetAttributePlanner.SearchResult search) {
        int[] ownedUsedArray = search.ownedUsed();
        LinkedHashMap<String, Integer> ownedUsed = new LinkedHashMap<>();
        for (int index = 0; index < Math.min(ownedUsedArray.length, catalog.size()); index++) {
            if (ownedUsedArray[index] > 0) {
                ownedUsed.put(catalog.entry(index).key(), ownedUsedArray[index]);
            }
        }
        List<PlannerTarget> targets = plannerTargetSummaries(capture.targets(), catalog, ownedUsed);
        PlannerTarget primary = targets.getFirst();
        int totalRequired = totalRequiredShards(targets);
        if (!search.found()) {
            return new ProgressionPlan(
                    ProgressionPlan.Status.NO_PLAN,
                    capture.objective(),
                    primary.key(),
                    primary.name(),
                    primary.shardName(),
                    primary.currentLevel(),
                    primary.targetLevel(),
                    totalRequired,
                    primary.ownedTargetShardsUsed(),
                    Map.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    0.0,
                    0.0,
                    search.exhaustive(),
                    search.visitedStates(),
                    "No complete path",
                    search.message(),
                    search.warnings(),
                    Instant.now(),
                    targets);
        }

        List<PlannerPurchase> purchases = search.purchases();
        List<PlannerAcquisition> acquisitions = search.acquisitions();
        List<PlannerFusionStep> fusions = search.fusions();
        String nextAction;
        if (!purchases.isEmpty()) {
            PlannerPurchase purchase = purchases.getFirst();
            nextAction = "Buy " + purchase.amount() + "× " + purchase.shardName();
        } else if (!acquisitions.isEmpty()) {
            PlannerAcquisition acquisition = acquisitions.getFirst();
            nextAction = "Acquire " + acquisition.amount() + "× " + acquisition.shardName();
        } else if (!fusions.isEmpty()) {
            PlannerFusionStep fusion = fusions.getFirst();
            nextAction = "Fuse " + fusion.leftName() + " + " + fusion.rightName();
        } else {
            nextAction = "Syphon the required target shards";
        }

        ArrayList<String> warnings = new ArrayList<>(search.warnings());
        List<String> protectedTargets = capture.targets().stream()
                .filter(ResolvedPlannerTarget::targetProtected)
                .map(target -> target.progress().shard().shardName())
                .toList();
        if (!protectedTargets.isEmpty()) {
            warnings.add("Owned protected target shards were excluded: " + String.join(", ", protectedTargets));
        }
        long unknownPrices = catalog.entries().stream().filter(entry -> !entry.priceKnown()).count();
        if (unknownPrices > 0L) {
            warnings.add(unknownPrices + " shard price(s) were unavailable and could not be purchased directly.");
        }
        if (capture.objective() == PlanObjective.LOWEST_TIME) {
            warnings.add("Bazaar purchases are treated as immediate; order fill and travel time are not estimated.");
        }
        if ((capture.objective() == PlanObjective.LOWEST_TIME
                || capture.objective() == PlanObjective.BALANCED)
                && capture.acquisitionEstimates().isEmpty()) {
            warnings.add("No gameplay acquisition rates are configured, so time "
                    + "estimates only include fusions.");
        }
        if (capture.objective() == PlanObjective.BALANCED && capture.timeValueCoinsPerHour() <= 0.0) {
            warnings.add("Balanced planning has a zero time value and therefore behaves like lowest-coins planning.");
        }

        return new ProgressionPlan(
                ProgressionPlan.Status.READY,
                capture.objective(),
                primary.key(),
                primary.name(),
                primary.shardName(),
                primary.currentLevel(),
                primary.targetLevel(),
                totalRequired,
                primary.ownedTargetShardsUsed(),
                ownedUsed,
                purchases,
                acquisitions,
                fusions,
                search.purchaseCost(),
                search.estimatedSeconds(),
                search.exhaustive(),
                search.visitedStates(),
                nextAction,
                search.message(),
                warnings,
                Instant.now(),
                targets);
    }

    private static List<PlannerTarget> plannerTargetSummaries(
            List<ResolvedPlannerTarget> targets,
            FusionCatalog catalog,
            Map<String, Integer> ownedUsed) {
        ArrayList<PlannerTarget> summaries = new ArrayList<>(targets.size());
        for (ResolvedPlannerTarget target : targets) {
            int ownedTargetUsed = 0;
            if (catalog != null) {
                int index = catalog.indexOfName(target.progress().shard().shardName());
                if (index >= 0) {
                    ownedTargetUsed = ownedUsed.getOrDefault(
                            catalog.entry(index).key(), 0);
                }
            }
            summaries.add(new PlannerTarget(
                    target.progress().key(),
                    target.progress().shard().abilityName(),
                    target.progress().shard().shardName(),
                    target.progress().level(),
                    target.targetLevel(),
                    target.requiredShards(),
                    ownedTargetUsed));
        }
        return List.copyOf(summaries);
    }

    private static int totalRequiredShards(List<PlannerTarget> targets) {
        int total = 0;
        for (PlannerTarget target : targets) {
            total = saturatedAdd(total, target.requiredShards());
        }
        return total;
    }

    private static int saturatedAdd(int left, int right) {
        long sum = (long) left + right;
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    private ProgressionSnapshot buildSnapshot(Capture capture) {
        LinkedHashMap<String, AttributeProgress> attributes = new LinkedHashMap<>();
        LinkedHashMap<String, ShardProgress> shards = new LinkedHashMap<>();

        for (CatalogShard catalogShard : capture.catalog()) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            ShardDefinition shard = catalogShard.shard();
            String key = catalogShard.key();
            String storedKey = ProgressionKeys.normalizeLookup(key);
            AttributeProgressOverrideConfig override = capture.overrides().get(storedKey);
            SkyHanniAttributeProgress automatic = capture.automatic().get(shard.key());
            SkyHanniAttributeProgress manualTier = capture.manualCalculated().get(shard.key());

            AttributeProgress progress;
            if (override != null) {
                progress = new AttributeProgress(
                        key,
                        shard,
                        override.level,
                        override.syphoned,
                        manualTier == null ? -1 : manualTier.remainingToNext(),
                        manualTier == null ? -1 : manualTier.remainingToMax(),
                        automatic == null || automatic.active(),
                        manualTier != null && manualTier.maxed(),
                        true,
                        ProgressionDataSource.MANUAL,
                        capture.capturedAt());
            } else if (automatic != null) {
                progress = new AttributeProgress(
                        key,
                        shard,
                        automatic.level(),
                        automatic.syphoned(),
                        automatic.remainingToNext(),
                        automatic.remainingToMax(),
                        automatic.active(),
                        automatic.maxed(),
                        false,
                        ProgressionDataSource.SKYHANNI,
                        capture.capturedAt());
            } else {
                progress = new AttributeProgress(
                        key,
                        shard,
                        0,
                        0,
                        -1,
                        -1,
                        false,
                        false,
                        false,
                        ProgressionDataSource.NONE,
                        capture.capturedAt());
            }
            attributes.put(key, progress);

            OwnedShard owned = capture.inventory().shards().get(shard.key());
            int inventoryAmount = owned == null ? 0 : owned.inventoryAmount();
            int huntingBoxAmount = owned == null ? 0 : owned.huntingBoxAmount();
            ProgressionDataSource shardSource = owned == null
                    ? ProgressionDataSource.NONE
                    : ProgressionDataSource.SHARD_SCANNER;
            shards.put(key, new ShardProgress(
                    key,
                    shard,
                    inventoryAmount,
                    huntingBoxAmount,
                    capture.protectedKeys().contains(storedKey),
                    shardSource,
                    capture.inventory().capturedAt()));
        }

        ArrayList<String> warnings = new ArrayList<>();
        if (capture.catalog().isEmpty()) {
            warnings.add("No shard catalog is available from Skyblocker.");
        }
        if (!integrations.skyHanni().isAvailable()) {
            warnings.add("SkyHanni is unavailable; attribute tiers require manual overrides.");
        } else if (capture.automatic().isEmpty()) {
            warnings.add("Open the Hypixel Attribute Menu so SkyHanni can refresh attribute progress.");
        }
        if (!capture.inventory().hasHuntingBoxData()) {
            warnings.add("Open the Hunting Box to refresh owned shard amounts.");
        }
        if (!capture.overrides().isEmpty()) {
            warnings.add(capture.overrides().size() + " manual attribute override(s) are active.");
        }

        return new ProgressionSnapshot(
                capture.profile(),
                true,
                integrations.skyblocker().isAvailable(),
                integrations.skyHanni().isAvailable(),
                capture.capturedAt(),
                attributes,
                shards,
                warnings,
                capture.fingerprint());
    }

    private Map<String, Object> hudData() {
        ProgressionConfig config = ConfigManager.get().progression;
        if (!config.enabled || !config.exposeToHud) {
            return UNAVAILABLE_HUD;
        }
        ProgressionSnapshot current = snapshot.get();
        Map<String, Object> base = hudData.get();
        if (base == UNAVAILABLE_HUD) {
            return base;
        }
        LinkedHashMap<String, Object> currentValues = new LinkedHashMap<>(base);
        currentValues.put("onSkyBlock", current.onSkyBlock());
        currentValues.put("stale", current.isStale(Instant.now(), Duration.ofMinutes(config.staleAfterMinutes)));
        currentValues.put("plan", plan.get().toHudData());
        LinkedHashMap<String, Object> queueData =
                new LinkedHashMap<>(fusionQueue.snapshot().toHudData());
        queueData.putAll(fusionQueueReadiness().toHudData());
        currentValues.put("queue", Collections.unmodifiableMap(queueData));
        return Collections.unmodifiableMap(currentValues);
    }

    private void markOffline(boolean preserveData) {
        ProgressionSnapshot current = snapshot.get();
        if (preserveData && !current.attributes().isEmpty()) {
            // An already-offline snapshot is left untouched.
            if (!current.onSkyBlock()) {
                return;
            }
            ProgressionSnapshot offline = new ProgressionSnapshot(
                    current.profile(),
                    false,
                    current.skyblockerAvailable(),
                    current.skyHanniAvailable(),
                    current.capturedAt(),
                    current.attributes(),
                    current.shards(),
                    current.warnings(),
                    current.contentFingerprint());
            snapshot.set(offline);
            hudData.set(offline.toHudData(Duration.ofMinutes(ConfigManager.get().progression.staleAfterMinutes)));
            REVISION.incrementAndGet();
            return;
        }
        clearRuntimeSnapshot();
    }

    private static List<CatalogShard> createCatalog(List<ShardDefinition> definitions) {
        LinkedHashMap<String, ShardDefinition> uniqueDefinitions = new LinkedHashMap<>();
        for (ShardDefinition shard : definitions) {
            String identity = String.join("\u0000",
                    shard.key(),
                    shard.attributeId(),
                    shard.apiId(),
                    shard.neuId(),
                    shard.shardName(),
                    shard.abilityName());
            uniqueDefinitions.putIfAbsent(identity, shard);
        }

        LinkedHashMap<String, Integer> baseCounts = new LinkedHashMap<>();
        uniqueDefinitions.values().forEach(shard ->
                baseCounts.merge(ProgressionKeys.attributeKey(shard), 1, Integer::sum));

        ArrayList<CatalogShard> catalog = new ArrayList<>(uniqueDefinitions.size());
        for (ShardDefinition shard : uniqueDefinitions.values()) {
            String base = ProgressionKeys.attributeKey(shard);
            String key = baseCounts.getOrDefault(base, 0) > 1
                    ? base + catalogSuffix(shard)
                    : base;
            catalog.add(new CatalogShard(key, shard));
        }
        return List.copyOf(catalog);
    }

    private static String catalogSuffix(ShardDefinition shard) {
        String identity = String.join(
                " ",
                shard.attributeId(),
                shard.apiId(),
                shard.neuId(),
                shard.shardName());
        String normalized = ProgressionKeys.normalizeLookup(identity);
        if (normalized.isEmpty()) {
            normalized = Integer.toUnsignedString(shard.key().hashCode(), 36)
                    .toLowerCase(Locale.ROOT);
        }
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    private static long fingerprint(
            Collection<CatalogShard> catalog,
            Map<String, SkyHanniAttributeProgress> automatic,
            Map<String, SkyHanniAttributeProgress> manualCalculated,
            ShardInventorySnapshot inventory,
            Map<String, AttributeProgressOverrideConfig> overrides,
            Set<String> protectedKeys,
            String profile) {
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, profile == null ? 0L : profile.hashCode());
        hash = mix(hash, inventory.contentFingerprint());
        for (CatalogShard catalogShard : catalog) {
            ShardDefinition shard = catalogShard.shard();
            hash = mix(hash, catalogShard.key().hashCode());
            hash = mix(hash, shard.key().hashCode());
            SkyHanniAttributeProgress progress = automatic.get(shard.key());
            if (progress != null) {
                hash = mix(hash, progress.hashCode());
            }
            SkyHanniAttributeProgress calculated = manualCalculated.get(shard.key());
            if (calculated != null) {
                hash = mix(hash, calculated.hashCode());
            }
        }
        for (Map.Entry<String, AttributeProgressOverrideConfig> entry : overrides.entrySet()) {
            hash = mix(hash, entry.getKey().hashCode());
            hash = mix(hash, entry.getValue().level);
            hash = mix(hash, entry.getValue().syphoned);
        }
        for (String key : protectedKeys.stream().sorted().toList()) {
            hash = mix(hash, key.hashCode());
        }
        return hash;
    }

    private static long acquisitionRatesFingerprint(
            Map<String, ShardAcquisitionRateConfig> rates) {
        long hash = 0xcbf29ce484222325L;
        if (rates == null || rates.isEmpty()) {
            return hash;
        }
        for (Map.Entry<String, ShardAcquisitionRateConfig> entry : rates.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList()) {
            ShardAcquisitionRateConfig rate = entry.getValue();
            hash = mix(hash, entry.getKey().hashCode());
            hash = mix(hash, rate == null
                    ? 0L
                    : Double.doubleToLongBits(rate.shardsPerHour));
            hash = mix(hash, rate != null && rate.enabled ? 1L : 0L);
        }
        return hash;
    }

    private static long mix(long hash, long value) {
        long mixed = hash ^ value;
        mixed *= 0x100000001b3L;
        mixed ^= mixed >>> 32;
        return mixed;
    }

    private record CatalogShard(String key, ShardDefinition shard) {
    }

    private record Capture(
            Instant capturedAt,
            String profile,
            List<CatalogShard> catalog,
            Map<String, SkyHanniAttributeProgress> automatic,
            Map<String, SkyHanniAttributeProgress> manualCalculated,
            ShardInventorySnapshot inventory,
            Map<String, AttributeProgressOverrideConfig> overrides,
            Set<String> protectedKeys,
            long fingerprint) {
        private Capture {
            catalog = List.copyOf(catalog);
            automatic = Map.copyOf(automatic);
            manualCalculated = Map.copyOf(manualCalculated);
            overrides = Map.copyOf(overrides);
            protectedKeys = Set.copyOf(protectedKeys);
        }
    }

    private record PlannerKey(
            long snapshotFingerprint,
            List<PlannerTargetKey> targets,
            PlanObjective objective,
            boolean buyOrders,
            double coinBudget,
            int fusionLimit,
            double timeValueCoinsPerHour,
            double secondsPerFusion,
            int maxDepth,
            int maxStates,
            int timeLimitMillis,
            long priceRevision,
            String fusionHash,
            int blockedRecipesHash,
            long acquisitionRatesFingerprint) {
        private PlannerKey {
            targets = List.copyOf(targets);
        }
    }

    private record PlannerTargetKey(
            String key,
            int targetLevel,
            int requiredShards) {
    }

    private record ResolvedPlannerTarget(
            AttributeProgress progress,
            int targetLevel,
            int requiredShards,
            boolean targetProtected) {
    }

    private record PlannerCapture(
            PlannerKey key,
            String plannerConfigurationFingerprint,
            List<ResolvedPlannerTarget> targets,
            List<ShardDefinition> definitions,
            Map<String, Integer> availableAmounts,
            Map<String, Double> purchasePrices,
            Map<String, AcquisitionEstimate> acquisitionEstimates,
            FusionDataSnapshot fusionData,
            Set<FusionRecipeKey> blockedRecipes,
            PlanObjective objective,
            double coinBudget,
            int fusionLimit,
            double timeValueCoinsPerHour,
            double secondsPerFusion,
            int maxDepth,
            int maxStates,
            int timeLimitMillis) {
        private PlannerCapture {
            targets = List.copyOf(targets);
            definitions = List.copyOf(definitions);
            availableAmounts = Map.copyOf(availableAmounts);
            purchasePrices = Map.copyOf(purchasePrices);
            acquisitionEstimates = Map.copyOf(acquisitionEstimates);
            blockedRecipes = Set.copyOf(blockedRecipes);
        }
    }
}
