// Stand-in for Minecraft 1.21.1's LevelAccessor: plain, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** A world of blocks the mod reads and writes. */
public interface LevelAccessor extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    /** Flags are accepted and ignored (no neighbour updates or clients here). */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** The first free Y of that heightmap at the column. */
    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    ChunkAccess getChunk(int chunkX, int chunkZ);
}
