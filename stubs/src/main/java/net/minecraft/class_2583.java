// Stand-in for Minecraft's Style (intermediary class_2583): not the game; lets GarreRa's code run here.
package net.minecraft;

public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null);
    private final class_2558 clickEvent;

    private class_2583(class_2558 clickEvent) {
        this.clickEvent = clickEvent;
    }

    public class_2558 method_10970() {
        return clickEvent;
    }
}
