// Stand-in for SkyHanni's SkyblockStat: the SkyBlock stats the run uses.
package at.hannibal2.skyhanni.data.model;

/**
 * Only these five stats exist here; SkyHanni's enum lists many more.
 */
public enum SkyblockStat {
    HEALTH("Health", "❤"),
    DEFENSE("Defense", "❈"),
    STRENGTH("Strength", "❁"),
    INTELLIGENCE("Intelligence", "✎"),
    MINING_FORTUNE("Mining Fortune", "☘");

    private final String displayName;
    private final String icon;

    SkyblockStat(String displayName, String icon) {
        this.displayName = displayName;
        this.icon = icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() {
        return icon;
    }
}
