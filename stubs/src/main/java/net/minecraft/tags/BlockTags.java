// Stand-in for Minecraft 1.21.1's BlockTags: plain, only the tags the mod names (contents bound in Blocks).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Declares twelve of Minecraft's block tag keys, built the way the real class builds them; the
 * real class has many more.
 */
public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
