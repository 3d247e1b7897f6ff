// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): not the game; the local player.
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_1297 {
    public int field_7520;
    public float health = 20.0F;
    public String gameMode = "survival";
    private final class_1702 hunger = new class_1702();

    public class_746(String name, UUID uuid) {
        super(name, uuid);
    }

    public float method_6032() {
        return health;
    }

    public float method_6063() {
        // Fixed at 20; the game takes maximum health from a changeable attribute.
        return 20.0F;
    }

    public boolean method_7325() {
        return gameMode.equals("spectator");
    }

    public boolean method_7337() {
        return gameMode.equals("creative");
    }

    public boolean method_7294() {
        return !gameMode.equals("adventure") && !method_7325();
    }

    public class_1702 method_7344() {
        return hunger;
    }
}
