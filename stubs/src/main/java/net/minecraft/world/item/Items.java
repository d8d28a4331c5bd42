// Stand-in for Minecraft 1.21.1's Items: plain, only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    static {
        Blocks.bootstrap();
    }

    public static final Item AIR = Blocks.AIR.asItem();
}
