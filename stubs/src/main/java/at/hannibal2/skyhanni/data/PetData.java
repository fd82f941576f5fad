// Stand-in for SkyHanni's PetData: the current pet as SkyHanni caches it.
package at.hannibal2.skyhanni.data;

import java.util.UUID;

import at.hannibal2.skyhanni.utils.LorenzRarity;
import net.minecraft.world.item.ItemStack;

public final class PetData {
    public String cleanName;
    public String coloredName;
    public int level;
    public LorenzRarity rarity;
    public double exp;
    public double levelProgressionPercentage;
    public double currentLevelXp;
    public double nextLevelXp;
    public double overflowXp;
    public UUID uuid;
    public String skinTag;
    public ItemStack itemStack;

    public String getCleanName() {
        return cleanName;
    }

    public String getColoredName() {
        return coloredName;
    }

    public int getLevel() {
        return level;
    }

    public LorenzRarity getRarity() {
        return rarity;
    }

    public double getExp() {
        return exp;
    }

    public double getLevelProgressionPercentage() {
        return levelProgressionPercentage;
    }

    public double getCurrentLevelXp() {
        return currentLevelXp;
    }

    public double getNextLevelXp() {
        return nextLevelXp;
    }

    public double getOverflowXp() {
        return overflowXp;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getSkinTag() {
        return skinTag;
    }

    /** The pet's item, or null when none is cached; the argument is SkyHanni's skin variant index. */
    public ItemStack getItemStackOrNull(int variant) {
        // The variant argument is ignored in this stub, so every index returns the same cached
        // itemStack, whereas SkyHanni picks the item for that skin variant.
        return itemStack;
    }
}
