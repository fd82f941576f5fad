// Stand-in for Minecraft's Camera: it sits at the camera entity's eyes (the player's, 1.62 blocks up)
// and looks along that entity's view.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private static final double EYE_HEIGHT = 1.62;

    public boolean isInitialized() {
        return Minecraft.getInstance().getCameraEntity() != null;
    }

    /**
     * Recomputed on each call; the game's Camera stores a position set each frame.
     */
    public Vec3 position() {
        return Minecraft.getInstance().getCameraEntity().position().add(0.0, EYE_HEIGHT, 0.0);
    }

    public Vector3fc forwardVector() {
        Vec3 view = Minecraft.getInstance().getCameraEntity().getViewVector(1.0F);
        return new Vector3f((float) view.x, (float) view.y, (float) view.z);
    }
}
