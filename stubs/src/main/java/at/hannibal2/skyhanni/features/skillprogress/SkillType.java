// Stand-in for SkyHanni's SkillType.
package at.hannibal2.skyhanni.features.skillprogress;

import java.util.Locale;

import net.minecraft.world.item.ItemStack;

public enum SkillType {
    COMBAT("Combat", 60),
    MINING("Mining", 60),
    FARMING("Farming", 60),
    FISHING("Fishing", 50);

    private final String displayName;
    private final int maxLevel;

    SkillType(String displayName, int maxLevel) {
        this.displayName = displayName;
        this.maxLevel = maxLevel;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public String getLowercaseName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public ItemStack getItem() {
        // Always empty here; SkyHanni's SkillType gives each skill an icon item.
        return ItemStack.EMPTY;
    }
}
