// Stand-in for Minecraft's ClientLevel: holds the entities a run places, the game time, the solid blocks a run
// places (every other block is air) and the chunks loaded around the player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public final List<Entity> entities = new ArrayList<>();
    public long gameTime;
    public final Set<BlockPos> solidBlocks = new HashSet<>();
    /** Chunks within this many chunks of the player's chunk are loaded (the view distance). */
    public int loadedChunkRadius = 12;

    /** Particles added, oldest first; a run reads and clears it. */
    public final List<Particle> particles = new ArrayList<>();

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean hasChunkAt(BlockPos pos) {
        Entity player = Minecraft.getInstance().player;
        Vec3 center = player == null ? Vec3.ZERO : player.position();
        int chunkX = Math.floorDiv((int) Math.floor(center.x), 16);
        int chunkZ = Math.floorDiv((int) Math.floor(center.z), 16);
        return Math.abs(Math.floorDiv(pos.getX(), 16) - chunkX) <= loadedChunkRadius
                && Math.abs(Math.floorDiv(pos.getZ(), 16) - chunkZ) <= loadedChunkRadius;
    }

    /** Walks the ray in steps of 1/20 block; the first point inside a solid block is the hit. */
    public HitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        // Minecraft walks the ray block by block exactly, but this only samples it: a 2-block ray
        // gives 40 steps and 41 points, and a hit lies up to 1/20 block inside the block instead
        // of on its face.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 20.0));
        for (int step = 0; step <= steps; step++) {
            Vec3 point = from.lerp(to, step / (double) steps);
            if (solidBlocks.contains(BlockPos.containing(point.x, point.y, point.z))) {
                return new HitResult(HitResult.Type.BLOCK, point);
            }
        }
        return new HitResult(HitResult.Type.MISS, to);
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // The speeds are ignored.
        particles.add(new Particle(type, new Vec3(x, y, z)));
    }

    /** One particle added to the level. */
    public record Particle(ParticleOptions type, Vec3 position) {
    }
}
