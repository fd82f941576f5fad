// Stand-in for Minecraft's PlayerInfo: one tab-list entry with its skin and whether its hat layer shows.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final PlayerSkin skin;
    public boolean hatShown = true;

    public PlayerInfo(PlayerSkin skin) {
        this.skin = skin;
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public boolean showHat() {
        return hatShown;
    }
}
