// Stand-in for SkyHanni's ScoreboardElementDate.
package at.hannibal2.skyhanni.features.gui.customscoreboard.elements;

public final class ScoreboardElementDate extends ScoreboardElement {
    public static final ScoreboardElementDate INSTANCE = new ScoreboardElementDate();

    private ScoreboardElementDate() {
        super("Late Summer 11th");
    }
}
