// Stand-in for SkyHanni's ScoreboardElement: one element of its custom scoreboard; a run sets its lines.
package at.hannibal2.skyhanni.features.gui.customscoreboard.elements;

import java.util.ArrayList;
import java.util.List;

import at.hannibal2.skyhanni.features.gui.customscoreboard.ScoreboardLine;

public abstract class ScoreboardElement {
    /**
     * A run stores the lines here; SkyHanni's elements build them from live data.
     */
    public List<ScoreboardLine> lines = new ArrayList<>();
    public boolean showWhen = true;
    public boolean showIsland = true;
    private final String configLine;

    protected ScoreboardElement(String configLine) {
        this.configLine = configLine;
    }

    public List<ScoreboardLine> getLines() {
        return lines;
    }

    public boolean showWhen() {
        return showWhen;
    }

    public boolean showIsland() {
        return showIsland;
    }

    public String getConfigLine() {
        return configLine;
    }
}
