/*
 * Keeps an owned-shard snapshot and a fusion optimization result current from client ticks and
 * integration callbacks. tick() refreshes fusion data, lets the validation service update blocked
 * recipes, and then rescans on forced or interval ticks. It hands each scan to
 * scheduleOptimization(), which skips unchanged inputs by fingerprint or otherwise submits a
 * search to one background thread. A generation counter, raised on every submission and
 * cancellation, lets only the latest search publish. Price updates, fusion data changes and
 * SkyHanni fusion events just set forceScan or patch the snapshot, leaving the full rescan to the
 * next tick.
 */
package me.fenletro.skyblockcompanion.feature.shards;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionDataService;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionDataSnapshot;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeValidationService;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionValidationSnapshot;
import me.fenletro.skyblockcompanion.feature.shards.inventory.FusionMutationResolver;
import me.fenletro.skyblockcompanion.feature.shards.inventory.ShardInventoryScanner;
import me.fenletro.skyblockcompanion.feature.shards.model.OwnedShard;
import me.fenletro.skyblockcompanion.feature.shards.model.ResolvedFusionMutation;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.AppliedFusion;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.FusionInstruction;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.OptimizationResult;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.OptimizationTreeBuilder;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.ShardOptimizer;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.FusionMutation;

import net.minecraft.client.Minecraft;

public final class ShardFeature {
    private final IntegrationRegistry integrations;
    private final ShardInventoryScanner inventoryScanner;
    private final FusionDataService fusionDataService;
    private final FusionRecipeValidationService validationService;
    private final ShardOptimizer optimizer = new ShardOptimizer();
    /**
     * One worker thread runs searches one at a time, in submission order. The daemon flag keeps it
     * from holding the JVM open, and the name marks it in thread dumps and logs.
     */
    private final ExecutorService optimizerExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyBlockCompanion-ShardOptimizer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile so that a value written by one thread, such as a result published by the optimizer
     * thread, is seen by readers on other threads.
     */
    private volatile ShardInventorySnapshot latestSnapshot;
    private volatile OptimizationResult latestOptimization;
    /**
     * Starts true so the first enabled tick scans at once. Any callback can set it to make the
     * next tick scan regardless of the interval.
     */
    private volatile boolean forceScan = true;
    /**
     * Raised for every submitted search and every cancellation. A search publishes only if the
     * value it captured still matches.
     */
    private volatile long optimizationGeneration;
    private volatile Future<?> optimizationTask;
    private long tickCounter;
    private boolean wasEnabled;
    /**
     * Fingerprint of the inputs behind the current or pending result. Clearing it to a value
     * fingerprint() cannot return, since that output always contains a colon, forces the next
     * schedule call to submit a new search.
     */
    private volatile String lastOptimizationFingerprint = "";
    private final List<Consumer<ResolvedFusionMutation>> fusionMutationListeners = new CopyOnWriteArrayList<>();

    public ShardFeature(IntegrationRegistry integrations) {
        this.integrations = integrations;
        this.inventoryScanner = new ShardInventoryScanner(integrations);
        this.latestSnapshot = ShardInventorySnapshot.empty(
                integrations.skyblocker().isAvailable(),
                integrations.skyHanni().isAvailable()
        );
        this.latestOptimization = OptimizationResult.notCalculated(0D);
        // These callbacks only raise forceScan. The actual rescan and reschedule happen on the
        // next enabled tick.
        this.fusionDataService = new FusionDataService(() -> this.forceScan = true);
        this.validationService = new FusionRecipeValidationService(integrations);
        integrations.skyblocker().registerPriceUpdateListener(() -> this.forceScan = true);
        integrations.skyHanni().registerFusionListener(this::onFusionMutation);
    }

