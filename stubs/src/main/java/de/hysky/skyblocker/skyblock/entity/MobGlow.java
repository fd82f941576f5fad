// Stand-in for Skyblocker's MobGlow: the glow renderer that asks each enabled adder for an entity's
// colour (drawn through walls), and the lookup of the name-tag armor stands over an entity.
package de.hysky.skyblocker.skyblock.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class MobGlow {
    static final List<MobGlowAdder> ADDERS = new CopyOnWriteArrayList<>();

    private MobGlow() {
    }

    /** The glow colour (0xRRGGBB) the game would draw around the entity this frame, or NO_GLOW. */
    public static int getMobGlow(Entity entity) {
        for (MobGlowAdder adder : ADDERS) {
            if (adder.isEnabled()) {
                int colour = adder.computeColour(entity);
                if (colour != MobGlowAdder.NO_GLOW) {
                    return colour;
                }
            }
        }
        return MobGlowAdder.NO_GLOW;
    }

    /** Armor stands standing within a block sideways of the entity and up to three blocks above its feet. */
    public static List<ArmorStand> getArmorStands(Entity entity) {
        List<ArmorStand> stands = new ArrayList<>();
        if (Minecraft.getInstance().level == null) {
            return stands;
        }
        for (Entity other : Minecraft.getInstance().level.entitiesForRendering()) {
            if (other instanceof ArmorStand stand && other != entity) {
                double dx = other.getX() - entity.getX();
                double dz = other.getZ() - entity.getZ();
                double dy = other.getY() - entity.getY();
                if (dx * dx + dz * dz <= 1.0 && dy >= 0.0 && dy <= 3.0) {
                    stands.add(stand);
                }
            }
        }
        return stands;
    }
}
