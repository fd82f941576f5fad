// Stand-in for Minecraft's KeyEvent.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDownWithQuirk() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }
}
