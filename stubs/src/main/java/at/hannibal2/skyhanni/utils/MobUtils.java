// Stand-in for SkyHanni's MobUtils: looks an entity up in the stand-in MobData.
package at.hannibal2.skyhanni.utils;

import at.hannibal2.skyhanni.data.mob.Mob;
import at.hannibal2.skyhanni.data.mob.MobData;

import net.minecraft.world.entity.Entity;

public final class MobUtils {
    public static final MobUtils INSTANCE = new MobUtils();

    private MobUtils() {
    }

    public Mob getMob(Entity entity) {
        return MobData.INSTANCE.getEntityToMob().get(entity);
    }
}
