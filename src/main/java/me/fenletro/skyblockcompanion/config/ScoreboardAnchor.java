/*
 * Plain enum of the two supported corners, both on the top edge.
 */
package me.fenletro.skyblockcompanion.config;

/** Screen corner the scoreboard's x and y offsets are measured from. */
public enum ScoreboardAnchor {
    TOP_RIGHT,
    TOP_LEFT
}
