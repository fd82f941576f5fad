// Stand-in for SkyHanni's AttributeShardsData: the shard screens SkyHanni detects and its attribute
// levelling table. A run sets attributeLevelling (shard name to the shards each level takes) and
// internalNameToShard. A Kotlin JVM name is spelled with "$" for "-" (see host.KotlinNames).
package at.hannibal2.skyhanni.features.inventory.attribute;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import at.hannibal2.skyhanni.utils.InventoryDetector;
import kotlin.Triple;

public final class AttributeShardsData {
    public static final AttributeShardsData INSTANCE = new AttributeShardsData();

    public final InventoryDetector huntingBoxInventory = new InventoryDetector();
    public final InventoryDetector fusionBoxInventory = new InventoryDetector();
    public final InventoryDetector shardFusionInventory = new InventoryDetector();
    public final InventoryDetector confirmFusionInventory = new InventoryDetector();
    public final Map<String, List<Integer>> attributeLevelling = new LinkedHashMap<>();
    public final Map<String, String> internalNameToShard = new LinkedHashMap<>();

    private AttributeShardsData() {
    }

    public InventoryDetector getHuntingBoxInventory() {
        return huntingBoxInventory;
    }

    public InventoryDetector getFusionBoxInventory() {
        return fusionBoxInventory;
    }

    public InventoryDetector getShardFusionInventory() {
        return shardFusionInventory;
    }

    public InventoryDetector getConfirmFusionInventory() {
        return confirmFusionInventory;
    }

    public String shardInternalNameToShardName$sFuK93I(String internalName) {
        String name = internalNameToShard.get(internalName);
        if (name == null) {
            throw new IllegalStateException("Unknown attribute shard internal name: " + internalName);
        }
        return name;
    }

    /** Level reached, shards still needed for the next level (0 when maxed) and for the last level. */
    public Triple<Integer, Integer, Integer> findTierAndAmountUntilNext(String shardName, int totalAmount) {
        List<Integer> levels = attributeLevelling.get(shardName);
        if (levels == null) {
            throw new IllegalStateException("Unknown attribute shard: " + shardName);
        }
        int tier = 0;
        int cumulative = 0;
        int toNext = 0;
        for (int amount : levels) {
            cumulative += amount;
            if (cumulative > totalAmount) {
                if (toNext == 0) {
                    toNext = cumulative - totalAmount;
                }
            } else {
                tier++;
            }
        }
        return new Triple<>(tier, toNext, Math.max(0, cumulative - totalAmount));
    }
}
