// Stand-in for Minecraft 1.21.1's QuartPos: plain, only the members the mod calls.
package net.minecraft.core;

/** Biome coordinates: one quart is 4 blocks. */
public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
    public static int toBlock(int quart) { return quart << 2; }
}
