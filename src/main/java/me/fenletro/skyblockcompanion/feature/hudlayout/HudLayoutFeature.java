/*
 * Registers one unbound key mapping under its own category. On each client tick, every buffered
 * press of that key opens the HUD layout editor over whatever screen is current. initialize must
 * run before tick does anything, since tick returns early until the mapping exists.
 */
package me.fenletro.skyblockcompanion.feature.hudlayout;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

public final class HudLayoutFeature {
    private static KeyMapping openEditor;

    private HudLayoutFeature() {
    }

    public static void initialize() {
        // Repeat calls stop here, so the category and key are registered at most once.
        if (openEditor != null) {
            return;
        }
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("skyblockcompanion", "hud_layout"));
        openEditor = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyblockcompanion.open_hud_layout_editor",
                InputConstants.UNKNOWN.getValue(),
                category
        ));
    }

    public static void tick(Minecraft minecraft) {
        if (openEditor == null) {
            return;
        }
        // This loops rather than checking once, so several presses buffered between ticks are all
        // drained, and each one opens a fresh editor.
        while (openEditor.consumeClick()) {
            openEditor(minecraft.gui.screen(), null);
        }
    }

    public static void openEditor(Screen parent, String selectedElementId) {
        // The screen that was showing when the key was pressed becomes the editor's parent.
        Minecraft.getInstance().gui.setScreen(new HudLayoutEditorScreen(parent, selectedElementId));
    }
}
