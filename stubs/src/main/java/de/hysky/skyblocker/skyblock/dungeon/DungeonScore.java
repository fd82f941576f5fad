// Stand-in for Skyblocker's DungeonScore: its running dungeon score; a run sets the fields.
package de.hysky.skyblocker.skyblock.dungeon;

public final class DungeonScore {
    public static boolean dungeonStarted;
    public static boolean mimicKilled;
    public static String floor;
    public static int score;
    public static int skillScore;
    public static int exploreScore;
    public static int speedScore;
    public static int bonusScore;
    public static int deaths;
    public static int crypts;
    public static double secretsPercentage;
    public static int puzzlesDone;
    public static int puzzlesFailed;
    public static long elapsedSeconds = -1;

    private DungeonScore() {
    }

    public static boolean isDungeonStarted() {
        return dungeonStarted;
    }

    public static boolean isMimicKilled() {
        return mimicKilled;
    }

    public static String getFloor() {
        return floor;
    }

    public static int getScore() {
        return score;
    }

    public static int getSkillScore() {
        return skillScore;
    }

    public static int getExploreScore() {
        return exploreScore;
    }

    public static int getSpeedScore() {
        return speedScore;
    }

    public static int getBonusScore() {
        return bonusScore;
    }

    public static int getDeaths() {
        return deaths;
    }

    public static int getCrypts() {
        return crypts;
    }

    public static double getSecretsPercentage() {
        return secretsPercentage;
    }

    public static int getPuzzlesDone() {
        return puzzlesDone;
    }

    public static int getPuzzlesFailed() {
        return puzzlesFailed;
    }

    public static long getElapsedSeconds() {
        return elapsedSeconds;
    }
}
