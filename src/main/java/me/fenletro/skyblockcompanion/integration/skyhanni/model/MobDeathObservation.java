/*
 * Records one mob death relayed from SkyHanni: UUID, position, name, level, observation time, and
 * whether SkyHanni mob data supplied the name and level.
 */
package me.fenletro.skyblockcompanion.integration.skyhanni.model;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record MobDeathObservation(
        UUID entityUuid,
        Vec3 position,
        String name,
        int level,
        long observedAtMs,
        boolean hasSkyHanniMobMetadata) {

    /**
     * A null UUID or position throws. A null name becomes "Unknown mob" and a negative level
     * becomes 0.
     */
    public MobDeathObservation {
        entityUuid = Objects.requireNonNull(entityUuid, "entityUuid");
        position = Objects.requireNonNull(position, "position");
        name = Objects.requireNonNullElse(name, "Unknown mob");
        level = Math.max(0, level);
    }
}
