// Stand-in for Minecraft's HungerManager (intermediary class_1702): not the game; lets GarreRa's code run here.
package net.minecraft;

public class class_1702 {
    public int foodLevel = 20;

    public int method_7586() {
        return foodLevel;
    }
}
