/*
 * Holds a tank mob's last position, name, level and health. update refreshes these and clears
 * missingSinceMs, keeping the previous level when the new one is zero or negative.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import net.minecraft.world.phys.Vec3;

final class TrackedTank {
    Vec3 lastPosition;
    long firstSeenMs;
    long lastSeenMs;
    long missingSinceMs;
    String name;
    int level;
    float lastHealth;

    TrackedTank(Vec3 position, long now, String name, int level, float health) {
        this.lastPosition = position;
        this.firstSeenMs = now;
        this.lastSeenMs = now;
        this.name = name;
        this.level = level;
        this.lastHealth = health;
    }

    void update(Vec3 position, long now, String currentName, int currentLevel, float health) {
        lastPosition = position;
        lastSeenMs = now;
        missingSinceMs = 0L;
        name = currentName;
        if (currentLevel > 0) {
            level = currentLevel;
        }
        lastHealth = health;
    }
}
