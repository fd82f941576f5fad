// Stand-in for Minecraft's Options: the sound volumes the player set (1.0 unless a run sets one).
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final Map<SoundSource, Float> soundVolumes = new EnumMap<>(SoundSource.class);

    public float getSoundSourceVolume(SoundSource source) {
        return soundVolumes.getOrDefault(source, 1.0F);
    }
}
