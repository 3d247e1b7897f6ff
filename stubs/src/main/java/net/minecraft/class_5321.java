// Stand-in for Minecraft's RegistryKey (intermediary class_5321): not the game; lets GarreRa's code run here.
package net.minecraft;

public record class_5321<T>(class_2960 value) {
    public class_2960 method_29177() {
        return value;
    }
}
