// Stand-in for Minecraft 1.21.1's SoundManager: plain, there is no audio, so a play is taken and dropped.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
    }
}
