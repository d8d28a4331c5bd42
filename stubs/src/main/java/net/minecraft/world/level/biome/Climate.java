// Stand-in for Minecraft 1.21.1's Climate: plain, only the members the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.RandomState;

public final class Climate {
    private Climate() {}

    /** The seeded noise the biome source reads; here it is the world's RandomState. */
    public record Sampler(RandomState noise) {
    }
}
