// Stand-in for Minecraft's PacketEncoder (intermediary class_9142): not the game; lets GarreRa's code run here.
package net.minecraft;

@FunctionalInterface
public interface class_9142<B, T> {
    void encode(B buf, T value);
}
