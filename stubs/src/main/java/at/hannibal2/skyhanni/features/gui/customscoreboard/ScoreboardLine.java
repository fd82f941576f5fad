// Stand-in for SkyHanni's ScoreboardLine: one line of its custom scoreboard.
package at.hannibal2.skyhanni.features.gui.customscoreboard;

public record ScoreboardLine(String display, Alignment alignment) {
    public String getDisplay() {
        return display;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }
}
