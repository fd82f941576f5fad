// Stand-in for Minecraft's debug overlay state.
package net.minecraft.client;

public class DebugScreenEntries {
    public boolean overlayVisible;

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
