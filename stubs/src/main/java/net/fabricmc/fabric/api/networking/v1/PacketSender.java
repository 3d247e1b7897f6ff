// Stand-in for Fabric API's PacketSender: not Fabric; lets GarreRa's code run here.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Fabric's PacketSender has send methods; this stub has none.
 */
public interface PacketSender {
}
