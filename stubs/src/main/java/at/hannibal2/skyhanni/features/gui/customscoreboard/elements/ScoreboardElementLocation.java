// Stand-in for SkyHanni's ScoreboardElementLocation.
package at.hannibal2.skyhanni.features.gui.customscoreboard.elements;

public final class ScoreboardElementLocation extends ScoreboardElement {
    public static final ScoreboardElementLocation INSTANCE = new ScoreboardElementLocation();

    private ScoreboardElementLocation() {
        super("§7⏣ §bVillage");
    }
}
