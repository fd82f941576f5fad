// Stand-in for Minecraft's container menu: its slots, first the container's rows of nine, then the player's inventory.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    /** A chest-like menu: the container's slots in rows of nine, then the player's 36 slots below. */
    public AbstractContainerMenu(Container container, Inventory playerInventory) {
        int rows = (container.getContainerSize() + 8) / 9;
        for (int i = 0; i < container.getContainerSize(); i++) {
            slots.add(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }
        // Hotbar slots 0-8 are added first, though drawn at the bottom; Minecraft's chest menu
        // lists rows 9-35 before the hotbar.
        for (int i = 0; i < 36; i++) {
            int row = i < 9 ? 3 : (i - 9) / 9;
            slots.add(new Slot(playerInventory, i, 8 + i % 9 * 18, rows * 18 + 31 + row * 18 + (i < 9 ? 4 : 0)));
        }
    }
}
