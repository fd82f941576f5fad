/*
 * Holds owned and required counts for one fusion input, clamping negatives to zero; missing()
 * never drops below zero, so owned 5 and required 3 gives missing 0 and ready true.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.util.Objects;

public record FusionQueueInputStatus(String shardKey, String shardName, int owned, int required) {
    public FusionQueueInputStatus {
        shardKey = Objects.requireNonNullElse(shardKey, "");
        shardName = Objects.requireNonNullElse(shardName, "Unknown shard");
        owned = Math.max(0, owned);
        required = Math.max(0, required);
    }

    public int missing() {
        return Math.max(0, required - owned);
    }

    public boolean ready() {
        return missing() == 0;
    }
}
