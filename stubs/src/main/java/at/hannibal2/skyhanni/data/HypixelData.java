// Stand-in for SkyHanni's HypixelData: what SkyHanni read from the server about the session.
package at.hannibal2.skyhanni.data;

public final class HypixelData {
    public static final HypixelData INSTANCE = new HypixelData();

    public String profileName = "";
    /** Whether the player is on SkyBlock now. */
    public boolean skyBlock;
    public String skyBlockArea;
    public String skyBlockIsland;

    private HypixelData() {
    }

    public String getProfileName() {
        return profileName;
    }

    public String getSkyBlockArea() {
        return skyBlockArea;
    }

    public String getSkyBlockIsland() {
        return skyBlockIsland;
    }
}
