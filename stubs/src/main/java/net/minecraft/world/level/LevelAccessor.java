// Stand-in for Minecraft 1.21.1's LevelAccessor: plain, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** A world of blocks the mod reads and writes, through the chunk that holds each block. */
public interface LevelAccessor extends LevelHeightAccessor {
    default BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** Flags are accepted and ignored (no neighbour updates or clients here). */
    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        // Always true, unlike Minecraft, which gives false for unchanged or out-of-world blocks.
        return true;
    }

    /** The first free Y of that heightmap at the column. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1;
    }

    Holder<Biome> getBiome(BlockPos pos);

    ChunkAccess getChunk(int chunkX, int chunkZ);

    /** Every chunk can be reached here: the stand-in makes a missing one on demand. */
    default boolean hasChunk(int chunkX, int chunkZ) { return true; }
}
