// Stand-in for Minecraft 1.21.1's Heightmap: plain, only the members the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    /**
     * Which blocks count: WORLD_SURFACE any non-air block; MOTION_BLOCKING solid blocks, leaves
     * and fluids; OCEAN_FLOOR solid blocks only (not water, not leaves).
     * The _WG kinds mean the same during generation.
     */
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING;

        /**
         * Takes the state directly; Minecraft's isOpaque returns a predicate instead.
         */
        public boolean isOpaque(BlockState state) {
            Block.Kind k = state.getBlock().kind();
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> k != Block.Kind.AIR;
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> k == Block.Kind.SOLID;
                case MOTION_BLOCKING -> k == Block.Kind.SOLID || k == Block.Kind.LEAVES || k == Block.Kind.FLUID;
            };
        }
    }
}
