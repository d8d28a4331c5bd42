// Stand-in for Minecraft 1.21.1's NoneFeatureConfiguration: plain, only the members the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

public final class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final Codec<NoneFeatureConfiguration> CODEC = new Codec<>() {};

    private NoneFeatureConfiguration() {}
}
