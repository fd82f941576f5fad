// Stand-in for Fabric API's HUD element registry: an ordered list of layers the host draws each frame.
// The vanilla layers draw what the host's Minecraft stand-in holds (the sidebar from the scoreboard lines).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /**
     * Only the scoreboard and chat layers exist in this stub, whereas Fabric API registers every
     * vanilla HUD layer; the chat layer here draws nothing.
     */
    private static final List<Layer> LAYERS = new ArrayList<>(List.of(
            new Layer(VanillaHudElements.SCOREBOARD, HudElementRegistry::drawVanillaSidebar),
            new Layer(VanillaHudElements.CHAT, (graphics, deltaTracker) -> { })));

    private HudElementRegistry() {
    }

    public static void attachElementAfter(Identifier anchor, Identifier id, HudElement element) {
        LAYERS.add(indexOf(anchor) + 1, new Layer(id, element));
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int index = indexOf(id);
        LAYERS.set(index, new Layer(id, replacer.apply(LAYERS.get(index).element())));
    }

    /** Host side: draws every layer in order. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layer layer : List.copyOf(LAYERS)) {
            layer.element().extractRenderState(graphics, deltaTracker);
        }
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).id().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown HUD element " + id);
    }

    /**
     * The title and lines are drawn as plain text, with no background or score column as in
     * vanilla's sidebar.
     */
    private static void drawVanillaSidebar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        List<String> lines = minecraft.sidebarLines;
        if (minecraft.sidebarTitle == null || lines.isEmpty()) {
            return;
        }
        int y = graphics.guiHeight() / 2 - lines.size() * minecraft.font.lineHeight / 2;
        int x = graphics.guiWidth() - 100;
        graphics.text(minecraft.font, minecraft.sidebarTitle, x, y - minecraft.font.lineHeight, 0xFFFFFFFF, false);
        for (String line : lines) {
            graphics.text(minecraft.font, line, x, y, 0xFFFFFFFF, false);
            y += minecraft.font.lineHeight;
        }
    }

    private record Layer(Identifier id, HudElement element) {
    }
}
