// Stand-in for Skyblocker's Attribute: one attribute shard from its repository.
package de.hysky.skyblocker.skyblock.hunting;

public record Attribute(String name, String shardName, String id, String apiId, String neuId) {
}
