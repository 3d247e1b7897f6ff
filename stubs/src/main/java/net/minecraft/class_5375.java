// Stand-in for Minecraft's PackScreen (intermediary class_5375): not the game; packs are switched on or off,
// Done saves options.txt and applies them, Cancel does neither.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5375 extends class_437 {
    private final class_437 parent;
    private List<String> selected;

    public class_5375(class_437 parent) {
        super(class_2561.method_43470("Select Resource Packs"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        class_315 options = field_22787.field_1690;
        if (selected == null) {
            selected = new ArrayList<>(options.field_1887);
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> {
            options.field_1887 = new ArrayList<>(selected);
            options.write();
            field_22787.method_1520().apply(selected);
            field_22787.method_1507(parent);
        }).method_46434(field_22789 / 2 + 4, field_22790 - 48, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 154, field_22790 - 48, 150, 20).method_46431());
    }

    /** Switches a pack (its id, such as file/name.zip) on or off. */
    public void select(String id, boolean enabled) {
        selected.remove(id);
        if (enabled) {
            selected.add(id);
        }
    }
}
