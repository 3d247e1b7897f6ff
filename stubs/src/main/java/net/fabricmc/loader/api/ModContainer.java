// Stand-in for Fabric Loader's ModContainer: not Fabric; lets GarreRa's code run here.
package net.fabricmc.loader.api;

import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    Optional<ModContainer> getContainingMod();

    ModOrigin getOrigin();
}
