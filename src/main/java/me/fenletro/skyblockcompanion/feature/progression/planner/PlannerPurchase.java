/*
 * One planned purchase of a shard: an amount and a unit price, with a negative or non-finite price
 * reset to zero.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import java.util.Objects;

public record PlannerPurchase(String shardKey, String shardName, int amount, double unitPrice) {
    public PlannerPurchase {
        shardKey = Objects.requireNonNullElse(shardKey, "");
        shardName = Objects.requireNonNullElse(shardName, "Unknown shard");
        amount = Math.max(0, amount);
        if (!Double.isFinite(unitPrice) || unitPrice < 0.0) unitPrice = 0.0;
    }

    /**
     * Computed in double, so large amounts do not overflow int; 12 at 1500.5 costs 18006.
     */
    public double totalCost() {
        return amount * unitPrice;
    }
}
