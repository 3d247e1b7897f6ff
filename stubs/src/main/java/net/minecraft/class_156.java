// Stand-in for Minecraft's Util (intermediary class_156): not the game; opening a link keeps and prints it.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_156 {
    public static final List<String> openedLinks = new CopyOnWriteArrayList<>();
    private static final class_158 OS = new class_158();

    public static class_158 method_668() {
        return OS;
    }

    public static class class_158 {
        public void method_670(String url) {
            openedLinks.add(url);
            System.out.println("[game] open link: " + url);
        }
    }
}
