// Stand-in for SkyHanni's ShardEvent: the amount of one attribute shard changed.
// The internal-name getter carries its Kotlin JVM name, "$" becoming "-" after compilation (host.KotlinNames).
package at.hannibal2.skyhanni.events.item;

public final class ShardEvent {
    private final String shardInternalName;
    private final int amount;
    private final ShardSource source;

    public ShardEvent(String shardInternalName, int amount, ShardSource source) {
        this.shardInternalName = shardInternalName;
        this.amount = amount;
        this.source = source;
    }

    public String getShardInternalName$Ihbs2iU() {
        return shardInternalName;
    }

    public int getAmount() {
        return amount;
    }

    public ShardSource getSource() {
        return source;
    }
}
