// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player without one gets, chosen from the UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID uuid) {
        // Wide skins only; Minecraft also picks among slim ones, so a UUID can map elsewhere.
        String name = NAMES[Math.floorMod(uuid.hashCode(), NAMES.length)];
        return new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace("entity/player/wide/" + name)));
    }
}
