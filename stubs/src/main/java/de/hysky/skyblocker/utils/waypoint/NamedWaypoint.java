// Stand-in for Skyblocker's NamedWaypoint: a user waypoint with a name at a block.
package de.hysky.skyblocker.utils.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class NamedWaypoint {
    public final BlockPos pos;
    private final Component name;

    public NamedWaypoint(BlockPos pos, Component name) {
        this.pos = pos;
        this.name = name;
    }

    public Component getName() {
        return name;
    }
}
