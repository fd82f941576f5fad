/*
 * Keeps, for each profile, a map of item keys to positive amounts along with the time it was
 * captured, persisted as pretty-printed JSON in the Fabric config directory. The constructor loads
 * the file; if only the older file name exists, it reads that and rewrites the data to the current
 * path. update and applyDeltas change an entry and may save it to disk, while get reads it back as
 * an immutable Snapshot. The public methods are synchronized on the instance, so the in-memory
 * data and the last save time are guarded by one lock.
 */
package me.fenletro.skyblockcompanion.feature.shards.inventory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;

import net.fabricmc.loader.api.FabricLoader;

public final class HuntingBoxCache {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Minimum time between saves when the amounts have not changed.
     */
    private static final Duration PERIODIC_SAVE_INTERVAL = Duration.ofSeconds(30);
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path PATH = CONFIG_DIR.resolve("skyblockcompanion-hunting-box-cache.json");
    private static final Path LEGACY_PATH = CONFIG_DIR.resolve("soulhuntinghelper-hunting-box-cache.json");

    /**
     * Replaced wholesale by load and changed in place by update.
     */
    private CacheFile file = new CacheFile();
    /**
     * Set to the wall-clock time after each successful write. Starting at the epoch makes the
     * first unchanged update with a current capture time save at once.
     */
    private Instant lastSavedAt = Instant.EPOCH;

    public HuntingBoxCache() {
        load();
    }

    /**
     * A missing profile gives an empty snapshot. A negative stored time is clamped to the epoch,
     * and the amounts are copied into the Snapshot.
     */
    public synchronized Snapshot get(String profileKey) {
        ProfileEntry entry = file.profiles.get(profileKey);
        if (entry == null || entry.amounts == null) {
            return Snapshot.empty();
        }
        return new Snapshot(entry.amounts, Instant.ofEpochMilli(Math.max(0, entry.capturedAtEpochMillis)));
    }

    public synchronized void update(String profileKey, Map<String, Integer> amounts, Instant capturedAt) {
        Map<String, Integer> normalized = normalize(amounts);
        ProfileEntry current = file.profiles.get(profileKey);
        // The normalized map is compared with the stored one. Map equality ignores order, so equal
        // amounts in a different order do not count as a change.
        boolean changed = current == null || !Objects.equals(current.amounts, normalized);
        if (current == null) {
            current = new ProfileEntry();
            file.profiles.put(profileKey, current);
        }
        current.amounts = normalized;
        current.capturedAtEpochMillis = capturedAt.toEpochMilli();

        // Save on change, or periodically so the capture time stays fresh on disk.
        if (changed || Duration.between(lastSavedAt, capturedAt).compareTo(PERIODIC_SAVE_INTERVAL) >= 0) {
            save();
        }
    }

    /**
     * A non-empty baseAmounts is the starting point; otherwise the stored entry is used. Each
     * non-zero delta is added and the sum is floored at 0, so a base of 5 with a delta of -8 gives
     * 0, which normalize then drops.
     */
    public synchronized Snapshot applyDeltas(String profileKey, Map<String, Integer> baseAmounts, Map<String, Integer> deltas, Instant capturedAt) {
        Map<String, Integer> updated = new LinkedHashMap<>();
        if (baseAmounts != null && !baseAmounts.isEmpty()) {
            updated.putAll(baseAmounts);
        } else {
            ProfileEntry current = file.profiles.get(profileKey);
            if (current != null && current.amounts != null) {
                updated.putAll(current.amounts);
            }
        }
        deltas.forEach((key, delta) -> {
            if (key == null || key.isBlank() || delta == null || delta == 0) {
                return;
            }
            updated.put(key, Math.max(0, updated.getOrDefault(key, 0) + delta));
        });
        update(profileKey, updated, capturedAt);
        // Returns a fresh normalized copy rather than reading the entry back.
        return new Snapshot(normalize(updated), capturedAt);
    }

    private void load() {
        // The current file wins when both exist; the legacy file is read only when the current one
        // is absent.
        Path sourcePath = Files.isRegularFile(PATH) ? PATH : LEGACY_PATH;
        if (!Files.isRegularFile(sourcePath)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(sourcePath)) {
            CacheFile loaded = GSON.fromJson(JsonParser.parseReader(reader), CacheFile.class);
            // A null parse result or missing profiles leaves the empty cache in place.
            if (loaded != null && loaded.profiles != null) {
                file = loaded;
                // Write data read from the legacy file to the current path.
                if (sourcePath.equals(LEGACY_PATH)) {
                    save();
                }
            }
        } catch (Exception error) {
            SkyBlockCompanionClient.LOGGER.warn("Could not load the Hunting Box cache", error);
            file = new CacheFile();
        }
    }

    private void save() {
        try {
            // A failed write is only logged and leaves lastSavedAt unchanged, so the interval
            // check in update fires again on the next call.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(file, writer);
            }
            lastSavedAt = Instant.now();
        } catch (Exception error) {
            SkyBlockCompanionClient.LOGGER.warn("Could not save the Hunting Box cache", error);
        }
    }

    /**
     * Drops null or blank keys and null, zero or negative amounts, keeping insertion order; for
     * example {a=3, b=0} becomes {a=3}.
     */
    private static Map<String, Integer> normalize(Map<String, Integer> amounts) {
        Map<String, Integer> result = new LinkedHashMap<>();
        amounts.forEach((key, amount) -> {
            if (key != null && !key.isBlank() && amount != null && amount > 0) {
                result.put(key, amount);
            }
        });
        return result;
    }

    public record Snapshot(Map<String, Integer> amounts, Instant capturedAt) {
        public Snapshot {
            // Copies into an unmodifiable map, so later changes to the cache entry do not show
            // through a snapshot already handed out.
            amounts = Collections.unmodifiableMap(new LinkedHashMap<>(amounts));
        }

        public static Snapshot empty() {
            return new Snapshot(Map.of(), Instant.EPOCH);
        }

        public boolean isEmpty() {
            return amounts.isEmpty();
        }
    }

    private static final class CacheFile {
        private Map<String, ProfileEntry> profiles = new LinkedHashMap<>();
    }

    /**
     * The JSON shape of each profile. A missing capturedAtEpochMillis reads as 0, which get
     * reports as the epoch.
     */
    private static final class ProfileEntry {
        private Map<String, Integer> amounts = new LinkedHashMap<>();
        private long capturedAtEpochMillis;
    }
}
