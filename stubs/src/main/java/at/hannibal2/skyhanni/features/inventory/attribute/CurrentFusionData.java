// Stand-in for SkyHanni's CurrentFusionData: the two inputs and the output of the fusion on screen.
// Its Kotlin output-shard getter has a mangled JVM name that Java source cannot declare.
package at.hannibal2.skyhanni.features.inventory.attribute;

public final class CurrentFusionData {
    private final FusionShard firstShard;
    private final FusionShard secondShard;
    public final String outputShard;

    public CurrentFusionData(FusionShard firstShard, FusionShard secondShard, String outputShard) {
        this.firstShard = firstShard;
        this.secondShard = secondShard;
        this.outputShard = outputShard;
    }

    public FusionShard getFirstShard() {
        return firstShard;
    }

    public FusionShard getSecondShard() {
        return secondShard;
    }
}
