// Stand-in for Minecraft's CustomData: the server's own tags on an item stack (SkyBlock keeps the
// item's "id" there), as plain string values.
package net.minecraft.world.item.component;

import java.util.Map;

public record CustomData(Map<String, String> tag) {
    public CustomData {
        tag = Map.copyOf(tag);
    }
}
