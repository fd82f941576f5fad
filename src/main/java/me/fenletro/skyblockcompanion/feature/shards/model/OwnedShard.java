/*
 * Holds one shard type's owned counts from the inventory and the hunting box, plus an optional
 * unit price.
 */
package me.fenletro.skyblockcompanion.feature.shards.model;

import java.util.OptionalDouble;

public record OwnedShard(
        ShardDefinition definition,
        int inventoryAmount,
        int huntingBoxAmount,
        OptionalDouble unitPrice
) {
    /**
     * Each count is clamped at zero before adding, so 3 and -2 give 3.
     */
    public int totalAmount() {
        return Math.max(0, inventoryAmount) + Math.max(0, huntingBoxAmount);
    }

    /**
     * A missing price makes the shard worth 0 rather than failing.
     */
    public double directSellValue() {
        return unitPrice.isPresent() ? unitPrice.getAsDouble() * totalAmount() : 0.0;
    }
}
