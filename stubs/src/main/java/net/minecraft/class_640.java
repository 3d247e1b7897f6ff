// Stand-in for Minecraft's PlayerListEntry (intermediary class_640): not the game; lets GarreRa's code run here.
package net.minecraft;

import java.util.UUID;

public record class_640(UUID uuid, int latency) {
    public int method_2959() {
        return latency;
    }
}
