// Stand-in for Skyblocker's Attributes: the attribute shards loaded from its repository; a run sets attributes.
package de.hysky.skyblocker.skyblock.hunting;

import java.util.List;

public final class Attributes {
    public static volatile List<Attribute> attributes = List.of();

    private Attributes() {
    }

    /** Matches an item name such as "Bal Shard x2" or "BUY Bal" to its shard. */
    public static Attribute getAttributeFromItemName(String name) {
        int index = name.indexOf("Shard");
        if (index > 0) {
            name = name.substring(0, index - 1);
        }
        name = name.replace("BUY ", "").replace("SELL ", "");
        for (Attribute attribute : attributes) {
            if (attribute.shardName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }
}
