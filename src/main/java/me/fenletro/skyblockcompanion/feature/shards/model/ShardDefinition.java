/*
 * Describes one shard by its names and identifiers and picks the single key used to tell shards
 * apart.
 */
package me.fenletro.skyblockcompanion.feature.shards.model;

import java.util.Objects;

public record ShardDefinition(
        String abilityName,
        String shardName,
        String attributeId,
        String apiId,
        String neuId
) {
    /**
     * Null fields become empty strings, except a null shard name, which falls back to the ability
     * name.
     */
    public ShardDefinition {
        abilityName = Objects.requireNonNullElse(abilityName, "");
        shardName = Objects.requireNonNullElse(shardName, abilityName);
        attributeId = Objects.requireNonNullElse(attributeId, "");
        apiId = Objects.requireNonNullElse(apiId, "");
        neuId = Objects.requireNonNullElse(neuId, "");
    }

    /**
     * Prefers the API id, then the attribute id, then the shard name; blank ids are skipped, so an
     * id of only spaces falls through to the next choice.
     */
    public String key() {
        if (!apiId.isBlank()) {
            return apiId;
        }
        if (!attributeId.isBlank()) {
            return attributeId;
        }
        return shardName;
    }
}
