// Stand-in for Minecraft's Items: the item types the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register(new Item(Identifier.withDefaultNamespace("air")));
    public static final Item PLAYER_HEAD = BuiltInRegistries.ITEM.register(new Item(Identifier.withDefaultNamespace("player_head")));

    private Items() {
    }
}
