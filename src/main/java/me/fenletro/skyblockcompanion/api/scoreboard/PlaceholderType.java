/*
 * Kinds of value a placeholder descriptor can declare for its path.
 */
package me.fenletro.skyblockcompanion.api.scoreboard;

public enum PlaceholderType {
    BOOLEAN,
    NUMBER,
    TEXT,
    OBJECT,
    LIST,
    ITEM,
    VALUE
}
