// Stand-in for SkyHanni's EntityDeathEvent: an entity in the world died.
package at.hannibal2.skyhanni.events.entity;

import net.minecraft.world.entity.Entity;

public final class EntityDeathEvent<T extends Entity> {
    private final T entity;

    public EntityDeathEvent(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }
}
