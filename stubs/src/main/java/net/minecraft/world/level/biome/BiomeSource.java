// Stand-in for Minecraft 1.21.1's BiomeSource: plain, only the members the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;

/** Biomes of the stand-in overworld, by region (the height does not matter). */
public class BiomeSource {
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return BuiltInRegistries.BIOME.getHolder(
                sampler.noise().biome(QuartPos.toBlock(quartX), QuartPos.toBlock(quartZ))).orElseThrow();
    }
}
