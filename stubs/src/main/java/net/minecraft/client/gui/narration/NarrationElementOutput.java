// Stand-in for Minecraft's narration output (no narrator on this host).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
