// Stand-in for Minecraft's DisconnectionInfo (intermediary class_9812): not the game; lets GarreRa's code run here.
package net.minecraft;

/**
 * Only the reason is kept; Minecraft's also carries optional report details.
 */
public record class_9812(class_2561 comp_2853) {
}
