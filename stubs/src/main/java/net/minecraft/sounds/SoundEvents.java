// Stand-in for Minecraft 1.21.1's SoundEvents: plain, only the members the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(ResourceLocation.withDefaultNamespace("ui.button.click"));
}
