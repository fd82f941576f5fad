// Stand-in for SkyHanni's EquipmentSlot: the four SkyBlock equipment slots.
package at.hannibal2.skyhanni.data;

public enum EquipmentSlot {
    NECKLACE,
    CLOAK,
    BELT,
    GLOVES
}
