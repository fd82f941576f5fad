/*
 * With no fusion dataset cached and a hand-edited config, the test boots the mod, opens a Hunting
 * Box and checks that the optimizer panel degrades: recipe data reads "Unavailable", the direct
 * value is still shown, the value after fusions is a dash, and no recipe file is written. Loading
 * the config sanitizes it: the zero scan interval becomes 1, and the half-set position counts as
 * no custom position, so the panel is drawn at its default x of 243.
 */
package me.fenletro.skyblockcompanion.feature.shards;

import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.renderUntil;
import static me.fenletro.skyblockcompanion.feature.shards.ShardTestData.valueOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** No fusion dataset cached and no network: the download fails and the panel says so. */
class ShardDataOfflineTest {
    @TempDir
    static Path dir;

    @Test
    void panelShowsTheDataWarning() throws IOException {
        // A hand-edited config: a zero scan interval would make every tick throw, a half-set
        // position would place the panel nowhere.
        Files.createDirectories(dir.resolve("config"));
        // Written before boot so that startup loads and sanitizes it.
        Files.writeString(dir.resolve("config/skyblockcompanion.json"), "{\"shards\": {\"inventoryScanIntervalTicks\": 0, \"panelXOther\": 5}}");
        ShardTestData.setUpShards();
        Host.boot(dir);
        assertEquals(1, ConfigManager.get().shards.inventoryScanIntervalTicks);
        assertFalse(ConfigManager.get().shards.hasCustomPanelPosition(false));
        ShardTestData.onlyTheOptimizerPanel();
        ShardTestData.openContainer("Hunting Box");
        // Waits until the warning text appears; a frame draws it cut off after "Check".
        List<String> frame = renderUntil("Could not load fusion recipes. Check");
        assertEquals("Unavailable", valueOf(frame, "Recipe data"));
        // The direct value comes from owned shards and prices alone, so it survives without
        // recipes.
        assertEquals("1.5k", valueOf(frame, "Direct value"));
        assertEquals("—", valueOf(frame, "After fusions"));
        assertTrue(Files.notExists(dir.resolve("config/skyblockcompanion/fusion-properties.json")));
        assertEquals(243, ShardTestData.line(frame, "Shard Optimizer").x());
    }
}
