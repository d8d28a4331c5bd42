// Stand-in for Minecraft 1.21.1's LevelHeightAccessor: plain, only the members the mod calls.
package net.minecraft.world.level;

/** The overworld's build height: -64 up to 319. */
public interface LevelHeightAccessor {
    default int getMinBuildHeight() { return -64; }

    /** One above the highest buildable Y. */
    default int getMaxBuildHeight() { return 320; }
}
