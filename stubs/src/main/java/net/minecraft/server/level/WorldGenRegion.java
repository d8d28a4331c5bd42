// Stand-in for Minecraft 1.21.1's WorldGenRegion: plain, the world a generating chunk's steps see.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Reads and writes the generating chunk, and the other chunks as generated (without loading them). */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }

    /**
     * Reaches any chunk, unlike Minecraft's region, limited to nearby chunks.
     */
    @Override public ChunkAccess getChunk(int x, int z) {
        return center.getPos().x == x && center.getPos().z == z ? center : level.getChunkSource().getGeneratedChunk(x, z);
    }

    @Override public Holder<Biome> getBiome(BlockPos pos) { return level.getBiome(pos); }
}
