// Stand-in for SkyHanni's RenderEntityOutlineEvent: the run posts it with the entities on screen and
// reads the outline colour (0xRRGGBB) each one was given.
package at.hannibal2.skyhanni.events;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;

public final class RenderEntityOutlineEvent {
    public final List<Entity> entitiesToChooseFrom;
    public final Map<Entity, Integer> entitiesToOutline = new LinkedHashMap<>();

    public RenderEntityOutlineEvent(Collection<? extends Entity> entitiesToChooseFrom) {
        this.entitiesToChooseFrom = new ArrayList<>(entitiesToChooseFrom);
    }

    /** Entities already outlined by an earlier handler keep their colour; null means no outline. */
    public void queueEntitiesToOutline(Function<Entity, Color> outlineColor) {
        for (Entity entity : entitiesToChooseFrom) {
            if (entitiesToOutline.containsKey(entity)) {
                continue;
            }
            Color color = outlineColor.apply(entity);
            if (color != null) {
                entitiesToOutline.put(entity, color.getRGB() & 0xFFFFFF);
            }
        }
    }
}
