// Stand-in for Minecraft's MultiplayerScreen (intermediary class_500): not the game; lets GarreRa's code run here.
package net.minecraft;

public class class_500 extends class_437 {
    /**
     * The parent is dropped here; Minecraft's screen keeps it to return there.
     */
    public class_500(class_437 parent) {
        super(class_2561.method_43470("Play Multiplayer"));
    }
}
