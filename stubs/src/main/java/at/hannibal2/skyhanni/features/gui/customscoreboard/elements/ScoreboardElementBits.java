// Stand-in for SkyHanni's ScoreboardElementBits.
package at.hannibal2.skyhanni.features.gui.customscoreboard.elements;

public final class ScoreboardElementBits extends ScoreboardElement {
    public static final ScoreboardElementBits INSTANCE = new ScoreboardElementBits();

    private ScoreboardElementBits() {
        super("Bits: §b59,264");
    }
}
