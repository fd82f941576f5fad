/*
 * Exposes an inventory snapshot's content fingerprint as a long. A null snapshot throws
 * NullPointerException.
 */
package me.fenletro.skyblockcompanion.feature.shards.profit;

import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;

public final class ShardAnalysisFingerprint {

    private ShardAnalysisFingerprint() {
    }

    public static long inventory(ShardInventorySnapshot snapshot) {
        return snapshot.contentFingerprint();
    }
}
