// Stand-in for SkyHanni's WorldRenderUtils: draws nothing, records each world text and box on the render event.
package at.hannibal2.skyhanni.utils.render;

import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.utils.LorenzVec;

import java.awt.Color;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

public final class WorldRenderUtils {
    public static final WorldRenderUtils INSTANCE = new WorldRenderUtils();

    private WorldRenderUtils() {
    }

    public void drawString(SkyHanniRenderWorldEvent event, LorenzVec location, Component text, boolean seeThroughBlocks,
                           Color color, double scale, boolean shadow, float yOffset, int maxDistance) {
        // Only records the text; shadow and yOffset are not used, though SkyHanni's drawString
        // applies them when rendering.
        event.drawn.add(new WorldText(location, text.getString(), color, scale, seeThroughBlocks, maxDistance));
    }

    public void drawFilledBoundingBox(SkyHanniRenderWorldEvent event, AABB box, Color color, float alphaMultiplier,
                                      boolean renderRelativeToCamera, boolean drawVerticalBarriers) {
        // alphaMultiplier, renderRelativeToCamera and drawVerticalBarriers are ignored here; only
        // the box and color are recorded.
        event.boxes.add(new WorldBox(box, color, true));
    }

    public void drawHitbox(SkyHanniRenderWorldEvent event, AABB box, Color color, int lineWidth, boolean depth) {
        event.boxes.add(new WorldBox(box, color, false));
    }

    /** One box drawn in the world this frame: filled, or its outline. */
    public record WorldBox(AABB box, Color color, boolean filled) {
    }

    /** One text drawn in the world this frame. */
    public record WorldText(LorenzVec position, String text, Color color, double scale, boolean seeThroughBlocks, int maxDistance) {
    }
}
