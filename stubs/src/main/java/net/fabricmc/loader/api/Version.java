// Stand-in for Fabric Loader's Version: not Fabric; lets GarreRa's code run here.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
