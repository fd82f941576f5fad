// Stand-in for SkyHanni's LorenzRarity.
package at.hannibal2.skyhanni.utils;

/**
 * SkyHanni's LorenzRarity also has DIVINE, SPECIAL and higher tiers.
 */
public enum LorenzRarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY,
    MYTHIC
}
