// Stand-in for SkyHanni's SkyHanniInventoryContainer: one cached storage page.
package at.hannibal2.skyhanni.data.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class SkyHanniInventoryContainer {
    public String internalName;
    public String displayName;
    public int rowSize = 9;
    public List<ItemStack> items = new ArrayList<>();

    public SkyHanniInventoryContainer(String internalName, String displayName, List<ItemStack> items) {
        this.internalName = internalName;
        this.displayName = displayName;
        this.items = new ArrayList<>(items);
    }

    public String getInternalName() {
        return internalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getRowSize() {
        return rowSize;
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
