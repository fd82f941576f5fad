/*
 * Captures one attribute target of a plan: the current and goal levels, the shards still required,
 * and the owned target shards consumed. Null text becomes empty and negative numbers become zero,
 * and the target can be exported as an unmodifiable map for display.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record PlannerTarget(
        String key,
        String name,
        String shardName,
        int currentLevel,
        int targetLevel,
        int requiredShards,
        int ownedTargetShardsUsed
) {
    public PlannerTarget {
        key = Objects.requireNonNullElse(key, "");
        name = Objects.requireNonNullElse(name, "");
        shardName = Objects.requireNonNullElse(shardName, "");
        currentLevel = Math.max(0, currentLevel);
        targetLevel = Math.max(0, targetLevel);
        requiredShards = Math.max(0, requiredShards);
        ownedTargetShardsUsed = Math.max(0, ownedTargetShardsUsed);
    }

    /**
     * Complete only when no shards remain required, however currentLevel compares with
     * targetLevel.
     */
    public boolean complete() {
        return requiredShards == 0;
    }

    public Map<String, Object> toHudData() {
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("key", key);
        value.put("name", name);
        value.put("shardName", shardName);
        value.put("currentLevel", currentLevel);
        value.put("targetLevel", targetLevel);
        value.put("requiredShards", requiredShards);
        // The display key is ownedTargetUsed, not the field name; code that reads this map must
        // use that key.
        value.put("ownedTargetUsed", ownedTargetShardsUsed);
        value.put("complete", complete());
        return Collections.unmodifiableMap(value);
    }
}
