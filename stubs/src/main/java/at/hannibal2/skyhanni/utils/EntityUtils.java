// Stand-in for SkyHanni's EntityUtils: an entity's name without formatting codes.
package at.hannibal2.skyhanni.utils;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.Entity;

public final class EntityUtils {
    public static final EntityUtils INSTANCE = new EntityUtils();

    private EntityUtils() {
    }

    public String getCleanName(Entity entity) {
        return ChatFormatting.stripFormatting(entity.getName().getString());
    }
}
