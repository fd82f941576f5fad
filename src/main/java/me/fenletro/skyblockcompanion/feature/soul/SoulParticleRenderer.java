/*
 * Spawns END_ROD particles around a soul entity on a tick interval: a ring that rotates with the
 * tick counter, plus a vertical column for an active tank soul when tank particles are enabled.
 * The same strong flag picks the tank or the general settings for interval, count and radius.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import me.fenletro.skyblockcompanion.config.SoulConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

final class SoulParticleRenderer {
    private SoulParticleRenderer() {
    }

    static void render(Minecraft minecraft, Entity entity, boolean activeTankSoul, SoulConfig config, long tickCounter) {
        boolean strong = activeTankSoul && config.tankSoulParticles;
        int interval = strong ? config.particleIntervalTicks : config.allSoulParticleIntervalTicks;
        // The interval must be nonzero or the modulo throws; with interval 4, particles spawn on
        // ticks 0, 4, 8 and so on.
        if (tickCounter % interval != 0 || minecraft.level == null) {
            return;
        }

        Vec3 center = getCenter(entity, config);
        int count = strong ? config.tankSoulParticleCount : config.soulParticleCount;
        double radius = strong ? config.tankSoulParticleRadius : config.soulParticleRadius;
        // The ring advances 0.2 radians per tick, and its particles are spaced 2π/count apart, so
        // 8 particles sit 45 degrees apart; each particle also bobs vertically by up to 0.12.
        double time = tickCounter / 5.0;

        for (int i = 0; i < count; i++) {
            double angle = time + (Math.PI * 2.0 / count) * i;
            minecraft.level.addParticle(
                    ParticleTypes.END_ROD,
                    center.x + Math.cos(angle) * radius,
                    center.y + Math.sin(time + i) * 0.12,
                    center.z + Math.sin(angle) * radius,
                    0.0,
                    0.02,
                    0.0
            );
        }

        if (strong) {
            // The column has five particles, from 0.45 below the center to 0.43 above it, spaced
            // 0.22 apart.
            for (int i = 0; i < 5; i++) {
                minecraft.level.addParticle(
                        ParticleTypes.END_ROD,
                        center.x,
                        center.y - 0.45 + i * 0.22,
                        center.z,
                        0.0,
                        0.03,
                        0.0
                );
            }
        }
    }

    /**
     * The center is the entity's position raised by soulParticleYOffset.
     */
    private static Vec3 getCenter(Entity entity, SoulConfig config) {
        if (entity instanceof ArmorStand armorStand) {
            return new Vec3(armorStand.getX(), armorStand.getY() + config.soulParticleYOffset, armorStand.getZ());
        }
        return entity.position().add(0.0, config.soulParticleYOffset, 0.0);
    }
}
