// Stand-in for Minecraft's MutableText (intermediary class_5250): not the game; a literal text with no siblings.
package net.minecraft;

import java.util.List;

/**
 * getString gives only the literal, since this stub never holds siblings; in Minecraft it also
 * appends the siblings' text.
 */
public class class_5250 implements class_2561 {
    private final String literal;

    class_5250(String literal) {
        this.literal = literal;
    }

    @Override
    public String getString() {
        return literal;
    }

    @Override
    public class_2583 method_10866() {
        return class_2583.field_24360;
    }

    @Override
    public List<class_2561> method_10855() {
        return List.of();
    }
}
