/*
 * Boots the client with skyhanni and skyblocker taken out of the loader's loaded mods, then checks
 * that both adapters answer as unavailable: no chat delivered, no scoreboard data, HUD maps
 * holding only available false, and no shards or dungeon data. SkyBlock, scoreboard, attribute and
 * sidebar data are all filled in first, so the empty answers come from the absent mods and not
 * from missing data.
 */
package me.fenletro.skyblockcompanion.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import at.hannibal2.skyhanni.data.ScoreboardData;
import de.hysky.skyblocker.skyblock.hunting.Attribute;
import de.hysky.skyblocker.skyblock.hunting.Attributes;
import de.hysky.skyblocker.utils.Utils;
import host.Host;
import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationsUnavailableTest {
    @TempDir
    static Path dir;

    @Test
    void modsReportedAbsentAnswerUnavailable() throws ReflectiveOperationException {
        // Removed before Host.boot, so the registry is built while both mods already read as
        // absent.
        FabricLoader.getInstance().loadedMods.removeAll(List.of("skyhanni", "skyblocker"));
        Utils.onSkyblock = true;
        Utils.STRING_SCOREBOARD.add("⏣ Dragon's Lair");
        Attributes.attributes = List.of(new Attribute("Heat Resistance", "Bal", "E5", "SHARD_BAL", "ATTRIBUTE_SHARD_BAL;1"));
        ScoreboardData.INSTANCE.sidebarLinesFormatted = List.of("Purse: §61,234");
        Host.boot(dir);
        Field field = SkyBlockCompanionClient.class.getDeclaredField("integrations");
        field.setAccessible(true);
        IntegrationRegistry integrations = (IntegrationRegistry) field.get(null);

        List<String> chat = new ArrayList<>();
        integrations.skyHanni().registerChatListener(chat::add);
        Host.execute("chat hello");
        // The chat command still runs, but the listener registered on the unavailable SkyHanni
        // adapter is never called.
        assertTrue(chat.isEmpty());
        assertFalse(integrations.skyHanni().isAvailable());
        assertTrue(integrations.skyHanni().getRawScoreboardData().isEmpty());
        assertEquals(Map.of("available", false), integrations.skyHanni().getHudData());
        assertFalse(integrations.skyHanni().getDungeonData().available());
        // Utils.onSkyblock was set true above, yet the unavailable adapter still reports false.
        assertFalse(integrations.skyblocker().isOnSkyBlock());
        assertTrue(integrations.skyblocker().getAllShards().isEmpty());
        assertEquals(Map.of("available", false), integrations.skyblocker().getHudData());
        assertFalse(integrations.skyblocker().getDungeonData(Host.minecraft()).available());
    }
}
