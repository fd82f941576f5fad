// Stand-in for Minecraft's ClientPacketListener: the server connection's player list (tab list) by name.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClientPacketListener {
    public final Map<String, PlayerInfo> players = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(String name) {
        return players.get(name);
    }
}
