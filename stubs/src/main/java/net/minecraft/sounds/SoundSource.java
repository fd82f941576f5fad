// Stand-in for Minecraft's SoundSource: the volume categories of the sound options.
package net.minecraft.sounds;

public enum SoundSource {
    HOSTILE
}
