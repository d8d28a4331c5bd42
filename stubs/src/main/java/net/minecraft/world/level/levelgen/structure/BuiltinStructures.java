// Stand-in for Minecraft 1.21.1's BuiltinStructures: plain, the structures of the stand-in overworld.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public final class BuiltinStructures {
    private BuiltinStructures() {}

    private static final Structure.Placement VILLAGES = new Structure.Placement(34, 8, 10387312, 1f);

    /**
     * The game's BuiltinStructures holds only resource keys, and its structures are data-pack
     * entries under Registries.STRUCTURE rather than built-in objects made here.
     */
    public static final Structure VILLAGE_PLAINS = village("village_plains", Biomes.PLAINS, Blocks.OAK_PLANKS, Blocks.DIRT_PATH);
    public static final Structure VILLAGE_DESERT = village("village_desert", Biomes.DESERT, Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE);
    public static final Structure VILLAGE_SAVANNA = village("village_savanna", Biomes.SAVANNA, Blocks.ACACIA_PLANKS, Blocks.DIRT_PATH);
    public static final Structure VILLAGE_TAIGA = village("village_taiga", Biomes.TAIGA, Blocks.SPRUCE_PLANKS, Blocks.GRAVEL);
    public static final Structure VILLAGE_SNOWY = village("village_snowy", Biomes.SNOWY_PLAINS, Blocks.SPRUCE_PLANKS, Blocks.GRAVEL);
    public static final Structure PILLAGER_OUTPOST = register("pillager_outpost", new Structure(new Structure.Placement(32, 8, 165745296, 0.5f),
            Set.of(Biomes.PLAINS, Biomes.DESERT, Biomes.SAVANNA, Biomes.TAIGA, Biomes.SNOWY_PLAINS), false, Blocks.DARK_OAK_PLANKS, null, 7, 12, 7));
    public static final Structure SWAMP_HUT = register("swamp_hut", new Structure(new Structure.Placement(32, 8, 14357620, 1f),
            Set.of(Biomes.SWAMP), false, Blocks.SPRUCE_PLANKS, null, 5, 5, 7));
    public static final Structure DESERT_PYRAMID = register("desert_pyramid", new Structure(new Structure.Placement(32, 8, 14357617, 1f),
            Set.of(Biomes.DESERT), false, Blocks.SANDSTONE, null, 15, 9, 15));

    static {
        // In the game this tag and the village template pools come from data packs, and those
        // pools hold many jigsaw elements rather than three houses built in code.
        BuiltInRegistries.STRUCTURE.bindTag(TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village")),
                VILLAGE_PLAINS, VILLAGE_DESERT, VILLAGE_SAVANNA, VILLAGE_TAIGA, VILLAGE_SNOWY);
        pool("plains", Blocks.OAK_PLANKS);
        pool("desert", Blocks.CUT_SANDSTONE);
        pool("savanna", Blocks.ACACIA_PLANKS);
        pool("taiga", Blocks.SPRUCE_PLANKS);
        pool("snowy", Blocks.SPRUCE_PLANKS);
    }

    /** Makes sure every structure and template pool is registered; BuiltInRegistries calls it. */
    public static void bootstrap() {}

    private static Structure village(String id, ResourceKey<Biome> biome, Block wall, Block street) {
        return register(id, new Structure(VILLAGES, Set.of(biome), true, wall, street, 0, 0, 0));
    }

    private static Structure register(String id, Structure s) {
        return Registry.register(BuiltInRegistries.STRUCTURE, ResourceLocation.withDefaultNamespace(id), s);
    }

    /** minecraft:village/<style>/houses: a small, a long and a large plain house. */
    private static void pool(String style, Block wall) {
        Registry.register(BuiltInRegistries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace("village/" + style + "/houses"),
                new StructureTemplatePool(List.of(new StructurePoolElement(5, 5, 5, wall),
                        new StructurePoolElement(7, 5, 5, wall), new StructurePoolElement(7, 6, 9, wall))));
    }
}
