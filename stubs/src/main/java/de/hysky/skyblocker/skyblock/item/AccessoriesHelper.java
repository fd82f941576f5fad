// Stand-in for Skyblocker's AccessoriesHelper: the accessories collected on this profile; a run sets it.
package de.hysky.skyblocker.skyblock.item;

import java.util.List;

public final class AccessoriesHelper {
    public static volatile List<CollectedAccessory> collectedAccessories = List.of();

    private AccessoriesHelper() {
    }

    public static List<CollectedAccessory> getCollectedAccessories() {
        return collectedAccessories;
    }

    public record CollectedAccessory(String id, boolean recombobulated) {
    }
}
