// Stand-in for Minecraft 1.21.1's SlabType: plain, only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
