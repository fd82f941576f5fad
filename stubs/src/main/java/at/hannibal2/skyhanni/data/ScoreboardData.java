// Stand-in for SkyHanni's ScoreboardData: the sidebar as SkyHanni read it; a run sets the fields.
package at.hannibal2.skyhanni.data;

import java.util.ArrayList;
import java.util.List;

public final class ScoreboardData {
    public static final ScoreboardData INSTANCE = new ScoreboardData();

    /** Lines with their § formatting codes, top to bottom. */
    public List<String> sidebarLinesFormatted = new ArrayList<>();
    /** The same lines as the server sent them, before SkyHanni joined team prefixes and suffixes. */
    public List<String> sidebarLinesRaw = new ArrayList<>();
    public String objectiveTitle = "";

    private ScoreboardData() {
    }

    public List<String> getSidebarLinesFormatted() {
        return sidebarLinesFormatted;
    }

    public List<String> getSidebarLinesRaw() {
        return sidebarLinesRaw;
    }

    public String getObjectiveTitle() {
        return objectiveTitle;
    }
}
