// Stand-in for Minecraft's EntityType: a type known by its id.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;

public record EntityType<T extends Entity>(Identifier id) {
    public static final EntityType<Entity> PIG = new EntityType<>(Identifier.withDefaultNamespace("pig"));
    public static final EntityType<Entity> ARMOR_STAND = new EntityType<>(Identifier.withDefaultNamespace("armor_stand"));
    public static final EntityType<Entity> PLAYER = new EntityType<>(Identifier.withDefaultNamespace("player"));

    public String toShortString() {
        return id.getPath();
    }
}
