// Stand-in for Minecraft 1.21.1's FeatureConfiguration: plain, only the members the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

/** The settings a configured feature hands to its Feature. */
public interface FeatureConfiguration {
}
