// Stand-in for Minecraft's Entity: plain fields that a run sets; the glowing flag (glowingTag) records what the game would show.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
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
    /** Why the entity left the level; a removed entity without one was destroyed. */
    public RemovalReason removalReason;
    /** The glowing outline the game draws around the entity. */
    public boolean glowingTag;
    public boolean inWater;
    public boolean onGround = true;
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

    /** The unit vector the entity looks along, from its pitch (xRot) and yaw (yRot); yaw 0 faces +Z. */
    public Vec3 getViewVector(float partialTicks) {
        // partialTicks is ignored and the current rotation is used, where Minecraft blends the
        // previous and current rotation by it.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean onGround() {
        return onGround;
    }

    /** Every entity here lives in the one client level. */
    public Level level() {
        return Minecraft.getInstance().level;
    }

    public boolean isInWater() {
        return inWater;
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
        // Plain name only, unlike Minecraft, which adds team formatting and a hover event.
        return getName();
    }

    public boolean isRemoved() {
        return removed || removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason != null ? removalReason : removed ? RemovalReason.KILLED : null;
    }

    public void setGlowingTag(boolean glowing) {
        glowingTag = glowing;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
