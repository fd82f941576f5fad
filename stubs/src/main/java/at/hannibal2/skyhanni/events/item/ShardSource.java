// Stand-in for SkyHanni's ShardSource: where a shard change came from.
package at.hannibal2.skyhanni.events.item;

public enum ShardSource {
    HUNT,
    FUSE,
    SYPHON,
    UNKNOWN
}
