/*
 * Checks the soul feature end to end: tests put mobs and armor stands into the shared client
 * level, advance ticks through Host.execute, post SkyHanni EntityDeathEvents, and read results
 * back from each stand's glowingTag, the level's particles and the texts listeners draw on a
 * SkyHanniRenderWorldEvent. The client is booted once for the class, and freshWorld gives every
 * test a default SoulConfig and empty entity and particle lists. The last two tests call
 * SoulMatchScorer and SoulDetector directly, with no world involved.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.events.entity.EntityDeathEvent;
import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.utils.render.WorldRenderUtils.WorldText;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import host.Host;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.SoulConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoulFeatureTest {
    /**
     * A head stand carrying this texture hash is expected to glow as a soul, while one carrying
     * any other hash is not.
     */
    private static final String SOUL_HASH = "5af4035ec0dc1691778d5e95840170227eb9e3e2943bea853929ce923c5989ad";

    @TempDir
    static Path dir;

    static ClientLevel level;

    @BeforeAll
    static void start() {
        Host.boot(dir);
        level = Minecraft.getInstance().level;
        // Puts the player at the origin at y 64, the height place() uses, so every placed entity
        // sits exactly its x and z offset away from the player.
        Minecraft.getInstance().player.position = new Vec3(0, 64, 0);
    }

    @BeforeEach
    void freshWorld() {
        // Turning the feature off for a tick drops everything it tracked.
        config().enabled = false;
        // The tick runs while the old config object is still installed, so that object is the one
        // switched off; only then is it swapped for a default SoulConfig, which keeps settings
        // changed by an earlier test out of the next one.
        Host.execute("tick");
        ConfigManager.get().soul = new SoulConfig();
        level.entities.clear();
        level.particles.clear();
    }

    @Test
    void headTexturedStandAndDyingTankAreTrackedAndMatched() throws InterruptedException {
        // Kept short so the 150 ms sleep below outlasts it before particles and labels are
        // checked.
        config().fallbackDisappearGraceMs = 100;
        LivingEntity tank = place(new LivingEntity(), "§c[Lv90] §fTank Zombie", 3, 0);
        // The tank stays in the level at zero health for two ticks and is removed only after them,
        // and no SkyHanni death event is posted in this test.
        tank.health = 0.0F;
        Host.execute("tick 2");
        level.entities.remove(tank);
        // On the tank's own x and z, while the other head is six blocks away on the player's other
        // side.
        ArmorStand soul = place(head(SOUL_HASH), null, 3, 0);
        ArmorStand otherHead = place(head("0123abcd"), null, -3, 0);
        Host.execute("tick 2");
        assertTrue(soul.glowingTag);
        assertFalse(otherHead.glowingTag);

        Thread.sleep(150);
        Host.execute("tick 12");
        // A matched tank soul gets the dense ring (12) and the column (5) on top of the plain ring.
        assertTrue(level.particles.stream().filter(particle -> particle.position().distanceTo(soul.position()) < 3).count() > 17);
        // The § colour codes in the tank's name are gone from the label.
        assertEquals(List.of("[Lv90] Tank Zombie"), labels());
        assertTrue(Host.execute("render").stream().anyMatch(line -> line.startsWith("world ") && line.endsWith(" [Lv90] Tank Zombie")));
        // Masking with 0xFFFFFF keeps only the red, green and blue bytes, so the alpha of the
        // drawn colour does not affect the check.
        assertEquals(0x55FF55, frame().getFirst().color().getRGB() & 0xFFFFFF);
    }

    @Test
    void skyHanniDeathsMatchNearbyNewSoulsConfidentlyOrAsPossibilities() {
        // The tank stands alone at (0, 10), while the two zombies are 2 blocks apart at (-20, 20)
        // and (-20, 22); two ticks let the feature see all three before they die.
        LivingEntity tank = place(new LivingEntity(), "[Lv90] Tank Zombie", 0, 10);
        LivingEntity first = place(new LivingEntity(), "[Lv10] Zombie", -20, 20);
        LivingEntity second = place(new LivingEntity(), "[Lv12] Zombie", -20, 22);
        Host.execute("tick 2");
        for (LivingEntity dead : List.of(tank, first, second)) {
            SkyHanniEvents.INSTANCE.post(new EntityDeathEvent<>(dead));
            level.entities.remove(dead);
        }
        ArmorStand confident = place(new ArmorStand(), "Soul", 2, 10);
        // Exactly 1 block from each zombie, so distance cannot tell the two deaths apart.
        place(new ArmorStand(), "Soul", -20, 21);
        // More than 22 blocks from every death; the expected total of three labels leaves it
        // without one.
        place(new ArmorStand(), "Necromancy Soul", 20, 20);
        Host.execute("tick 2");

        List<String> labels = labels();
        assertEquals(3, labels.size(), labels.toString());
        assertTrue(labels.contains("[Lv90] Tank Zombie"), labels.toString());
        // Two deaths as near as each other: neither is sure, both are shown, the better one first.
        List<String> possible = labels.stream().filter(label -> !label.contains("Tank")).toList();
        // Lv10 and Lv12 are accepted on either line because the two candidates are equally near;
        // only the Possible and or prefixes and their order are fixed.
        assertTrue(possible.getFirst().matches("Possible: \\[Lv1[02]] Zombie") && possible.get(1).matches("or: \\[Lv1[02]] Zombie"), labels.toString());
        assertTrue(confident.glowingTag);
    }

    @Test
    void soulAppearingAfterTheWindowGetsNoMatch() throws InterruptedException {
        // A 0.1 s window is 100 ms, so the 150 ms sleep below puts the soul's appearance about 50
        // ms after the window closes.
        config().tankSoulWindowSeconds = 0.1;
        config().soulLeadToleranceMs = 0;
        LivingEntity tank = place(new LivingEntity(), "[Lv90] Tank Zombie", 10, 0);
        Host.execute("tick 2");
        SkyHanniEvents.INSTANCE.post(new EntityDeathEvent<>(tank));
        level.entities.remove(tank);
        Host.execute("tick 2");
        Thread.sleep(150);
        place(new ArmorStand(), "Soul", 10, 0);
        Host.execute("tick 2");
        assertEquals(List.of(), labels());
    }

    @Test
    void turningSoulsOffClearsGlowAndLabels() {
        LivingEntity tank = place(new LivingEntity(), "[Lv90] Tank Zombie", -10, 0);
        Host.execute("tick 2");
        SkyHanniEvents.INSTANCE.post(new EntityDeathEvent<>(tank));
        level.entities.remove(tank);
        ArmorStand soul = place(new ArmorStand(), "Soul", -10, 0);
        Host.execute("tick 2");
        assertTrue(soul.glowingTag);
        assertEquals(1, labels().size());

        config().enabled = false;
        // A single tick after disabling is enough to clear both glow and labels.
        Host.execute("tick");
        assertFalse(soul.glowingTag);
        assertEquals(List.of(), labels());
    }

    @Test
    void scoreFavoursNearRecentDeathsAndGatesDistanceAndTime() {
        // The scored cases fit 0.5 × (1 − distance/8), plus 0.35 × the unused share of the 2000 ms
        // window (or of the 250 ms lead for negative times), plus an evidence bonus: here 0.375 +
        // 0.2625 + 0.25 = 0.8875; the next two get 0.12 for a zero-health disappearance and
        // nothing for a plain one.
        assertEquals(0.8875, SoulMatchScorer.score(2, 8, 500, 2000, 250, DeathEvidence.SKYHANNI_DEATH), 1e-9);
        assertEquals(0.5 + 0.35 * 0.5 + 0.12, SoulMatchScorer.score(0, 8, -125, 2000, 250, DeathEvidence.ZERO_HEALTH_DISAPPEARANCE), 1e-9);
        assertEquals(0.85, SoulMatchScorer.score(0, 8, 0, 2000, 250, DeathEvidence.DISAPPEARANCE), 1e-9);
        // 8.1 is past the 8 block limit, so no score is given however recent the death; the next
        // two are each one millisecond past the window or the lead.
        assertEquals(SoulMatchScorer.NO_MATCH, SoulMatchScorer.score(8.1, 8, 0, 2000, 250, DeathEvidence.SKYHANNI_DEATH));
        assertEquals(SoulMatchScorer.NO_MATCH, SoulMatchScorer.score(1, 8, 2001, 2000, 250, DeathEvidence.SKYHANNI_DEATH));
        assertEquals(SoulMatchScorer.NO_MATCH, SoulMatchScorer.score(1, 8, -251, 2000, 250, DeathEvidence.SKYHANNI_DEATH));
    }

    @Test
    void namesAreReadAsWholeWordMarkersWithTheirLevel() {
        SoulConfig config = new SoulConfig();
        // Once normalize strips the colour code, the marker is found even after Master; the next
        // two show that a trailing soul or a plural s stops the match.
        assertTrue(SoulDetector.isTankZombie(SoulDetector.normalize("§c[Lv90] Master Tank Zombie", config), config));
        assertFalse(SoulDetector.isTankZombie("tank zombie soul", config));
        assertFalse(SoulDetector.isTankZombie("tank zombies", config));
        assertEquals(12, SoulDetector.parseLevel("[Lv12] Zombie"));
        assertEquals(5, SoulDetector.parseLevel("zombie lv 5"));
        // A level too large to parse gives 0 rather than throwing.
        assertEquals(0, SoulDetector.parseLevel("[Lv99999999999] Zombie"));
        assertEquals("Zombie", SoulDetector.cleanMobName("§7[Lv12] Zombie"));
        // A name that is only a level tag comes back unchanged rather than empty, and null gives a
        // fixed placeholder.
        assertEquals("[Lv12]", SoulDetector.cleanMobName("[Lv12]"));
        assertEquals("Unknown mob", SoulDetector.cleanMobName(null));
    }

    /**
     * Read afresh on every call because freshWorld replaces the SoulConfig object; a cached
     * reference would point at the old one.
     */
    private static SoulConfig config() {
        return ConfigManager.get().soul;
    }

    /**
     * Gives the entity a random UUID, puts it at y 64 on the given x and z, and sets a literal
     * custom name unless name is null; adding it to the level lets the next tick see it.
     */
    private static <T extends Entity> T place(T entity, String name, double x, double z) {
        entity.uuid = UUID.randomUUID();
        entity.position = new Vec3(x, 64, z);
        entity.customName = name == null ? null : Component.literal(name);
        level.entities.add(entity);
        return entity;
    }

    /**
     * Encodes a JSON skin URL ending in the hash as a Base64 textures property on a player head's
     * profile, and fits that head on a new armor stand, which is not in the level until passed to
     * place().
     */
    private static ArmorStand head(String textureHash) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + textureHash + "\"}}}";
        GameProfile profile = new GameProfile(UUID.randomUUID(), null);
        profile.properties().put("textures", new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        ItemStack skull = new ItemStack(Items.PLAYER_HEAD, 1);
        skull.set(DataComponents.PROFILE, new ResolvableProfile(profile));
        ArmorStand stand = new ArmorStand();
        stand.equipment.put(EquipmentSlot.HEAD, skull);
        return stand;
    }

    /**
     * Each call posts a new render event and returns only what listeners drew into it, so it
     * yields one fresh frame.
     */
    private static List<WorldText> frame() {
        SkyHanniRenderWorldEvent event = new SkyHanniRenderWorldEvent(1.0F);
        SkyHanniEvents.INSTANCE.post(event);
        return event.drawn;
    }

    /** The texts of one world frame, top-down (stacked lines are drawn higher). */
    private static List<String> labels() {
        // Sorted by descending y; stream sorting is stable, so texts at equal height keep their
        // draw order.
        return frame().stream().sorted((a, b) -> Double.compare(b.position().y(), a.position().y())).map(WorldText::text).toList();
    }
}
