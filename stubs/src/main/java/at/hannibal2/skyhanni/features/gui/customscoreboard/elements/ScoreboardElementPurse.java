// Stand-in for SkyHanni's ScoreboardElementPurse.
package at.hannibal2.skyhanni.features.gui.customscoreboard.elements;

public final class ScoreboardElementPurse extends ScoreboardElement {
    public static final ScoreboardElementPurse INSTANCE = new ScoreboardElementPurse();

    private ScoreboardElementPurse() {
        super("Purse: §652,763,737");
    }
}
