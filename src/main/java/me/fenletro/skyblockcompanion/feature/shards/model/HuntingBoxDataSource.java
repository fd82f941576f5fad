/*
 * Lists where hunting box amounts came from, pairing each source with a display label and a flag
 * saying whether it counts as live; only LIVE_SCREEN and FUSION_EVENT set that flag.
 */
package me.fenletro.skyblockcompanion.feature.shards.model;

public enum HuntingBoxDataSource {
    NONE("Unavailable", false),
    LIVE_SCREEN("Live", true),
    SKYHANNI_PROFILE("SkyHanni", false),
    FUSION_EVENT("Fusion event", true),
    LOCAL_CACHE("Cached", false);

    private final String displayName;
    private final boolean live;

    HuntingBoxDataSource(String displayName, boolean live) {
        this.displayName = displayName;
        this.live = live;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isLive() {
        return live;
    }
}
