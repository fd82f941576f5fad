// Stand-in for Skyblocker's SkyblockCraftingRecipe: a crafting-table recipe (grid of up to nine
// stacks, empty stacks for empty cells) and the text shown with it.
package de.hysky.skyblocker.skyblock.itemlist.recipes;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class SkyblockCraftingRecipe implements SkyblockRecipe {
    private final List<ItemStack> grid;
    private final ItemStack result;
    private final Component craftText;

    public SkyblockCraftingRecipe(List<ItemStack> grid, ItemStack result, Component craftText) {
        this.grid = List.copyOf(grid);
        this.result = result;
        this.craftText = craftText;
    }

    public List<ItemStack> getGrid() {
        return grid;
    }

    public ItemStack getResult() {
        return result;
    }

    public Component getExtraText() {
        return craftText;
    }

    @Override
    public List<ItemStack> getInputs() {
        return grid;
    }

    @Override
    public List<ItemStack> getOutputs() {
        return List.of(result);
    }
}
