// Replacement for RotaCore's RegionalGrid, written from its callers in this mod.
package com.rotacore.world.zoning;

import java.util.SplittableRandom;

/** The world split into square cells of cellSizeChunks chunks; cell (0,0) starts at block (0,0). */
public final class RegionalGrid {
    private RegionalGrid() {}

    /** The village point lies in the middle half of the cell, chosen from the seed and the cell only. */
    public static RegionalCell getCell(long seed, int cellX, int cellZ, int cellSizeChunks) {
        int size = cellSizeChunks * 16;
        int margin = size / 4;
        SplittableRandom random = new SplittableRandom(seed ^ (cellX * 341873128712L) ^ (cellZ * 132897987541L));
        int x = cellX * size + margin + random.nextInt(size - 2 * margin);
        int z = cellZ * size + margin + random.nextInt(size - 2 * margin);
        return new RegionalCell(x, z);
    }
}
