/*
 * Checks the entity highlighter through the two hooks it feeds, Skyblocker's MobGlow colour lookup
 * and SkyHanni's outline event, and also tests its filter parsing, rule compiling and config
 * revision directly. Four entities are placed once in the shared client level: a Zealot-named and
 * an unnamed entity of a locally built enderman type, a pig, and a second enderman far along X.
 * The class keeps a fixed copy of that list, so entities added later don't change the expected
 * order. Each test starts with the highlighter on, x-ray on, one name filter and one type filter.
 */
package me.fenletro.skyblockcompanion.feature.entityhighlighter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.data.HypixelData;
import at.hannibal2.skyhanni.data.mob.Mob;
import at.hannibal2.skyhanni.data.mob.MobData;
import at.hannibal2.skyhanni.events.RenderEntityOutlineEvent;
import de.hysky.skyblocker.skyblock.entity.MobGlow;
import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityHighlighterTest {
    /**
     * Built from the identifier alone, so filters match it through its id minecraft:enderman.
     */
    private static final EntityType<Entity> ENDERMAN = new EntityType<>(Identifier.withDefaultNamespace("enderman"));

    @TempDir
    static Path dir;

    static List<Entity> entities;
    static Entity zealot;
    static Entity enderman;
    static Entity pig;
    static Entity farEnderman;

    @BeforeAll
    static void start() {
        Host.boot(dir);
        HypixelData.INSTANCE.skyBlock = true;
        zealot = place(ENDERMAN, "Zealot", 5);
        enderman = place(ENDERMAN, null, 10);
        pig = place(EntityType.PIG, null, 3);
        farEnderman = place(ENDERMAN, null, 80);
        // The copy fixes the order zealot, enderman, pig, far enderman that the colour lists below
        // follow.
        entities = List.copyOf(Minecraft.getInstance().level.entities);
    }

    @BeforeEach
    void filters() {
        config().setEnabled(true);
        config().setXray(true);
        config().setNameFilters(List.of("Zealot = #FF55FF"));
        config().setTypeFilters(List.of("minecraft:enderman = #00FF00"));
    }

    @Test
    void matchingEntitiesGlowThroughWallsInTheirFilterColour() {
        // The Zealot is also of the enderman type but gets the name filter's colour, so a name
        // match beats a type match. The pig matches nothing. The far enderman differs from the
        // near one only in X (80 against 10), so distance alone keeps it dark. With x-ray on, no
        // outlines are asked for.
        assertEquals(List.of(0xFF55FF, 0x00FF00, 0, 0), entities.stream().map(MobGlow::getMobGlow).toList());
        assertEquals(Map.of(), outlines());
    }

    @Test
    void withoutXrayMatchingEntitiesGetOutlinesInstead() {
        // Without x-ray the same colours go into the outline map and glow returns 0 for all. Off
        // SkyBlock nothing is outlined, and the flag is restored for later tests.
        config().setXray(false);
        assertEquals(Map.of(zealot, 0xFF55FF, enderman, 0x00FF00), outlines());
        assertEquals(List.of(0, 0, 0, 0), entities.stream().map(MobGlow::getMobGlow).toList());
        HypixelData.INSTANCE.skyBlock = false;
        assertEquals(Map.of(), outlines());
        HypixelData.INSTANCE.skyBlock = true;
    }

    @Test
    void disabledHighlightsNothing() {
        // Disabling is checked in both modes: no glow with x-ray on and no outlines with it off.
        config().setEnabled(false);
        assertEquals(List.of(0, 0, 0, 0), entities.stream().map(MobGlow::getMobGlow).toList());
        config().setXray(false);
        assertEquals(Map.of(), outlines());
    }

    @Test
    void editedFiltersTakeEffectAtOnceAndAfterAReload() throws IOException {
        // "zeal" matches inside "Zealot" regardless of case, and the edit takes effect on the next
        // lookup.
        config().setNameFilters(List.of("zeal = #123456"));
        assertEquals(0x123456, MobGlow.getMobGlow(zealot));
        // Saving, changing the colour text in the file and loading again shows that the loaded
        // file replaces the filters held in memory.
        ConfigManager.save();
        Files.writeString(ConfigManager.path(), Files.readString(ConfigManager.path()).replace("#123456", "#654321"));
        ConfigManager.load();
        assertEquals(0x654321, MobGlow.getMobGlow(zealot));
    }

    @Test
    void namesComeFromSkyHanniMobsOrTheNameTagAboveAndOnlyTheBaseEntityGlows() {
        // The zombie has no name and no matching type filter. It still gets the Zealot colour from
        // the armour stand 2.1 blocks above it, whose formatted name contains Zealot.
        Entity zombie = place(new EntityType<>(Identifier.withDefaultNamespace("zombie")), null, 20);
        ArmorStand tag = new ArmorStand();
        tag.customName = Component.literal("§5[Lv55] §dZealot §a13k§c❤");
        tag.position = zombie.position().add(0, 2.1, 0);
        Minecraft.getInstance().level.entities.add(tag);
        assertEquals(0xFF55FF, MobGlow.getMobGlow(zombie));

        // Once SkyHanni maps both entities to a mob named Bruiser, that mob name decides the
        // colour. The tag maps to the same mob yet returns 0, so only the base entity glows.
        Mob mob = new Mob(zombie, "Bruiser", 100, Mob.Type.BASIC);
        MobData.INSTANCE.entityToMob.put(zombie, mob);
        MobData.INSTANCE.entityToMob.put(tag, mob);
        config().setNameFilters(List.of("bruiser = #AA0000"));
        assertEquals(0xAA0000, MobGlow.getMobGlow(zombie));
        assertEquals(0, MobGlow.getMobGlow(tag));
        // The level and the mob map are shared across tests, so both are emptied here.
        Minecraft.getInstance().level.entities.removeAll(List.of(zombie, tag));
        MobData.INSTANCE.entityToMob.clear();
    }

    @Test
    void filterTextParsesToAFilterAndAnOptionalColour() {
        // Surrounding spaces are trimmed and the hex case is ignored. The split is at the last
        // '=', so "a=b" stays the name, and a 0x prefix is accepted.
        assertEquals(new EntityHighlightFilter("Zealot", new Color(0xFF55FF)), EntityHighlightFilter.parse(" Zealot = #ff55ff "));
        assertEquals(new EntityHighlightFilter("a=b", new Color(0x00FF00)), EntityHighlightFilter.parse("a=b=0x00FF00"));
        // When the text after '=' is not a colour, or is empty, the whole text is kept as the name
        // and the colour defaults to white.
        assertEquals(new EntityHighlightFilter("Zealot = red", Color.WHITE), EntityHighlightFilter.parse("Zealot = red"));
        assertEquals(new EntityHighlightFilter("Zealot =", Color.WHITE), EntityHighlightFilter.parse("Zealot ="));
        // Serialising always writes "name = #RRGGBB" in upper case.
        assertEquals("Zealot = #FF55FF", EntityHighlightFilter.parse("Zealot=#ff55ff").serialize());
    }

    @Test
    void longestNameFilterWinsThenTypeByFullOrShortId() {
        EntityHighlighterConfig config = new EntityHighlighterConfig();
        config.setNameFilters(List.of("zealot = #111111", "Special Zealot = #222222", " = #333333"));
        config.setTypeFilters(List.of("enderman = #444444", "entity.zombie = #555555"));
        EntityHighlightRules rules = EntityHighlightRules.compile(config);
        // The formatted upper-case name matches both name filters, and the longer "Special Zealot"
        // wins.
        assertEquals(new Color(0x222222), rules.findColor("§dSPECIAL ZEALOT", "minecraft:enderman"));
        assertEquals(new Color(0x111111), rules.findColor("Zealot", "minecraft:enderman"));
        // "Enderman" contains neither name filter, so the short type filter "enderman" matches the
        // full id.
        assertEquals(new Color(0x444444), rules.findColor("Enderman", "minecraft:enderman"));
        // A null name falls through to the type filters, where "entity.zombie" still matches
        // minecraft:zombie.
        assertEquals(new Color(0x555555), rules.findColor(null, "minecraft:zombie"));
        // The blank-name filter does not match everything, so the pig gets null.
        assertNull(rules.findColor("Pig", "minecraft:pig"));
        // A default config compiles to disabled rules.
        assertFalse(EntityHighlightRules.compile(new EntityHighlighterConfig()).enabled());
    }

    @Test
    void configChangesBumpTheRevisionOnlyWhenSomethingChanges() {
        EntityHighlighterConfig config = new EntityHighlighterConfig();
        config.setNameFilters(List.of("Zealot=#ff55ff"));
        long revision = config.revision();
        // This filter differs only in spacing and hex case, and a NaN distance is ignored, so
        // neither bumps the revision.
        config.setNameFilters(List.of("Zealot = #FF55FF"));
        config.setMaxDistance(Double.NaN);
        assertEquals(revision, config.revision());
        // 1000 is clamped to 256, and since that differs from the old value the revision rises.
        config.setMaxDistance(1000);
        assertEquals(256.0, config.maxDistance);
        assertTrue(config.revision() > revision);
    }

    private static EntityHighlighterConfig config() {
        return ConfigManager.get().entityHighlighter;
    }

    private static Map<Entity, Integer> outlines() {
        // The handler fills entitiesToOutline on the posted event, which is then returned as the
        // result.
        RenderEntityOutlineEvent event = new RenderEntityOutlineEvent(Minecraft.getInstance().level.entities);
        SkyHanniEvents.INSTANCE.post(event);
        return event.entitiesToOutline;
    }

    /**
     * Adds a bare entity at the given X on the Y = Z = 0 line, named only when a name is given.
     */
    private static Entity place(EntityType<?> type, String name, double x) {
        Entity entity = new Entity();
        entity.type = type;
        entity.customName = name == null ? null : Component.literal(name);
        entity.position = new Vec3(x, 0, 0);
        Minecraft.getInstance().level.entities.add(entity);
        return entity;
    }
}
