// Stand-in for Skyblocker's StatusBarTracker: health, mana, defense and speed read from the action
// bar; a run sets the fields.
package de.hysky.skyblocker.skyblock;

public final class StatusBarTracker {
    public static volatile Resource health = new Resource(100, 100, 0);
    public static volatile Resource mana = new Resource(100, 100, 0);
    public static volatile Resource speed = new Resource(100, 400, 0);
    public static volatile int defense;
    public static volatile boolean manaEstimated;

    private StatusBarTracker() {
    }

    public static Resource getHealth() {
        return health;
    }

    public static Resource getMana() {
        return mana;
    }

    public static Resource getSpeed() {
        return speed;
    }

    public static int getDefense() {
        return defense;
    }

    public static boolean isManaEstimated() {
        return manaEstimated;
    }

    public record Resource(int value, int max, int overflow) {
    }
}
