// Stand-in for Fabric Loader's ClientModInitializer: not Fabric; lets GarreRa's code run here.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
