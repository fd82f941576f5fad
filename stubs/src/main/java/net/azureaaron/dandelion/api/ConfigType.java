// Stand-in for Dandelion's ConfigType: which config-screen library renders the screen (here one plain screen).
package net.azureaaron.dandelion.api;

public enum ConfigType {
    YACL
}
