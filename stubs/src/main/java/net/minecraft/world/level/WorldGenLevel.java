// Stand-in for Minecraft 1.21.1's WorldGenLevel: plain, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel getLevel();

    long getSeed();
}
