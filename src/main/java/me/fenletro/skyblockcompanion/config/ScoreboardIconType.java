/*
 * Plain enum of five icon interpretations, with AUTO as the default.
 */
package me.fenletro.skyblockcompanion.config;

/** How a row's icon expression is interpreted. */
public enum ScoreboardIconType {
    AUTO,
    TEXT,
    ITEM,
    PLAYER_HEAD,
    TEXTURE
}
