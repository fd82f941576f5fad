/*
 * Enumerates where progression data came from, each constant with a fixed readable label; NONE
 * marks data that was never captured.
 */
package me.fenletro.skyblockcompanion.feature.progression.model;

public enum ProgressionDataSource {
    MANUAL("Manual override"),
    SKYHANNI("SkyHanni cache"),
    SHARD_SCANNER("Local shard scan"),
    NONE("Unavailable");

    private final String displayName;

    ProgressionDataSource(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
