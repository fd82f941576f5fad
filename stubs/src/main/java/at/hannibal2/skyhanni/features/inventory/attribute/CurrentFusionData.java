// Stand-in for SkyHanni's CurrentFusionData: the two inputs and the output of the fusion on screen.
// The output-shard getter carries its Kotlin JVM name, "$" becoming "-" after compilation (host.KotlinNames).
package at.hannibal2.skyhanni.features.inventory.attribute;

public final class CurrentFusionData {
    private final FusionShard firstShard;
    private final FusionShard secondShard;
    private final String outputShard;

    public CurrentFusionData(FusionShard firstShard, FusionShard secondShard, String outputShard) {
        this.firstShard = firstShard;
        this.secondShard = secondShard;
        this.outputShard = outputShard;
    }

    public String getOutputShard$Ihbs2iU() {
        return outputShard;
    }

    public FusionShard getFirstShard() {
        return firstShard;
    }

    public FusionShard getSecondShard() {
        return secondShard;
    }
}
