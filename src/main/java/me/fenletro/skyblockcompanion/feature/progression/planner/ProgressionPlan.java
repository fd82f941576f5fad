/*
 * Holds a planner result: a status, the objective, the first target's fields flattened for
 * single-target callers, the owned shards used, and the chosen purchases, acquisitions and
 * fusions. It also carries totals, messages and the full target list. The canonical constructor
 * normalises every input and copies the collections; when no target list is given, it builds a
 * one-item list from the flat fields. Static factories build placeholder plans before a result
 * exists. The count and summary methods feed toHudData, which flattens everything into an
 * unmodifiable map.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Planner output for one or more target attributes. */
public record ProgressionPlan(
        Status status,
        PlanObjective objective,
        String targetKey,
        String targetName,
        String targetShardName,
        int currentLevel,
        int targetLevel,
        int requiredTargetShards,
        int ownedTargetShardsUsed,
        Map<String, Integer> ownedShardsUsed,
        List<PlannerPurchase> purchases,
        List<PlannerAcquisition> acquisitions,
        List<PlannerFusionStep> fusions,
        double purchaseCost,
        double estimatedSeconds,
        boolean searchExhaustive,
        int visitedStates,
        String nextAction,
        String message,
        List<String> warnings,
        Instant calculatedAt,
        List<PlannerTarget> targets
) {
    /**
     * After normalisation every reference is non-null and every count non-negative, so the derived
     * counts and toHudData need no null checks.
     */
    public ProgressionPlan {
        status = Objects.requireNonNullElse(status, Status.NOT_CALCULATED);
        objective = Objects.requireNonNullElse(objective, PlanObjective.LOWEST_COINS);
        targetKey = Objects.requireNonNullElse(targetKey, "");
        targetName = Objects.requireNonNullElse(targetName, "");
        targetShardName = Objects.requireNonNullElse(targetShardName, "");
        currentLevel = Math.max(0, currentLevel);
        targetLevel = Math.max(0, targetLevel);
        requiredTargetShards = Math.max(0, requiredTargetShards);
        ownedTargetShardsUsed = Math.max(0, ownedTargetShardsUsed);
        // Copying before wrapping keeps later caller edits out of the plan and keeps the key
        // order.
        ownedShardsUsed = Collections.unmodifiableMap(new LinkedHashMap<>(
                Objects.requireNonNullElse(ownedShardsUsed, Map.of())));
        purchases = List.copyOf(Objects.requireNonNullElse(purchases, List.of()));
        acquisitions = List.copyOf(Objects.requireNonNullElse(acquisitions, List.of()));
        fusions = List.copyOf(Objects.requireNonNullElse(fusions, List.of()));
        // NaN, infinite or negative totals become 0.0, so estimatedHours and the minute value in
        // toHudData stay finite.
        if (!Double.isFinite(purchaseCost) || purchaseCost < 0.0) purchaseCost = 0.0;
        if (!Double.isFinite(estimatedSeconds) || estimatedSeconds < 0.0) estimatedSeconds = 0.0;
        visitedStates = Math.max(0, visitedStates);
        nextAction = Objects.requireNonNullElse(nextAction, "");
        message = Objects.requireNonNullElse(message, "");
        warnings = List.copyOf(Objects.requireNonNullElse(warnings, List.of()));
        calculatedAt = Objects.requireNonNullElse(calculatedAt, Instant.EPOCH);
        targets = List.copyOf(Objects.requireNonNullElse(targets, List.of()));
        // With no target list but a non-empty key, the flat fields become the single target. An
        // empty key and no list leave targets empty, which targetSummary reports as No targets.
        if (targets.isEmpty() && !targetKey.isEmpty()) {
            targets = List.of(new PlannerTarget(targetKey, targetName, targetShardName, currentLevel,
                    targetLevel, requiredTargetShards, ownedTargetShardsUsed));
        }
    }

    /** Single-target constructor; the target list is derived from {@code targetKey}. */
    public ProgressionPlan(
            Status status,
            PlanObjective objective,
            String targetKey,
            String targetName,
            String targetShardName,
            int currentLevel,
            int targetLevel,
            int requiredTargetShards,
            int ownedTargetShardsUsed,
            Map<String, Integer> ownedShardsUsed,
            List<PlannerPurchase> purchases,
            List<PlannerAcquisition> acquisitions,
            List<PlannerFusionStep> fusions,
            double purchaseCost,
            double estimatedSeconds,
            boolean searchExhaustive,
            int visitedStates,
            String nextAction,
            String message,
            List<String> warnings,
            Instant calculatedAt
    ) {
        // Passes an empty target list so that the canonical constructor derives the list from
        // targetKey.
        this(status, objective, targetKey, targetName, targetShardName, currentLevel, targetLevel,
                requiredTargetShards, ownedTargetShardsUsed, ownedShardsUsed, purchases, acquisitions,
                fusions, purchaseCost, estimatedSeconds, searchExhaustive, visitedStates, nextAction,
                message, warnings, calculatedAt, List.of());
    }

    /**
     * Starting state with no targets; it goes through status, so calculatedAt is the current time,
     * not the epoch.
     */
    public static ProgressionPlan notCalculated() {
        return status(Status.NOT_CALCULATED, "Choose one or more target attributes to calculate a plan.");
    }

    /**
     * The first target supplies the flat fields, and requiredTargetShards is the sum over all
     * targets. A null or empty list uses an all-empty placeholder target, whose empty key leaves
     * the plan's targets empty. calculatedAt stays at the epoch because nothing has been computed
     * yet.
     */
    public static ProgressionPlan calculating(PlanObjective objective, List<PlannerTarget> targets) {
        PlannerTarget primary = targets == null || targets.isEmpty() ? new PlannerTarget("", "", "", 0, 0, 0, 0)
                : targets.getFirst();
        return new ProgressionPlan(Status.CALCULATING, objective, primary.key(), primary.name(),
                primary.shardName(), primary.currentLevel(), primary.targetLevel(), totalRequired(targets),
                0, Map.of(), List.of(), List.of(), List.of(), 0.0, 0.0, false, 0, "Calculating…",
                "Searching shared purchase, acquisition, and fusion paths on a background thread.",
                List.of(), Instant.EPOCH, targets);
    }

    /**
     * Single-target form; the target's required and used counts are 0, so the required total shown
     * while calculating is 0.
     */
    public static ProgressionPlan calculating(
            PlanObjective objective,
            String targetKey,
            String targetName,
            String targetShardName,
            int currentLevel,
            int targetLevel
    ) {
        return calculating(objective, List.of(new PlannerTarget(targetKey, targetName, targetShardName,
                currentLevel, targetLevel, 0, 0)));
    }

    /**
     * Builds a result-free plan that carries only a status and a message, stamped with the current
     * time and the LOWEST_COINS objective.
     */
    public static ProgressionPlan status(Status status, String message) {
        return new ProgressionPlan(status, PlanObjective.LOWEST_COINS, "", "", "", 0, 0, 0, 0,
                Map.of(), List.of(), List.of(), List.of(), 0.0, 0.0, false, 0, "",
                message, List.of(), Instant.now(), List.of());
    }


    public int targetCount() {
        return targets.size();
    }

    /**
     * Counts the targets whose required shard count is zero.
     */
    public int completedTargetCount() {
        return (int) targets.stream().filter(PlannerTarget::complete).count();
    }

    /**
     * Sums in long and caps at Integer.MAX_VALUE, like the other count methods, instead of
     * wrapping.
     */
    public int totalOwnedTargetShardsUsed() {
        long total = targets.stream().mapToLong(PlannerTarget::ownedTargetShardsUsed).sum();
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * Shows at most the first two targets as name, then T and the target level, followed by a
     * count of the rest; targets A T5, B T3 and C T7 give "A T5, B T3 +1 more".
     */
    public String targetSummary() {
        if (targets.isEmpty()) {
            return "No targets";
        }
        int visible = Math.min(2, targets.size());
        String summary = targets.subList(0, visible).stream()
                .map(target -> target.name() + " T" + target.targetLevel())
                .reduce((left, right) -> left + ", " + right)
                .orElse("No targets");
        int remaining = targets.size() - visible;
        return remaining > 0 ? summary + " +" + remaining + " more" : summary;
    }

    /**
     * Sums the shard amounts across all acquisitions, not the number of acquisition entries.
     */
    public int acquisitionCount() {
        long total = acquisitions.stream().mapToLong(PlannerAcquisition::amount).sum();
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    public double estimatedHours() {
        return estimatedSeconds / 3600.0;
    }

    /**
     * Counts individual fusions by summing repetitions, so one step repeated 4 times counts as 4.
     */
    public int fusionCount() {
        long total = fusions.stream().mapToLong(PlannerFusionStep::repetitions).sum();
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * Sums the shard amounts bought across all purchase entries, not the number of entries.
     */
    public int purchaseCount() {
        long total = purchases.stream().mapToLong(PlannerPurchase::amount).sum();
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * TARGET_COMPLETE also counts as ready, so an already met target is shown as a finished plan.
     */
    public boolean ready() {
        return status == Status.READY || status == Status.TARGET_COMPLETE;
    }

    public Map<String, Object> toHudData() {
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("status", status.name());
        value.put("statusName", status.displayName());
        value.put("ready", ready());
        value.put("searchExhaustive", searchExhaustive);
        value.put("objective", objective.name());
        value.put("objectiveName", objective.displayName());
        value.put("targetKey", targetKey);
        value.put("targetName", targetName);
        value.put("targetShardName", targetShardName);
        value.put("currentLevel", currentLevel);
        value.put("targetLevel", targetLevel);
        // requiredShards and ownedTargetUsed come from the flat primary-target fields, while
        // ownedTargetsUsed sums over all targets, so the two can differ in multi-target plans.
        value.put("requiredShards", requiredTargetShards);
        value.put("ownedTargetUsed", ownedTargetShardsUsed);
        value.put("ownedTargetsUsed", totalOwnedTargetShardsUsed());
        value.put("targetCount", targetCount());
        value.put("completedTargetCount", completedTargetCount());
        value.put("targetSummary", targetSummary());
        value.put("targets", targets.stream().map(PlannerTarget::toHudData).toList());
        value.put("purchaseCount", purchaseCount());
        value.put("purchaseCost", purchaseCost);
        value.put("acquisitionCount", acquisitionCount());
        value.put("estimatedSeconds", estimatedSeconds);
        // Minutes and hours come from the normalised seconds; 5400 seconds gives 90 minutes and
        // 1.5 hours.
        value.put("estimatedMinutes", estimatedSeconds / 60.0);
        value.put("estimatedHours", estimatedHours());
        value.put("fusionCount", fusionCount());
        value.put("nextAction", nextAction);
        value.put("message", message);
        value.put("warnings", warnings);
        return Collections.unmodifiableMap(value);
    }

    /**
     * Handles null because calculating accepts a null list; sums required shards with the same
     * saturating cap.
     */
    private static int totalRequired(List<PlannerTarget> targets) {
        if (targets == null || targets.isEmpty()) {
            return 0;
        }
        long total = targets.stream().mapToLong(PlannerTarget::requiredShards).sum();
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * Plan lifecycle and outcome states, each with a label that toHudData sends alongside the
     * constant name.
     */
    public enum Status {
        NOT_CALCULATED("Not calculated"),
        CALCULATING("Calculating"),
        READY("Ready"),
        TARGET_COMPLETE("Target complete"),
        MISSING_DATA("Missing data"),
        NO_PLAN("No plan found"),
        FAILED("Failed");

        private final String displayName;

        Status(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }
}
