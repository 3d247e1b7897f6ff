// Stand-in for Minecraft's Screen (intermediary class_437): not the game; keeps its buttons, which the
// stand-in game can press by label, and draws them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final class_2561 title;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    void open(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = new class_327();
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    /**
     * Draws only the buttons among the children and no background, whereas the game draws the
     * screen background and then every drawable widget.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) {
            if (child instanceof class_4185 button) {
                button.render(context);
            }
        }
    }

    public boolean method_25422() {
        return true;
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public class_2561 method_25440() {
        return title;
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    /** Presses the button with this label, as a player clicks it. */
    public void press(String label) {
        children.stream()
                .filter(child -> child instanceof class_4185 button && button.label().equals(label))
                .map(class_4185.class::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no button " + label + " on " + title.getString()))
                .press();
    }
}
