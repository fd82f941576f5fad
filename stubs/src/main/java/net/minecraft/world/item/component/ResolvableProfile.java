// Stand-in for Minecraft's ResolvableProfile: the player profile on a player-head item.
package net.minecraft.world.item.component;

import java.util.Optional;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile partialProfile) {
    public Optional<String> name() {
        return Optional.ofNullable(partialProfile.name());
    }
}
