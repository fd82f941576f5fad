// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.food.FoodData;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    /** The player's own inventory menu; containerMenu is it unless a run opens a container's menu. */
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu(new SimpleContainer(0), inventory);
    /**
     * inventoryMenu holds only the 36 inventory slots, without the crafting and armour slots of
     * Minecraft's inventory menu.
     */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final FoodData foodData = new FoodData();
    public int experienceLevel;

    public FoodData getFoodData() {
        return foodData;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
