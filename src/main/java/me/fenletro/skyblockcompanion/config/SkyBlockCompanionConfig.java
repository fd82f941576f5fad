/*
 * Groups every feature's config object as a public field with a default instance, so a newly
 * created root is a complete default config. sanitize() goes through the sections in a fixed
 * order. It replaces each missing section with a fresh default before asking that section to
 * repair itself. A file that leaves a section out therefore still loads into a usable root.
 */
package me.fenletro.skyblockcompanion.config;

import me.fenletro.skyblockcompanion.feature.entityhighlighter.EntityHighlighterConfig;

/**
 * The root of config/skyblockcompanion.json: one public field per feature section.
 */
public final class SkyBlockCompanionConfig {
    public SoulConfig soul = new SoulConfig();
    public ScoreboardConfig scoreboard = new ScoreboardConfig();
    public EntityHighlighterConfig entityHighlighter = new EntityHighlighterConfig();
    public HudTextConfig hudText = new HudTextConfig();
    public DragonLairConfig dragonLair = new DragonLairConfig();
    public CrystalNucleusConfig crystalNucleus = new CrystalNucleusConfig();
    public ProgressionConfig progression = new ProgressionConfig();
    public ShardConfig shards = new ShardConfig();

    /** Repairs every section in place after a load. */
    public void sanitize() {
        // Each section is replaced before its sanitize() runs, because calling sanitize() on null
        // would throw.
        soul = soul == null ? new SoulConfig() : soul;
        soul.sanitize();
        scoreboard = scoreboard == null ? new ScoreboardConfig() : scoreboard;
        scoreboard.sanitize();
        entityHighlighter = entityHighlighter == null ? new EntityHighlighterConfig() : entityHighlighter;
        entityHighlighter.sanitize();
        hudText = hudText == null ? new HudTextConfig() : hudText;
        hudText.sanitize();
        dragonLair = dragonLair == null ? new DragonLairConfig() : dragonLair;
        dragonLair.sanitize();
        crystalNucleus = crystalNucleus == null ? new CrystalNucleusConfig() : crystalNucleus;
        crystalNucleus.sanitize();
        progression = progression == null ? new ProgressionConfig() : progression;
        progression.sanitize();
        shards = shards == null ? new ShardConfig() : shards;
        shards.sanitize();
    }
}
