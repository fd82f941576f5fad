// Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face from a skin texture (the host draws nothing).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, Identifier skinTexture, int x, int y, int size,
            boolean hat, boolean upsideDown, int color) {
    }
}
