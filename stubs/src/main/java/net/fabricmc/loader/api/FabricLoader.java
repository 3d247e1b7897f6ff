// Stand-in for Fabric Loader's FabricLoader: not Fabric; standin.Loader is the instance.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return standin.Loader.instance;
    }

    Path getGameDir();

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();
}
