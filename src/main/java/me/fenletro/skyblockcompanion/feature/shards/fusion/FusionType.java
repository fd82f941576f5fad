/*
 * Lists the three fusion kinds, ID, special and Chameleon, each with the readable label that
 * displayName returns.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

public enum FusionType {
    ID("ID fusion"),
    SPECIAL("Special fusion"),
    CHAMELEON("Chameleon fusion");

    private final String displayName;

    FusionType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
