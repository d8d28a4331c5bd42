// Stand-in for Minecraft 1.21.1's LevelChunk: plain, only the members the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk of a server level (the same storage as ChunkAccess; loaded once its features ran). */
public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos) {
        // Takes only the position; Minecraft's constructor also takes the level.
        super(pos);
    }
}
