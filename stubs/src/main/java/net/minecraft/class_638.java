// Stand-in for Minecraft's ClientWorld (intermediary class_638): not the game; a world with one dimension and one biome.
package net.minecraft;

import java.util.Optional;

public class class_638 {
    private final class_5321<Object> dimension;
    private final class_5321<Object> biome;

    public class_638(String dimension, String biome) {
        this.dimension = new class_5321<>(class_2960.method_60655("minecraft", dimension));
        this.biome = new class_5321<>(class_2960.method_60655("minecraft", biome));
    }

    public class_5321<Object> method_27983() {
        return dimension;
    }

    /**
     * Every position gives the same biome here; Minecraft's world looks it up by position.
     */
    public class_6880<Object> method_23753(class_2338 pos) {
        return () -> Optional.of(biome);
    }
}
