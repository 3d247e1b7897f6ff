/*
 * Mixin accessor that exposes the disconnected screen's private field_52131 through
 * garrera$getInfo.
 */
package com.garrera.mod.mixin;

import net.minecraft.class_419;
import net.minecraft.class_9812;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_419.class)
public interface DisconnectedScreenAccessor {
    @Accessor("field_52131")
    class_9812 garrera$getInfo();
}
