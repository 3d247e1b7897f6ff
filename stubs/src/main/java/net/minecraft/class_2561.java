// Stand-in for Minecraft's Text (intermediary class_2561): not the game; lets GarreRa's code run here.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.List;

public interface class_2561 extends Message {
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    class_2583 method_10866();

    List<class_2561> method_10855();
}
