// Stand-in for Skyblocker's PetCache: the pet Skyblocker last saw equipped, null when none; a run sets it.
package de.hysky.skyblocker.skyblock;

import java.util.Optional;

public final class PetCache {
    public static volatile PetInfo currentPet;

    private PetCache() {
    }

    public static PetInfo getCurrentPet() {
        return currentPet;
    }

    public record PetInfo(String type, double exp, String tier, Optional<String> item) {
    }
}
