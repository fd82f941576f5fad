// Stand-in for SkyHanni's PlaySoundEvent: a sound played in the world.
package at.hannibal2.skyhanni.events;

import at.hannibal2.skyhanni.utils.LorenzVec;

public final class PlaySoundEvent {
    private final String soundName;
    private final LorenzVec location;
    private final float pitch;
    private final float volume;
    /**
     * A run passes this in; SkyHanni works the distance out from location and the player's
     * position.
     */
    private final double distanceToPlayer;

    public PlaySoundEvent(String soundName, LorenzVec location, float pitch, float volume, double distanceToPlayer) {
        this.soundName = soundName;
        this.location = location;
        this.pitch = pitch;
        this.volume = volume;
        this.distanceToPlayer = distanceToPlayer;
    }

    public String getSoundName() {
        return soundName;
    }

    public LorenzVec getLocation() {
        return location;
    }

    public float getPitch() {
        return pitch;
    }

    public float getVolume() {
        return volume;
    }

    public double getDistanceToPlayer() {
        return distanceToPlayer;
    }
}
