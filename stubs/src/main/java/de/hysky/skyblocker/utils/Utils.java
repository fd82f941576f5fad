// Stand-in for Skyblocker's Utils: where the player is, as Skyblocker reads it from the server and
// the sidebar; a run sets the fields.
package de.hysky.skyblocker.utils;

import java.util.ArrayList;
import java.util.List;

public final class Utils {
    public static boolean onSkyblock;
    public static boolean inDungeons;
    public static String profile = "";
    public static String server = "";
    public static String gameType = "";
    public static String locationRaw = "";
    public static String map = "";
    public static double purse;
    /** The sidebar lines without formatting, top to bottom. */
    public static final List<String> STRING_SCOREBOARD = new ArrayList<>();

    private Utils() {
    }

    public static boolean isOnSkyblock() {
        return onSkyblock;
    }

    public static boolean isInDungeons() {
        return inDungeons;
    }

    public static String getProfile() {
        return profile;
    }

    public static String getServer() {
        return server;
    }

    public static String getGameType() {
        return gameType;
    }

    public static String getLocationRaw() {
        return locationRaw;
    }

    public static String getMap() {
        return map;
    }

    public static double getPurse() {
        return purse;
    }

    /** The sidebar's area line (marked ⏣, or ф in the Rift), or "Unknown". */
    public static String getIslandArea() {
        for (String line : STRING_SCOREBOARD) {
            if (line.contains("⏣") || line.contains("ф")) {
                return line.strip();
            }
        }
        return "Unknown";
    }
}
