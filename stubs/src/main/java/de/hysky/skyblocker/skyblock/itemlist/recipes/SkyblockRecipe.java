// Stand-in for Skyblocker's SkyblockRecipe: a recipe from its item repository.
package de.hysky.skyblocker.skyblock.itemlist.recipes;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface SkyblockRecipe {
    List<ItemStack> getInputs();

    List<ItemStack> getOutputs();
}
