// Stand-in for SkyHanni's ShardEvent: the amount of one attribute shard changed.
// SkyHanni's Kotlin getter of the shard's internal name has a mangled JVM name that Java source
// cannot declare, so the mod's reflective lookup of it finds nothing on this stand-in.
package at.hannibal2.skyhanni.events.item;

public final class ShardEvent {
    public final String shardInternalName;
    private final int amount;
    private final ShardSource source;

    public ShardEvent(String shardInternalName, int amount, ShardSource source) {
        this.shardInternalName = shardInternalName;
        this.amount = amount;
        this.source = source;
    }

    public int getAmount() {
        return amount;
    }

    public ShardSource getSource() {
        return source;
    }
}
