// Stand-in for Minecraft's ResourceKey: a typed name (here only its identifier).
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
