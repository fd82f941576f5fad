// Stand-in for Minecraft's KeyEvent.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDownWithQuirk() {
        // Always checks Control, unlike Minecraft, which checks the Command (Super) key on macOS.
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean isSelectAll() {
        return isControlChord(GLFW.GLFW_KEY_A);
    }

    public boolean isCopy() {
        return isControlChord(GLFW.GLFW_KEY_C);
    }

    public boolean isCut() {
        return isControlChord(GLFW.GLFW_KEY_X);
    }

    public boolean isPaste() {
        return isControlChord(GLFW.GLFW_KEY_V);
    }

    /** Control and the key, without Shift or Alt. */
    private boolean isControlChord(int chordKey) {
        return key == chordKey && hasControlDownWithQuirk() && (modifiers & (GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_ALT)) == 0;
    }
}
