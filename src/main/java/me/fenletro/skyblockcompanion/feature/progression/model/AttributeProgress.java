package me.fenletro.skyblockcompanion.feature.progression.model;

import java.time.Instant;
import java.util.Objects;

import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;

/**
 * Unified attribute state. {@code level} is the currently active level; the next unlock
 * threshold is therefore {@code level + 1} unless the attribute is marked as maxed.
 */
public record AttributeProgress(
        String key,
        ShardDefinition shard,
        int level,
        int syphoned,
        int remainingToNext,
        int remainingToMax,
        boolean active,
        boolean maxed,
        boolean manual,
        ProgressionDataSource source,
        Instant capturedAt
) {
    /**
     * A null shard throws. Otherwise a null key becomes "attribute", negative counts clamp to
     * zero, remaining counts never drop below -1, a null source becomes NONE and a null capture
     * time becomes EPOCH.
     */
    public AttributeProgress {
        key = Objects.requireNonNullElse(key, "attribute");
        shard = Objects.requireNonNull(shard, "shard");
        level = Math.max(0, level);
        syphoned = Math.max(0, syphoned);
        remainingToNext = Math.max(-1, remainingToNext);
        remainingToMax = Math.max(-1, remainingToMax);
        source = Objects.requireNonNullElse(source, ProgressionDataSource.NONE);
        capturedAt = Objects.requireNonNullElse(capturedAt, Instant.EPOCH);
    }

    /**
     * A maxed attribute reports its own level. Level 10 gives 10 when maxed and 11 otherwise.
     */
    public int nextLevel() {
        return maxed ? level : level + 1;
    }

    public boolean hasProgressData() {
        return source != ProgressionDataSource.NONE;
    }
}
