// Stand-in for Minecraft's TextRenderer (intermediary class_327): not the game; class_332 draws the text itself.
package net.minecraft;

public class class_327 {
}