    public void tick(Minecraft minecraft) {
        this.tickCounter++;
        ShardConfig config = ConfigManager.get().shards;

        // reset() runs only on the tick where the feature switches off; later disabled ticks just
        // return.
        if (!config.enabled) {
            if (this.wasEnabled) {
                this.reset();
            }
            this.wasEnabled = false;
            return;
        }

        // Turning the feature back on forces an immediate scan instead of waiting for the next
        // interval tick.
        if (!this.wasEnabled) {
            this.wasEnabled = true;
            this.forceScan = true;
        }

        this.fusionDataService.refreshIfDue();
        boolean validationChanged = this.validationService.tick(
                minecraft,
                this.latestOptimization,
                this.fusionDataService.snapshot(),
                config.validateFusionRecipes
        );
        // A changed validation result alters the blocked recipes, so the running search is
        // abandoned and the fingerprint cleared. The result shows calculating until the forced
        // scan below resubmits.
        if (validationChanged) {
            this.cancelOptimization();
            this.lastOptimizationFingerprint = "";
            this.latestOptimization = OptimizationResult.calculating(this.latestSnapshot.directSellValue());
            this.forceScan = true;
        }

        // Without a forced scan, scanning happens only on ticks divisible by the interval. With
        // inventoryScanIntervalTicks at 20, that is ticks 20, 40, 60 and so on.
        if (!this.forceScan && this.tickCounter % config.inventoryScanIntervalTicks != 0) {
            return;
        }

        // Cleared before scanning, so a callback that sets it during the scan still triggers
        // another scan on the next tick.
        this.forceScan = false;
        this.latestSnapshot = this.inventoryScanner.scan(minecraft, config);
        this.scheduleOptimization(this.latestSnapshot, this.fusionDataService.snapshot(), config);
    }

    /**
     * Bumping the generation inside cancelOptimization() makes a search that finishes later
     * discard its result.
     */
    public void reset() {
        this.latestSnapshot = ShardInventorySnapshot.empty(
                this.integrations.skyblocker().isAvailable(),
                this.integrations.skyHanni().isAvailable()
        );
        this.latestOptimization = OptimizationResult.notCalculated(0D);
        this.forceScan = true;
        this.lastOptimizationFingerprint = "";
        this.validationService.reset();
        this.cancelOptimization();
    }

    public ShardInventorySnapshot getLatestSnapshot() {
        return this.latestSnapshot;
    }

    public OptimizationResult getLatestOptimization() {
        return this.latestOptimization;
    }

    public FusionDataSnapshot getFusionDataSnapshot() {
        return this.fusionDataService.snapshot();
    }

    public FusionValidationSnapshot getFusionValidationSnapshot() {
        return this.validationService.snapshot();
    }

    public void requestFusionDataRefresh() {
        this.fusionDataService.refresh();
    }

    public void requestRescan() {
        this.forceScan = true;
    }

    public Set<FusionRecipeKey> getBlockedFusionRecipes() {
        return this.validationService.blockedRecipes();
    }

    /**
     * Each SkyHanni fusion whose three shards resolve against the Skyblocker catalog reaches the
     * listener after the snapshot was updated.
     */
    public void registerFusionMutationListener(Consumer<ResolvedFusionMutation> listener) {
        this.fusionMutationListeners.add(listener);
    }

    /**
     * The snapshot is patched at once when the scanner can apply the mutation; otherwise the old
     * one is kept. Either way the pending search is cancelled, the result shows calculating, and
     * forceScan makes the next tick rescan and reschedule. Listeners run only when the mutation
     * resolves.
     */
    private void onFusionMutation(FusionMutation mutation) {
        Minecraft minecraft = Minecraft.getInstance();
        ShardConfig config = ConfigManager.get().shards;
        this.inventoryScanner
                .applyFusionMutation(minecraft, this.latestSnapshot, mutation, config)
                .ifPresent(snapshot -> this.latestSnapshot = snapshot);
        this.cancelOptimization();
        this.lastOptimizationFingerprint = "";
        this.latestOptimization = OptimizationResult.calculating(this.latestSnapshot.directSellValue());
        this.forceScan = true;
        FusionMutationResolver.resolve(
                this.integrations.skyblocker().getAllShards(),
                mutation,
                this.integrations.skyHanni()::resolveShardName
        ).ifPresent(resolved -> this.fusionMutationListeners.forEach(listener -> listener.accept(resolved)));
    }

