/*
 * Outcome of a fusion optimisation shown to the user, in one of six states from not calculated
 * through ready, failed or no profitable fusion. Every factory except ready sets the optimised
 * value equal to the direct sell value, so gain() is zero until a plan exists. The not-calculated,
 * loading and calculating factories stamp the epoch. The other three stamp the current time.
 */
package me.fenletro.skyblockcompanion.feature.shards.optimizer;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record OptimizationResult(
        Status status,
        double directSellValue,
        double optimizedValue,
        List<OptimizationNode> roots,
        List<FusionInstruction> instructions,
        String message,
        Instant calculatedAt
) {
    /**
     * Nulls become defaults, and both lists are copied into immutable lists, so callers cannot
     * change a result after creating it.
     */
    public OptimizationResult {
        status = Objects.requireNonNullElse(status, Status.NOT_CALCULATED);
        roots = List.copyOf(Objects.requireNonNullElse(roots, List.of()));
        instructions = List.copyOf(Objects.requireNonNullElse(instructions, List.of()));
        message = Objects.requireNonNullElse(message, "");
        calculatedAt = Objects.requireNonNullElse(calculatedAt, Instant.EPOCH);
    }

    /**
     * The fixed message explains the empty state until a snapshot arrives.
     */
    public static OptimizationResult notCalculated(double directSellValue) {
        return new OptimizationResult(
                Status.NOT_CALCULATED,
                directSellValue,
                directSellValue,
                List.of(),
                List.of(),
                "Waiting for a shard inventory snapshot.",
                Instant.EPOCH
        );
    }

    public static OptimizationResult loadingData(double directSellValue, String message) {
        return new OptimizationResult(
                Status.LOADING_DATA,
                directSellValue,
                directSellValue,
                List.of(),
                List.of(),
                message,
                Instant.EPOCH
        );
    }

    public static OptimizationResult calculating(double directSellValue) {
        return new OptimizationResult(
                Status.CALCULATING,
                directSellValue,
                directSellValue,
                List.of(),
                List.of(),
                "Calculating the best fusion path…",
                Instant.EPOCH
        );
    }

    /**
     * Stamps the current time because a calculation did finish; hasCalculatedValue counts this
     * state along with READY.
     */
    public static OptimizationResult noProfitableFusion(double directSellValue, String message) {
        return new OptimizationResult(
                Status.NO_PROFITABLE_FUSION,
                directSellValue,
                directSellValue,
                List.of(),
                List.of(),
                message,
                Instant.now()
        );
    }

    /**
     * The only factory where optimizedValue can differ from directSellValue; the roots and
     * instructions are copied by the constructor.
     */
    public static OptimizationResult ready(
            double directSellValue,
            double optimizedValue,
            List<OptimizationNode> roots,
            List<FusionInstruction> instructions,
            String message
    ) {
        return new OptimizationResult(
                Status.READY,
                directSellValue,
                optimizedValue,
                roots,
                instructions,
                message,
                Instant.now()
        );
    }

    public static OptimizationResult failed(double directSellValue, String message) {
        return new OptimizationResult(
                Status.FAILED,
                directSellValue,
                directSellValue,
                List.of(),
                List.of(),
                message,
                Instant.now()
        );
    }

    /**
     * Returns null rather than throwing when there are no instructions; otherwise the first
     * instruction in the list is the next one.
     */
    public FusionInstruction nextInstruction() {
        return instructions.isEmpty() ? null : instructions.getFirst();
    }

    /**
     * For example, an optimised value of 1500 against a direct value of 1200 gives 300.
     */
    public double gain() {
        return optimizedValue - directSellValue;
    }

    /**
     * A READY result with no roots still reports no plan.
     */
    public boolean hasPlan() {
        return status == Status.READY && !roots.isEmpty();
    }

    /**
     * Loading, calculating, failed and not-calculated results carry only the direct sell value, so
     * they return false.
     */
    public boolean hasCalculatedValue() {
        return status == Status.READY || status == Status.NO_PROFITABLE_FUSION;
    }

    public enum Status {
        NOT_CALCULATED,
        LOADING_DATA,
        CALCULATING,
        NO_PROFITABLE_FUSION,
        READY,
        FAILED
    }
}
