/*
 * Holds the two steps behind config-screen buttons that rebuild the screen: flushing typed edits
 * into the config, then saving and opening a new screen.
 */
package me.fenletro.skyblockcompanion.config;

import net.azureaaron.dandelion.impl.DandelionScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Actions of config-screen buttons that change the shape of the screen (adding or removing
 * option groups): keep what was typed, save, and show a newly built screen.
 */
public final class ConfigScreenActions {
    private ConfigScreenActions() {
    }

    /**
     * Writes edits still pending in the open config screen into the config.
     */
    public static void applyPendingChanges(Screen screen) {
        // Other screen types are ignored, so any screen may be passed.
        if (screen instanceof DandelionScreen configScreen) {
            configScreen.applyPendingChanges();
        }
    }

    /**
     * Saves the config and opens a freshly built config screen over the parent.
     */
    public static void saveAndReopen(Screen parent) {
        ConfigManager.save();
        // The parent is passed unchanged to the newly built screen.
        Minecraft.getInstance().gui.setScreen(ModConfigScreen.create(parent));
    }
}
