// Stand-in for Minecraft's ClickEvent (intermediary class_2558): not the game; lets GarreRa's code run here.
package net.minecraft;

public class class_2558 {
    private final class_2559 action;

    /**
     * Drops value, which the game's ClickEvent keeps and returns.
     */
    public class_2558(class_2559 action, String value) {
        this.action = action;
    }

    public class_2559 method_10845() {
        return action;
    }

    public enum class_2559 {
        field_11749
    }
}
