// Stand-in for Minecraft's PacketDecoder (intermediary class_9141): not the game; lets GarreRa's code run here.
package net.minecraft;

@FunctionalInterface
public interface class_9141<B, T> {
    T decode(B buf);
}
