// Stand-in for Minecraft 1.21.1's Biome: plain, only what the stand-in terrain needs.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.block.Block;

/** Surface blocks and trees of a biome; log null means no trees. */
public class Biome {
    private final Block top;
    private final Block filler;
    private final Block log;
    private final Block leaves;
    private final int treesPerChunk;

    public Biome(Block top, Block filler, Block log, Block leaves, int treesPerChunk) {
        this.top = top;
        this.filler = filler;
        this.log = log;
        this.leaves = leaves;
        this.treesPerChunk = treesPerChunk;
    }

    public Block topBlock() { return top; }
    public Block fillerBlock() { return filler; }
    public Block treeLog() { return log; }
    public Block treeLeaves() { return leaves; }
    public int treesPerChunk() { return treesPerChunk; }
}
