// Stand-in for Minecraft's chest-style ContainerScreen, which a run opens with the container the server sent.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    /**
     * Minecraft's constructor takes a chest menu and the player inventory; this one takes any
     * menu.
     */
    public ContainerScreen(AbstractContainerMenu menu, Component title) {
        super(menu, title);
    }
}
