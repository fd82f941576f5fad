// Stand-in for the Fabric loader: the game directory is the working directory; a run can mark a mod absent.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** Mods present on this host: this mod and the stand-in mods. A run removes one to mark it absent. */
    public final Set<String> loadedMods = new HashSet<>(Set.of("skyblockcompanion", "skyhanni", "skyblocker", "dandelion"));
    /** The game directory; config/ lies under it. */
    public Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /**
     * Checks a fixed set, not the mods the Fabric loader actually finds.
     */
    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }
}
