// Stand-in for Minecraft's FoodData: the player's hunger level, a plain field a run sets.
package net.minecraft.world.food;

public class FoodData {
    public int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
