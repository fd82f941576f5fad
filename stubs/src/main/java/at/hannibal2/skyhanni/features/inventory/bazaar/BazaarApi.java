// Stand-in for SkyHanni's BazaarApi: the Bazaar tax rate SkyHanni knows for the profile, in percent;
// null until known. A run sets it.
package at.hannibal2.skyhanni.features.inventory.bazaar;

public final class BazaarApi {
    public static final BazaarApi INSTANCE = new BazaarApi();

    public Double taxRate;

    private BazaarApi() {
    }

    public Double getTaxRate() {
        return taxRate;
    }
}
