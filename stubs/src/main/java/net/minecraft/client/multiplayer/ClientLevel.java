// Stand-in for Minecraft's ClientLevel: holds the entities a run places and the game time.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class ClientLevel {
    public final List<Entity> entities = new ArrayList<>();
    public long gameTime;

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    public long getGameTime() {
        return gameTime;
    }
}
