/*
 * Bundles one state of fusion metadata: status, shards by normalized name and in sorted order,
 * load and check times, a user-facing message, a source label and a content hash. The compact
 * constructor replaces nulls with defaults and copies collections into unmodifiable form, so these
 * fields hold no nulls and later changes to the caller's collections do not show through.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable view of the current fusion metadata and its source state. */
public record FusionDataSnapshot(
    FusionDataSnapshot.Status status,
    Map<String, FusionShardMetadata> byName,
    List<FusionShardMetadata> shards,
    Instant loadedAt,
    Instant checkedAt,
    String message,
    String source,
    String contentHash,
    boolean fromCache) {
  public FusionDataSnapshot {
    status = Objects.requireNonNullElse(status, Status.LOADING);
    byName = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNullElse(byName, Map.of())));
    shards = List.copyOf(Objects.requireNonNullElse(shards, List.of()));
    loadedAt = Objects.requireNonNullElse(loadedAt, Instant.EPOCH);
    checkedAt = Objects.requireNonNullElse(checkedAt, Instant.EPOCH);
    message = Objects.requireNonNullElse(message, "");
    source = Objects.requireNonNullElse(source, "Unknown");
    contentHash = Objects.requireNonNullElse(contentHash, "");
  }

  public static FusionDataSnapshot loading() {
    return new FusionDataSnapshot(
        Status.LOADING, Map.of(), List.of(), Instant.EPOCH, Instant.EPOCH,
        "Loading fusion recipes…", "Waiting", "", false);
  }

  public static FusionDataSnapshot failed(String message) {
    // checkedAt records the failure time, while loadedAt stays at epoch because nothing was
    // loaded.
    return new FusionDataSnapshot(
        Status.FAILED, Map.of(), List.of(), Instant.EPOCH, Instant.now(),
        message, "Unavailable", "", false);
  }

  /**
   * READY with an empty shard list still counts as not ready.
   */
  public boolean isReady() { return status == Status.READY && !shards.isEmpty(); }
  /**
   * The first 12 characters of the hash for display; shorter hashes, including an empty one, are
   * returned whole.
   */
  public String shortHash() {
    return contentHash.length() <= 12 ? contentHash : contentHash.substring(0, 12);
  }

  public enum Status { LOADING, READY, FAILED }
}
