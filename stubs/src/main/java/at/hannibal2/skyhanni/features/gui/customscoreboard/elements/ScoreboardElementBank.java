// Stand-in for SkyHanni's ScoreboardElementBank.
package at.hannibal2.skyhanni.features.gui.customscoreboard.elements;

public final class ScoreboardElementBank extends ScoreboardElement {
    public static final ScoreboardElementBank INSTANCE = new ScoreboardElementBank();

    private ScoreboardElementBank() {
        super("Bank: §6249M");
    }
}
