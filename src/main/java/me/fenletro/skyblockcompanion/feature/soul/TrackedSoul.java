/*
 * Holds the per-soul tracking state: the current entity (nulled when unloaded), last position and
 * sighting times, texture hash, ranked candidates, confident match, and the label timer fields
 * that SoulLabelRenderer writes.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class TrackedSoul {
    Entity entity;
    Vec3 lastPosition;
    final long firstSeenMs;
    long lastSeenMs;
    final String textureHash;
    /**
     * Starts as an empty list so readers never see null.
     */
    List<SoulCandidateMatch> candidates = List.of();
    DeathCandidate confidentMatch;
    long tankHighlightUntilMs;
    String labelSignature = "";
    long labelVisibleUntilMs;

    TrackedSoul(Entity entity, Vec3 position, long now, String textureHash) {
        this.entity = entity;
        this.lastPosition = position;
        this.firstSeenMs = now;
        this.lastSeenMs = now;
        this.textureHash = textureHash;
    }

    void update(Entity currentEntity, Vec3 position, long now) {
        entity = currentEntity;
        lastPosition = position;
        lastSeenMs = now;
    }

    boolean isLoaded() {
        // A soul counts as loaded only while it holds an entity that has not been removed.
        return entity != null && !entity.isRemoved();
    }

    void markUnloaded() {
        entity = null;
    }
}
