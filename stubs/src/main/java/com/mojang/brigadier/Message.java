// Stand-in for Brigadier's Message (a library that the game ships): not the library; lets GarreRa's code run here.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
