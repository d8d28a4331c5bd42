// Stand-in for Minecraft 1.21.1's SoundEvent: plain, only the members the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
}
