/*
 * Defines what the HUD layout editor needs from each element: an identity and labels for its list,
 * an on/off switch, a position and scale it can change or reset, and a preview it can draw.
 */
package me.fenletro.skyblockcompanion.feature.hudlayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * One HUD element that the layout editor can show, move, hide and reset. Positions are in GUI
 * pixels; bounds are where the element currently draws.
 */
public interface HudLayoutElement {
    String id();

    Component name();

    Component group();

    Component description();

    boolean enabled();

    void setEnabled(boolean enabled);

    int x();

    int y();

    float scale();

    void setPosition(int x, int y);

    void resetPosition();

    Bounds bounds(Minecraft minecraft);

    void renderPreview(GuiGraphicsExtractor graphics, Minecraft minecraft);

    record Bounds(int x, int y, int width, int height) {
    }
}
