// Stand-in for SkyHanni's CurrentPetApi: the current pet, null when none; a run sets it.
package at.hannibal2.skyhanni.api.pet;

import at.hannibal2.skyhanni.data.PetData;

public final class CurrentPetApi {
    public static final CurrentPetApi INSTANCE = new CurrentPetApi();

    public PetData currentPet;

    private CurrentPetApi() {
    }

    public PetData getCurrentPet() {
        return currentPet;
    }
}
