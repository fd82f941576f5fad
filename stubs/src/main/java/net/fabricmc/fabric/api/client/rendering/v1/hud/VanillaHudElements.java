// Stand-in for Fabric API's ids of the vanilla HUD layers the mod anchors to.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

/**
 * Fabric API also defines ids for the other vanilla layers.
 */
public final class VanillaHudElements {
    public static final Identifier SCOREBOARD = Identifier.withDefaultNamespace("scoreboard");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");

    private VanillaHudElements() {
    }
}
