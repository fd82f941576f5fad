/*
 * Plain enum of five fallback choices, with no behaviour of its own.
 */
package me.fenletro.skyblockcompanion.config;

/** What a row shows when its evaluation fails. */
public enum ScoreboardFallbackBehavior {
    HIDE,
    EMPTY,
    KEEP_LAST,
    USE_TEMPLATE,
    SHOW_ERROR
}
