// Stand-in for Minecraft 1.21.1's ChunkAccess: plain, only the members the mod calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A 16x16 column of blocks from y -64 to 319, stored in 16-high sections of ids into one shared
 * palette (a section stays a single id until it holds two kinds of block), with its heightmaps,
 * the structure starts that begin here and references to those whose box covers it.
 */
public class ChunkAccess {
    /**
     * This stub fixes the overworld range, while Minecraft's chunks take it from their level.
     */
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    private static volatile BlockState[] palette = {Blocks.AIR.defaultBlockState()};
    private static final Map<BlockState, Integer> IDS = new ConcurrentHashMap<>(Map.of(Blocks.AIR.defaultBlockState(), 0));
    private static final Heightmap.Types[] KEPT = {Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.MOTION_BLOCKING};

    private final ChunkPos pos;
    private final short[] uniform = new short[HEIGHT / 16];
    private final short[][] sections = new short[HEIGHT / 16][];
    /** First free Y per kept heightmap and column (x + z * 16). */
    private final int[][] heights = new int[KEPT.length][256];
    private final Map<Structure, StructureStart> starts = new ConcurrentHashMap<>();
    private final Map<Structure, LongSet> references = new ConcurrentHashMap<>();

    public ChunkAccess(ChunkPos pos) {
        this.pos = pos;
        for (int[] h : heights) java.util.Arrays.fill(h, MIN_Y);
    }

    public ChunkPos getPos() { return pos; }

    public BlockState getBlockState(BlockPos p) {
        int y = p.getY() - MIN_Y;
        if (y < 0 || y >= HEIGHT) return Blocks.VOID_AIR.defaultBlockState();
        short[] s = sections[y >> 4];
        return palette[s == null ? uniform[y >> 4] : s[index(p.getX(), y, p.getZ())]];
    }

    /** Sets the block at a position inside this chunk and keeps the heightmaps; returns the old state. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        int y = p.getY() - MIN_Y;
        if (y < 0 || y >= HEIGHT) return state;
        BlockState old = getBlockState(p);
        short id = (short) idOf(state);
        int si = y >> 4;
        if (sections[si] == null) {
            if (uniform[si] == id) return old;
            short[] s = new short[4096];
            java.util.Arrays.fill(s, uniform[si]);
            sections[si] = s;
        }
        sections[si][index(p.getX(), y, p.getZ())] = id;
        updateHeights(p.getX() & 15, p.getY(), p.getZ() & 15, state);
        return old;
    }

    /** Turns sections holding a single kind of block back into one id (after generation). */
    public void compact() {
        for (int i = 0; i < sections.length; i++) {
            short[] s = sections[i];
            if (s == null) continue;
            boolean same = true;
            for (short v : s) if (v != s[0]) { same = false; break; }
            if (same) { uniform[i] = s[0]; sections[i] = null; }
        }
    }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    private static int idOf(BlockState state) {
        Integer id = IDS.get(state);
        if (id != null) return id;
        synchronized (IDS) {
            return IDS.computeIfAbsent(state, s -> {
                BlockState[] next = java.util.Arrays.copyOf(palette, palette.length + 1);
                next[next.length - 1] = s;
                palette = next;
                return next.length - 1;
            });
        }
    }

    private void updateHeights(int lx, int y, int lz, BlockState state) {
        int col = lx + lz * 16;
        for (int t = 0; t < KEPT.length; t++) {
            if (KEPT[t].isOpaque(state)) {
                if (y + 1 > heights[t][col]) heights[t][col] = y + 1;
            } else if (y + 1 == heights[t][col]) {
                int yy = y - 1;
                while (yy >= MIN_Y && !KEPT[t].isOpaque(getBlockState(new BlockPos(pos.getMinBlockX() + lx, yy, pos.getMinBlockZ() + lz)))) yy--;
                heights[t][col] = yy + 1;
            }
        }
    }

    private static int kept(Heightmap.Types type) {
        return switch (type) {
            // The _WG kinds share their final kind's map here; Minecraft keeps them as separate
            // heightmaps.
            case WORLD_SURFACE, WORLD_SURFACE_WG -> 0;
            case OCEAN_FLOOR, OCEAN_FLOOR_WG -> 1;
            case MOTION_BLOCKING -> 2;
        };
    }

    /** The Y of the highest block that counts for the heightmap (MIN_Y - 1 for none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heights[kept(type)][(x & 15) + (z & 15) * 16] - 1;
    }

    public Map<Structure, StructureStart> getAllStarts() { return starts; }
    public Map<Structure, LongSet> getAllReferences() { return references; }
    public StructureStart getStartForStructure(Structure structure) { return starts.get(structure); }

    public void setStartForStructure(Structure structure, StructureStart start) { starts.put(structure, start); }

    public void addReferenceForStructure(Structure structure, long startChunk) {
        references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
    }
}
