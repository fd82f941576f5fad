// Stand-in for SkyHanni's QuiverApi: the quiver state SkyHanni tracks; a run sets the fields.
package at.hannibal2.skyhanni.data;

public final class QuiverApi {
    public static final QuiverApi INSTANCE = new QuiverApi();

    public ArrowType currentArrow;
    public int currentAmount;
    public boolean holdingBow;
    public boolean bowInInventory;
    public boolean wearingSkeletonMasterChestplate;

    private QuiverApi() {
    }

    public ArrowType getCurrentArrow() {
        return currentArrow;
    }

    public int getCurrentAmount() {
        return currentAmount;
    }

    public boolean isHoldingBow() {
        return holdingBow;
    }

    public boolean hasBowInInventory() {
        return bowInInventory;
    }

    public boolean getWearingSkeletonMasterChestplate() {
        return wearingSkeletonMasterChestplate;
    }
}
