// Stand-in for Minecraft 1.21.1's PrimaryLevelData: plain, the overworld's spawn and initialized flag.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public class PrimaryLevelData implements ServerLevelData {
    private volatile BlockPos spawn;
    private volatile boolean initialized;

    public PrimaryLevelData(BlockPos spawn) {
        this.spawn = spawn;
    }

    @Override public BlockPos getSpawnPos() { return spawn; }
    /**
     * Drops the angle, which Minecraft stores.
     */
    @Override public void setSpawn(BlockPos pos, float angle) { this.spawn = pos; }
    @Override public void setInitialized(boolean initialized) { this.initialized = initialized; }
}
