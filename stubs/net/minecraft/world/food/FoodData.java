// Stand-in for Minecraft's FoodData: hunger and saturation.
package net.minecraft.world.food;

/**
 * Unlike Minecraft's FoodData, this one has no exhaustion or tick, so food changes only through
 * eat and setFoodLevel.
 */
public final class FoodData {
    private int foodLevel = 20;
    private float saturation = 5;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { foodLevel = Math.max(0, Math.min(20, v)); }
    public float getSaturationLevel() { return saturation; }
    public boolean needsFood() { return foodLevel < 20; }
    /** Sprinting needs more than 6 food points. */
    public boolean hasEnoughFood() { return foodLevel > 6; }

    public void eat(int nutrition, float saturationModifier) {
        setFoodLevel(foodLevel + nutrition);
        saturation = Math.min(foodLevel, saturation + nutrition * saturationModifier * 2);
    }
}
