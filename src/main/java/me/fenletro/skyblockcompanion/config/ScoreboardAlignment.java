/*
 * Plain enum with three values and no behaviour of its own.
 */
package me.fenletro.skyblockcompanion.config;

/** Horizontal placement of a scoreboard row inside the board's content width. */
public enum ScoreboardAlignment {
    LEFT,
    CENTER,
    RIGHT
}
