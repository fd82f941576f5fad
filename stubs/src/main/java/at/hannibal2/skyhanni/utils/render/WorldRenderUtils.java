// Stand-in for SkyHanni's WorldRenderUtils: draws nothing, records each world text on the render event.
package at.hannibal2.skyhanni.utils.render;

import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.utils.LorenzVec;

import java.awt.Color;

import net.minecraft.network.chat.Component;

public final class WorldRenderUtils {
    public static final WorldRenderUtils INSTANCE = new WorldRenderUtils();

    private WorldRenderUtils() {
    }

    public void drawString(SkyHanniRenderWorldEvent event, LorenzVec location, Component text, boolean seeThroughBlocks,
                           Color color, double scale, boolean shadow, float yOffset, int maxDistance) {
        event.drawn.add(new WorldText(location, text.getString(), color, scale, seeThroughBlocks, maxDistance));
    }

    /** One text drawn in the world this frame. */
    public record WorldText(LorenzVec position, String text, Color color, double scale, boolean seeThroughBlocks, int maxDistance) {
    }
}
