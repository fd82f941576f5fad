// Stand-in for Skyblocker's MobGlowAdder: a glow source, registered with MobGlow when created.
package de.hysky.skyblocker.skyblock.entity;

import net.minecraft.world.entity.Entity;

public abstract class MobGlowAdder {
    public static final int NO_GLOW = 0;

    protected MobGlowAdder() {
        MobGlow.ADDERS.add(this);
    }

    public abstract boolean isEnabled();

    public abstract int computeColour(Entity entity);
}
