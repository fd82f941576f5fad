// Stand-in for SkyHanni's FusionData: the fusion being confirmed, null when none; a run sets it.
package at.hannibal2.skyhanni.features.inventory.attribute;

public final class FusionData {
    public static final FusionData INSTANCE = new FusionData();

    public CurrentFusionData currentFusionData;

    private FusionData() {
    }

    public CurrentFusionData getCurrentFusionData() {
        return currentFusionData;
    }
}
