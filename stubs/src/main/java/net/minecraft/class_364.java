// Stand-in for Minecraft's Element (intermediary class_364): not the game; lets GarreRa's code run here.
package net.minecraft;

public interface class_364 {
}
