// Stand-in for Minecraft 1.21.1's Feature: plain, only the members the mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A world-generation step run on each new chunk when a biome modifier adds it. */
public abstract class Feature<FC extends FeatureConfiguration> {
    /** The codec reads configurations in the game; the stand-in only knows NoneFeatureConfiguration. */
    public Feature(Codec<FC> configCodec) {
    }

    /**
     * Ignores the codec; Minecraft's Feature keeps it.
     */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
