// Stand-in for Dandelion's ConfigManager: the config a Dandelion screen edits; the mod implements it.
package net.azureaaron.dandelion.api;

public interface ConfigManager<T> {
    /** The live config the screen's options are bound to. */
    T instance();

    /** A fresh config holding the default values. */
    T defaults();

    /** Writes the config; whether it was saved. */
    boolean save();
}
