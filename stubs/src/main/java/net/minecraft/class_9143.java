// Stand-in for Minecraft's ValueFirstEncoder (intermediary class_9143): not the game; lets GarreRa's code run here.
package net.minecraft;

@FunctionalInterface
public interface class_9143<B, T> {
    void encode(T value, B buf);
}
