// Stand-in for Skyblocker's PlayerListManager: the tab list as Skyblocker last read it; a run sets the fields.
package de.hysky.skyblocker.skyblock.tabhud.util;

import java.util.List;

public final class PlayerListManager {
    /** Tab list entries with their § formatting codes; null before the first read. */
    public static volatile List<String> playerStringList;
    public static volatile String footer;

    private PlayerListManager() {
    }

    public static List<String> getPlayerStringList() {
        return playerStringList;
    }

    public static String getFooter() {
        return footer;
    }
}
