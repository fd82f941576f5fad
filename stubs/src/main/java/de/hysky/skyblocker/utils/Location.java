// Stand-in for Skyblocker's Location: the islands the mod asks about.
package de.hysky.skyblocker.utils;

public enum Location {
    CRYSTAL_HOLLOWS
}
