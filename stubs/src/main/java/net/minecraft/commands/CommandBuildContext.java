// Stand-in for Minecraft's CommandBuildContext: the registry access handed to command registration (the mod reads none).
package net.minecraft.commands;

public final class CommandBuildContext {
}
