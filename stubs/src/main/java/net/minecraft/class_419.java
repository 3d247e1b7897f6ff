// Stand-in for Minecraft's DisconnectedScreen (intermediary class_419): not the game; shows why the client
// was disconnected.
package net.minecraft;

public class class_419 extends class_437 {
    private final class_437 parent;
    private final class_9812 field_52131;

    public class_419(class_437 parent, class_2561 title, class_9812 info) {
        super(title);
        this.parent = parent;
        this.field_52131 = info;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_52131.comp_2853(), field_22789 / 2, field_22790 / 2, 0xFFFFFFFF);
    }
}