    /**
     * Publishes an immediate result for the cases that need no search and skips inputs identical
     * to the last submitted ones. Otherwise it replaces any running search with a new one.
     */
    private void scheduleOptimization(ShardInventorySnapshot snapshot, FusionDataSnapshot fusionData, ShardConfig config) {
        double directValue = snapshot.directSellValue();

        if (snapshot.totalShardCount() == 0) {
            this.cancelOptimization();
            this.latestOptimization = OptimizationResult.noProfitableFusion(
                    directValue,
                    "No owned shards are available to optimize."
            );
            this.lastOptimizationFingerprint = "";
            return;
        }

        // A FAILED data status becomes a failed result, and any other not-ready status shows as
        // still loading. Both carry the data service's message.
        if (!fusionData.isReady()) {
            this.cancelOptimization();
            this.latestOptimization = fusionData.status() == FusionDataSnapshot.Status.FAILED
                    ? OptimizationResult.failed(directValue, fusionData.message())
                    : OptimizationResult.loadingData(directValue, fusionData.message());
            this.lastOptimizationFingerprint = "";
            return;
        }

        String fingerprint = this.fingerprint(snapshot, fusionData, config);

        // Identical inputs keep whatever result is published or still being computed, so an
        // unchanged inventory does not restart the search every scan interval.
        if (fingerprint.equals(this.lastOptimizationFingerprint)) {
            return;
        }

        // Stored before the empty-catalog check, so a catalog that matches nothing keeps its
        // failed result until the inputs change instead of failing again on each scan.
        this.lastOptimizationFingerprint = fingerprint;
        final FusionCatalog catalog = FusionCatalog.create(snapshot, fusionData);

        if (catalog.size() == 0) {
            this.cancelOptimization();
            this.latestOptimization = OptimizationResult.failed(
                    directValue,
                    "Fusion data loaded, but no Skyblocker shard entries could be matched."
            );
            return;
        }

        final long generation = ++this.optimizationGeneration;
        this.latestOptimization = OptimizationResult.calculating(directValue);

        Future<?> previousTask = this.optimizationTask;

        if (previousTask != null) {
            previousTask.cancel(true);
        }

        // Settings are copied here, on the scheduling thread, so the worker searches with the same
        // values that went into the fingerprint. When validation is off, no recipes are blocked.
        int maxDepth = config.optimizerMaxDepth;
        int maxStates = config.optimizerMaxStates;
        int timeLimitMillis = config.optimizerTimeLimitMillis;
        Set<FusionRecipeKey> blockedRecipes = config.validateFusionRecipes
                ? this.validationService.blockedRecipes()
                : Set.of();

        this.optimizationTask = this.optimizerExecutor.submit(() -> this.calculateOptimization(
                generation,
                catalog,
                maxDepth,
                maxStates,
                timeLimitMillis,
                blockedRecipes
        ));
    }

