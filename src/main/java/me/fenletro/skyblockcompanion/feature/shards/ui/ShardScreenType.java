/*
 * Screen kinds the classifier can report, each with a display label; NONE's label is empty.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

public enum ShardScreenType {
    NONE(""),
    HUNTING_BOX("Hunting Box"),
    FUSION("Shard Fusion");

    private final String displayName;

    ShardScreenType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
