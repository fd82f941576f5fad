// Stand-in for SkyHanni's FusionShard: one input of the fusion being confirmed.
// The internal-name getter carries its Kotlin JVM name, "$" becoming "-" after compilation (host.KotlinNames).
package at.hannibal2.skyhanni.features.inventory.attribute;

public final class FusionShard {
    private final String internalName;
    private final int amount;

    public FusionShard(String internalName, int amount) {
        this.internalName = internalName;
        this.amount = amount;
    }

    public String getInternalName$Ihbs2iU() {
        return internalName;
    }

    public int getAmount() {
        return amount;
    }
}
