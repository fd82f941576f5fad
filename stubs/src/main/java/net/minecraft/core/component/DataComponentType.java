// Stand-in for Minecraft's DataComponentType: a key for one kind of data on an item stack.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
