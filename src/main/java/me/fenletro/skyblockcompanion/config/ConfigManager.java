/*
 * Keeps one shared SkyBlockCompanionConfig in a volatile field that load replaces and save writes
 * out. Both methods are synchronized, so a load and a save never interleave. Reads and writes use
 * one Gson instance that pretty-prints. snapshotValues turns the current config into a plain-map
 * copy for code that reads values by name.
 */
package me.fenletro.skyblockcompanion.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads and saves config/skyblockcompanion.json. The revision changes on every load and save so
 * callers can notice a new config without comparing it field by field.
 */
public final class ConfigManager {
    /**
     * Without serializeSpecialFloatingPointValues, Gson throws when it writes a NaN or infinite
     * double.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
    /**
     * Starts at 0 and only goes up, so the Long.MIN_VALUE "not seen yet" marker never matches a
     * real revision.
     */
    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * Volatile so get() on any thread sees the instance load() last assigned.
     */
    private static volatile SkyBlockCompanionConfig config = new SkyBlockCompanionConfig();

    private ConfigManager() {
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("skyblockcompanion.json");
    }

    /** Reads the file, or writes the defaults when it is absent. A file that can't be read leaves the defaults in use. */
    public static synchronized void load() {
        SkyBlockCompanionConfig loaded = null;
        Path path = path();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which then falls back to defaults just like
                // a read error.
                loaded = GSON.fromJson(reader, SkyBlockCompanionConfig.class);
            } catch (IOException | JsonParseException error) {
                SkyBlockCompanionClient.LOGGER.error("Could not read {}; using defaults: {}", path, error.getMessage());
            }
        }
        // write is also true after a read error, but the check below saves only when no file
        // exists, so an unreadable file is never overwritten with defaults.
        boolean write = loaded == null;
        config = loaded == null ? new SkyBlockCompanionConfig() : loaded;
        // Both a loaded config and the defaults are sanitized before use.
        config.sanitize();
        // Bumped before the save below, which bumps it again, so a first start with no file
        // advances the revision twice.
        REVISION.incrementAndGet();
        if (write && !Files.exists(path)) {
            save();
        }
    }

    public static SkyBlockCompanionConfig get() {
        return config;
    }

    public static synchronized void save() {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException error) {
            SkyBlockCompanionClient.LOGGER.error("Could not save {}", path, error);
        }
        // The revision advances even when writing failed.
        REVISION.incrementAndGet();
    }

    /** Counts loads and saves; never Long.MIN_VALUE, which callers use for "not seen yet". */
    public static long revision() {
        return REVISION.get();
    }

    /** The root config as nested maps, lists and plain values keyed by field name. */
    public static Map<String, Object> snapshotValues() {
        // Round-trips through a JSON tree, so every number comes back as a Double (12 becomes
        // 12.0), and the result is a new structure that can be edited without touching the config.
        return GSON.fromJson(GSON.toJsonTree(config), new TypeToken<Map<String, Object>>() { }.getType());
    }
}