    /**
     * Runs on the optimizer thread. It turns the search into an OptimizationResult whose message
     * depends on profitability and on whether the search completed, and publishes it only if no
     * newer request has arrived.
     */
    private void calculateOptimization(long generation, FusionCatalog catalog, int maxDepth, int maxStates, int timeLimitMillis, Set<FusionRecipeKey> blockedRecipes) {
        try {
            ShardOptimizer.SearchResult search = this.optimizer.optimize(
                    catalog,
                    maxDepth,
                    maxStates,
                    Duration.ofMillis(timeLimitMillis),
                    blockedRecipes
            );

            // One unpriced type appends " 1 unpriced shard type was excluded.", three append " 3
            // unpriced shard types were excluded.", and zero appends nothing.
            int unpricedOwnedTypes = catalog.unpricedOwnedTypes();
            String priceWarning = unpricedOwnedTypes == 0
                    ? ""
                    : " " + unpricedOwnedTypes + (unpricedOwnedTypes == 1 ? " unpriced shard type was" : " unpriced shard types were") + " excluded.";
            OptimizationResult result;

            if (!search.profitable()) {
                String message = (search.complete()
                        ? "Selling the priced shards directly is currently best."
                        : "No profitable fusion was found before the search limit was reached.") + priceWarning;
                result = OptimizationResult.noProfitableFusion(search.directValue(), message);
            } else {
                OptimizationTreeBuilder treeBuilder = new OptimizationTreeBuilder();
                String message = (search.complete()
                        ? "Best fusion path calculated using guaranteed outputs."
                        : "Best path found within the search limit; a larger search could improve it.") + priceWarning;
                List<FusionInstruction> instructions = new ArrayList<>(search.operations().size());

                for (int index = 0; index < search.operations().size(); index++) {
                    instructions.add(FusionInstruction.from(catalog, (AppliedFusion) search.operations().get(index), index + 1));
                }

                result = OptimizationResult.ready(
                        search.directValue(),
                        search.optimizedValue(),
                        treeBuilder.build(catalog, search.operations()),
                        instructions,
                        message
                );
            }

            if (generation == this.optimizationGeneration) {
                this.latestOptimization = result;
            }
        } catch (RuntimeException | LinkageError error) {
            SkyBlockCompanionClient.LOGGER.error("Shard optimization failed", error);

            if (generation == this.optimizationGeneration) {
                this.lastOptimizationFingerprint = "";
                this.latestOptimization = OptimizationResult.failed(
                        catalog.value(catalog.initialCounts()),
                        "The fusion optimizer failed. Check latest.log for details."
                );
            }
        }
    }

    /**
     * The generation is raised before cancelling, so even a task that ignores interruption and
     * completes cannot publish. cancel(true) interrupts the worker if it is running.
     */
    private void cancelOptimization() {
        this.optimizationGeneration++;
        Future<?> task = this.optimizationTask;

        if (task != null) {
            task.cancel(true);
            this.optimizationTask = null;
        }
    }

    /**
     * Joins the fusion data hash, the optimizer limits, the price mode, and the validation flag
     * and revision. It then adds each shard sorted by key, so map iteration order cannot change
     * the text. The text is reduced to its hex hashCode and length: a hashCode of -1 over 120
     * characters gives "ffffffff:120".
     */
    private String fingerprint(ShardInventorySnapshot snapshot, FusionDataSnapshot fusionData, ShardConfig config) {
        StringBuilder fingerprint = new StringBuilder(4096);
        fingerprint.append(fusionData.contentHash())
                .append('|')
                .append(config.optimizerMaxDepth)
                .append('|')
                .append(config.optimizerMaxStates)
                .append('|')
                .append(config.optimizerTimeLimitMillis)
                .append('|')
                .append(config.useSellOfferPrices)
                .append('|')
                .append(config.validateFusionRecipes)
                .append('|')
                .append(this.validationService.revision())
                .append('|');

        snapshot.shards()
                .values()
                .stream()
                .sorted(Comparator.comparing(shard -> shard.definition().key()))
                .forEach(shard -> appendFingerprint(fingerprint, shard));

        return Integer.toHexString(fingerprint.toString().hashCode()) + ':' + fingerprint.length();
    }

    /**
     * Adds "key=amount@price;", writing the price as its raw long bits so any change in the double
     * alters the text, or '?' when unpriced. A shard with amount 3 and no price adds its key
     * followed by "=3@?;".
     */
    private static void appendFingerprint(StringBuilder fingerprint, OwnedShard shard) {
        fingerprint.append(shard.definition().key())
                .append('=')
                .append(shard.totalAmount())
                .append('@');

        if (shard.unitPrice().isPresent()) {
            fingerprint.append(Double.doubleToLongBits(shard.unitPrice().getAsDouble()));
        } else {
            fingerprint.append('?');
        }

        fingerprint.append(';');
    }
}
