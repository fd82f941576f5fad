// Stand-in for SkyHanni's MobData: the mobs SkyHanni has recognised, keyed by entity; a run fills it.
package at.hannibal2.skyhanni.data.mob;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public final class MobData {
    public static final MobData INSTANCE = new MobData();

    public final Map<Entity, Mob> entityToMob = new HashMap<>();

    private MobData() {
    }

    public Map<Entity, Mob> getEntityToMob() {
        return entityToMob;
    }
}
