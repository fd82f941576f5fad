/*
 * Holds the attribute progression settings as public fields with defaults and repairs them in
 * place in sanitize(). sanitize() clamps each number to a fixed range and turns a null objective
 * back to its default. It rebuilds the target list, the protected-key list and both maps so that
 * null and blank entries drop out, then calls each nested config's own sanitize(). The fusion
 * queue is replaced with a fresh instance when missing and is repaired last.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.progression.planner.PlanObjective;

/**
 * Settings and stored state of the attribute progression feature: refresh timing, the planner's
 * targets and limits, manual overrides, protected shards, acquisition rates and the fusion queue.
 * Values can arrive out of range or null, so sanitize() must run before they are used.
 */
public final class ProgressionConfig {
    /** addPlannerTarget refuses a seventeenth target, so a loaded list is cut to this size. */
    public static final int MAX_PLANNER_TARGETS = 16;

    public boolean enabled = true;
    public boolean exposeToHud = true;
    /**
     * Kept within 1..1200 ticks by sanitize(); at 20 ticks per second, that is one second up to
     * one minute.
     */
    public int refreshIntervalTicks = 20;
    /**
     * Kept within 1..1440 minutes, so from one minute up to one day.
     */
    public int staleAfterMinutes = 30;

    public PlanObjective plannerObjective = PlanObjective.LOWEST_COINS;
    public boolean plannerUseBuyOrders = false;
    /** 0 means no coin budget. */
    public double plannerCoinBudget = 0.0D;
    /** 0 means no fusion limit. */
    public int plannerFusionLimit = 0;
    public double plannerTimeValueCoinsPerHour = 0.0D;
    public double plannerSecondsPerFusion = 5.0D;
    public int plannerMaxDepth = 16;
    /**
     * Clamped to 100..2,000,000 by sanitize().
     */
    public int plannerMaxStates = 150_000;
    /**
     * Clamped to 100..30,000 ms, so from 0.1 s up to 30 s.
     */
    public int plannerTimeLimitMillis = 2_000;
    /**
     * After sanitize(), this holds at most MAX_PLANNER_TARGETS entries, each with a non-blank key.
     */
    public List<ProgressionTargetConfig> plannerTargets = new ArrayList<>();
    /** The first planner target, kept for readers of the single-target form. */
    public String plannerTargetKey = "";
    public int plannerTargetLevel = 0;

    public List<String> protectedShardKeys = new ArrayList<>();
    public Map<String, AttributeProgressOverrideConfig> attributeOverrides = new LinkedHashMap<>();
    public Map<String, ShardAcquisitionRateConfig> acquisitionRates = new LinkedHashMap<>();
    public ProgressionQueueConfig fusionQueue = new ProgressionQueueConfig();

    public void sanitize() {
        refreshIntervalTicks = Math.clamp(refreshIntervalTicks, 1, 1_200);
        staleAfterMinutes = Math.clamp(staleAfterMinutes, 1, 1_440);
        // A null objective becomes LOWEST_COINS.
        plannerObjective = Objects.requireNonNullElse(plannerObjective, PlanObjective.LOWEST_COINS);
        // A value of 0 keeps its meaning of no limit; only negative and non-finite numbers are
        // pulled to 0.
        plannerCoinBudget = nonNegative(plannerCoinBudget);
        plannerFusionLimit = Math.max(0, plannerFusionLimit);
        plannerTimeValueCoinsPerHour = nonNegative(plannerTimeValueCoinsPerHour);
        plannerSecondsPerFusion = nonNegative(plannerSecondsPerFusion);
        plannerMaxDepth = Math.clamp(plannerMaxDepth, 1, 64);
        plannerMaxStates = Math.clamp(plannerMaxStates, 100, 2_000_000);
        plannerTimeLimitMillis = Math.clamp(plannerTimeLimitMillis, 100, 30_000);

        // Null entries and blank keys are dropped; levels stay within the command's 0..100.
        ArrayList<ProgressionTargetConfig> targets = new ArrayList<>();
        // A null list counts as empty. The cap counts kept targets, not list positions: with a
        // null at index 0, the seventeenth entry can still be kept.
        for (ProgressionTargetConfig target : plannerTargets == null ? List.<ProgressionTargetConfig>of() : plannerTargets) {
            if (target != null && target.key != null && !target.key.isBlank() && targets.size() < MAX_PLANNER_TARGETS) {
                // The level is clamped on the kept object itself, so the caller's instance changes
                // too; for example, 150 becomes 100 and -3 becomes 0.
                target.level = Math.clamp(target.level, 0, 100);
                targets.add(target);
            }
        }
        plannerTargets = targets;
        // plannerTargetKey is not checked against plannerTargets here; only a null value is
        // replaced.
        plannerTargetKey = Objects.requireNonNullElse(plannerTargetKey, "");
        plannerTargetLevel = Math.clamp(plannerTargetLevel, 0, 100);

        ArrayList<String> keys = new ArrayList<>();
        // Duplicate keys are kept; only null and blank keys are dropped.
        for (String key : protectedShardKeys == null ? List.<String>of() : protectedShardKeys) {
            if (key != null && !key.isBlank()) {
                keys.add(key);
            }
        }
        protectedShardKeys = keys;

        // The copy keeps the source map's iteration order. Entries with a null key or a null value
        // are dropped, and each kept value repairs itself.
        LinkedHashMap<String, AttributeProgressOverrideConfig> overrides = new LinkedHashMap<>();
        (attributeOverrides == null ? Map.<String, AttributeProgressOverrideConfig>of() : attributeOverrides).forEach((key, value) -> {
            if (key != null && value != null) {
                value.sanitize();
                overrides.put(key, value);
            }
        });
        attributeOverrides = overrides;

        LinkedHashMap<String, ShardAcquisitionRateConfig> rates = new LinkedHashMap<>();
        (acquisitionRates == null ? Map.<String, ShardAcquisitionRateConfig>of() : acquisitionRates).forEach((key, value) -> {
            if (key != null && value != null) {
                value.sanitize();
                rates.put(key, value);
            }
        });
        acquisitionRates = rates;

        // The queue is replaced before the next line, so its sanitize() is never called on null.
        fusionQueue = fusionQueue == null ? new ProgressionQueueConfig() : fusionQueue;
        fusionQueue.sanitize();
    }

    /** NaN, infinities and negatives become 0. */
    private static double nonNegative(double value) {
        // For example, -2.5 and NaN both give 0.0, while 3.0 stays 3.0.
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
