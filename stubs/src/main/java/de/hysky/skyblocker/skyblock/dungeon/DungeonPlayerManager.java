// Stand-in for Skyblocker's DungeonPlayerManager: the dungeon party from the tab list; a run sets players.
package de.hysky.skyblocker.skyblock.dungeon;

import java.util.List;

public final class DungeonPlayerManager {
    public static volatile List<DungeonPlayer> players = List.of();

    private DungeonPlayerManager() {
    }

    public static List<DungeonPlayer> getPlayers() {
        return players;
    }

    public record DungeonPlayer(String name, String dungeonClass, boolean alive) {
    }
}
