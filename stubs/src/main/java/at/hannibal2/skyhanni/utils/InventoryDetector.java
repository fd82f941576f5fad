// Stand-in for SkyHanni's InventoryDetector: whether a given kind of chest screen is open; a run sets inside.
package at.hannibal2.skyhanni.utils;

public final class InventoryDetector {
    public boolean inside;

    public boolean isInside() {
        return inside;
    }
}
