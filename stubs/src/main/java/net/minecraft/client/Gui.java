// Stand-in for Minecraft's Gui: holds the current screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) {
            screen.removed();
        }
        // Unlike Minecraft, null never becomes a title screen here.
        screen = next;
        if (next != null) {
            Window window = Minecraft.getInstance().getWindow();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
