// Stand-in for Minecraft's LocalPlayer: system messages go to the host's chat log.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(String name) {
        this.name = Component.literal(name);
    }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().chatLog.add(message);
    }
}
