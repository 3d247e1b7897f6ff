// Stand-in for Minecraft's ResourcePackProfile (intermediary class_3288): not the game; lets GarreRa's code run here.
package net.minecraft;

public record class_3288(String id, String displayName, String description) {
    public String method_14463() {
        return id;
    }

    public class_2561 method_14457() {
        return class_2561.method_43470(displayName);
    }

    public class_2561 method_14459() {
        return class_2561.method_43470(description);
    }
}
