// Stand-in for Skyblocker's SkyblockMobDropRecipe: a mob and what it drops, with the repository's
// extra lines about it.
package de.hysky.skyblocker.skyblock.itemlist.recipes;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class SkyblockMobDropRecipe implements SkyblockRecipe {
    private final Component name;
    private final List<ItemStack> drops;
    private final List<Component> extraText;

    public SkyblockMobDropRecipe(Component name, List<ItemStack> drops, List<Component> extraText) {
        this.name = name;
        this.drops = List.copyOf(drops);
        this.extraText = List.copyOf(extraText);
    }

    public Component getName() {
        return name;
    }

    public List<Component> getExtraTexts() {
        return extraText;
    }

    @Override
    public List<ItemStack> getInputs() {
        return List.of();
    }

    @Override
    public List<ItemStack> getOutputs() {
        return drops;
    }
}
