// Stand-in for Minecraft 1.21.1's LevelLightEngine: plain, only the members the mod calls.
package net.minecraft.world.level.lighting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/** The stand-in keeps no light values: it only collects the positions asked to be relit. */
public class LevelLightEngine {
    private final Set<BlockPos> pending = ConcurrentHashMap.newKeySet();

    public void checkBlock(BlockPos pos) { pending.add(pos.immutable()); }

    /** Handles the collected checks; returns how many there were. */
    public int runLightUpdates() {
        int n = pending.size();
        pending.clear();
        return n;
    }
}
