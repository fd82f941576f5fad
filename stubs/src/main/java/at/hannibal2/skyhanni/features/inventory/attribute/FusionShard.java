// Stand-in for SkyHanni's FusionShard: one input of the fusion being confirmed.
// Its Kotlin internal-name getter has a mangled JVM name that Java source cannot declare.
package at.hannibal2.skyhanni.features.inventory.attribute;

public final class FusionShard {
    public final String internalName;
    private final int amount;

    public FusionShard(String internalName, int amount) {
        this.internalName = internalName;
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
