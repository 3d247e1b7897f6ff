// Stand-in for Minecraft's ConfirmScreen (intermediary class_410): not the game; lets GarreRa's code run here.
package net.minecraft;

public class class_410 extends class_437 {
    public class_410(class_2561 title) {
        super(title);
    }
}
