/*
 * Checks that MinecraftTerrainSampler gives the same height at (-334, -432) before and after the
 * chunk holding it is loaded. The shifts by 4 turn the block coordinates into chunk (-21, -27).
 */
package com.quameto.pathfinding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftTerrainSamplerTest {

    @Test
    void heightIsTheSameFirstFreeYWhetherTheChunkIsLoadedOrNot(@TempDir Path dir) {
        ServerLevel level = new MinecraftServer(dir, 1).overworld();
        int unloaded = new MinecraftTerrainSampler(level).getHeight(-334, -432);
        level.getChunk(-334 >> 4, -432 >> 4);
        assertEquals(unloaded, new MinecraftTerrainSampler(level).getHeight(-334, -432));
    }
}
