// Stand-in for SkyHanni's ItemUtils: an item's lore lines.
package at.hannibal2.skyhanni.utils;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class ItemUtils {
    public static final ItemUtils INSTANCE = new ItemUtils();

    private ItemUtils() {
    }

    public List<String> getLore(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        // Drops formatting codes, which SkyHanni's getLore keeps in the lines.
        return lore == null ? List.of() : lore.lines().stream().map(line -> line.getString()).toList();
    }
}
