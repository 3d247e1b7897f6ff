// Stand-in for Minecraft's RegistryEntry (intermediary class_6880): not the game; lets GarreRa's code run here.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    Optional<class_5321<T>> method_40230();
}
