// Stand-in for SkyHanni's StorageApi: cached storage pages by id; a run fills the maps.
package at.hannibal2.skyhanni.api;

import java.util.LinkedHashMap;
import java.util.Map;

import at.hannibal2.skyhanni.data.model.SkyHanniInventoryContainer;

public final class StorageApi {
    public static final StorageApi INSTANCE = new StorageApi();

    public final Map<String, SkyHanniInventoryContainer> accessStorage = new LinkedHashMap<>();
    public final Map<String, SkyHanniInventoryContainer> enderChest = new LinkedHashMap<>();
    public final Map<String, SkyHanniInventoryContainer> backpack = new LinkedHashMap<>();
    public final Map<String, SkyHanniInventoryContainer> riftStorage = new LinkedHashMap<>();
    public final Map<String, SkyHanniInventoryContainer> islandChest = new LinkedHashMap<>();
    public SkyHanniInventoryContainer currentStorage;

    private StorageApi() {
    }

    public Map<String, SkyHanniInventoryContainer> getAccessStorage() {
        return accessStorage;
    }

    public Map<String, SkyHanniInventoryContainer> getEnderChest() {
        return enderChest;
    }

    public Map<String, SkyHanniInventoryContainer> getBackpack() {
        return backpack;
    }

    public Map<String, SkyHanniInventoryContainer> getRiftStorage() {
        return riftStorage;
    }

    public Map<String, SkyHanniInventoryContainer> getIslandChest() {
        return islandChest;
    }

    public SkyHanniInventoryContainer getCurrentStorage() {
        return currentStorage;
    }
}
