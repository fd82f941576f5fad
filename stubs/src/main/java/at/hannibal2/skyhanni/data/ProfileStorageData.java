// Stand-in for SkyHanni's ProfileStorageData: the storage of the loaded profile, null before one loads.
package at.hannibal2.skyhanni.data;

import at.hannibal2.skyhanni.config.storage.ProfileSpecificStorage;

public final class ProfileStorageData {
    public static final ProfileStorageData INSTANCE = new ProfileStorageData();

    public ProfileSpecificStorage profileSpecific;

    private ProfileStorageData() {
    }

    public ProfileSpecificStorage getProfileSpecific() {
        return profileSpecific;
    }
}
