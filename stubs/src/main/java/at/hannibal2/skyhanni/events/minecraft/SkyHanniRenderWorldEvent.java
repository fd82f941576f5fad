// Stand-in for SkyHanni's SkyHanniRenderWorldEvent: one world frame; the world texts drawn during
// it are recorded in drawn, the boxes in boxes.
package at.hannibal2.skyhanni.events.minecraft;

import java.util.ArrayList;
import java.util.List;

import at.hannibal2.skyhanni.utils.render.WorldRenderUtils;

public final class SkyHanniRenderWorldEvent {
    public final float partialTicks;
    public final List<WorldRenderUtils.WorldText> drawn = new ArrayList<>();
    public final List<WorldRenderUtils.WorldBox> boxes = new ArrayList<>();

    public SkyHanniRenderWorldEvent(float partialTicks) {
        this.partialTicks = partialTicks;
    }

    public float getPartialTicks() {
        return partialTicks;
    }
}
