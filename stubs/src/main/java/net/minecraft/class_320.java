// Stand-in for Minecraft's Session (intermediary class_320): not the game; lets GarreRa's code run here.
package net.minecraft;

public record class_320(String username) {
    public String method_1676() {
        return username;
    }
}
