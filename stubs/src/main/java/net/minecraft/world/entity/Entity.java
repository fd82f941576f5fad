// Stand-in for Minecraft's Entity: plain fields that a run sets; the glowing flag records what the game would show.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    public UUID uuid = UUID.randomUUID();
    public Vec3 position = Vec3.ZERO;
    public Component name = Component.literal("Entity");
    public Component customName;
    public float yRot;
    public float xRot;
    public boolean removed;
    public EntityType<?> type = EntityType.PIG;

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x();
    }

    public double getY() {
        return position.y();
    }

    public double getZ() {
        return position.z();
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public Component getName() {
        return customName != null ? customName : name;
    }

    public Component getCustomName() {
        return customName;
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean isRemoved() {
        return removed;
    }
}
