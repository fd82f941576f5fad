// Stand-in for Minecraft's window: a fixed GUI size.
package net.minecraft.client;

public class Window {
    public int guiScaledWidth = 480;
    public int guiScaledHeight = 270;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
