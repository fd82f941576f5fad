// Stand-in for SkyHanni's DungeonApi: the dungeon run SkyHanni tracks; a run sets the fields.
package at.hannibal2.skyhanni.features.dungeon;

import java.util.ArrayList;
import java.util.List;

public final class DungeonApi {
    public static final DungeonApi INSTANCE = new DungeonApi();

    public boolean inDungeon;
    /** Floor as shown on the scoreboard, e.g. "F7" or "M3"; null when unknown. */
    public String dungeonFloor;
    public boolean started;
    public boolean completed;
    public DungeonClass playerClass;
    public int playerClassLevel = -1;
    public String bossPhase;
    public List<TeamMember> teammates = new ArrayList<>();

    private DungeonApi() {
    }

    /**
     * Returns only the flag a run set; SkyHanni instead checks whether the current island is a
     * dungeon.
     */
    public boolean inDungeon() {
        return inDungeon;
    }

    public String getDungeonFloor() {
        return dungeonFloor;
    }

    public boolean getStarted() {
        return started;
    }

    public boolean getCompleted() {
        return completed;
    }

    public DungeonClass getPlayerClass() {
        return playerClass;
    }

    public int getPlayerClassLevel() {
        return playerClassLevel;
    }

    public String getBossPhase() {
        return bossPhase;
    }

    public List<TeamMember> getTeammates() {
        return teammates;
    }

    public enum DungeonClass {
        ARCHER("Archer"),
        BERSERK("Berserk"),
        HEALER("Healer"),
        MAGE("Mage"),
        TANK("Tank");

        private final String scoreboardName;

        DungeonClass(String scoreboardName) {
            this.scoreboardName = scoreboardName;
        }

        public String getScoreboardName() {
            return scoreboardName;
        }
    }

    public record TeamMember(String name, DungeonClass dungeonClass, int classLevel, boolean dead) {
    }
}
