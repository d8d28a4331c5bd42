// Stand-in for Minecraft 1.21.1's SimpleSoundInstance: plain, a sound to play with its pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float pitch) {
    /** A user-interface sound (button clicks), heard at full volume wherever the player is. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        // No volume is kept; Minecraft's forUI plays the sound at volume 0.25.
        return new SimpleSoundInstance(sound, pitch);
    }
}
