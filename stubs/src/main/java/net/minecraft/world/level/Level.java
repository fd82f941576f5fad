// Stand-in for Minecraft's Level: the dimension it is, a plain field a run sets.
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));

    /**
     * This field is public and can be reassigned here, unlike Minecraft, where a level's dimension
     * is fixed when it is built.
     */
    public ResourceKey<Level> dimension = OVERWORLD;

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
