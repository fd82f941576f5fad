package me.fenletro.skyblockcompanion.api.scoreboard;

import net.minecraft.resources.Identifier;

/** Handle for an active scoreboard data provider registration. */
public interface ScoreboardDataRegistration extends AutoCloseable {
    Identifier id();

    String root();

    void invalidate();

    ScoreboardProviderStatus status();

    boolean isRegistered();

    /**
     * Declared without throws, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
