// Stand-in for Minecraft 1.21.1's ServerLevelData: plain, only the members the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface ServerLevelData extends LevelData {
    void setSpawn(BlockPos pos, float angle);

    /** Marks the world's spawn as chosen. */
    void setInitialized(boolean initialized);
}
