// Stand-in for Minecraft 1.21.1's Biomes: plain, the biomes of the stand-in overworld with their tags.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.block.Blocks;

/**
 * Unlike Minecraft's class, which only names biome keys, this one registers a Biome object for
 * each key and binds the biome tags when the class loads.
 */
public final class Biomes {
    private Biomes() {}

    public static final ResourceKey<Biome> PLAINS = register("plains", new Biome(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.OAK_LOG, Blocks.OAK_LEAVES, 1));
    public static final ResourceKey<Biome> DESERT = register("desert", new Biome(Blocks.SAND, Blocks.SANDSTONE, null, null, 0));
    public static final ResourceKey<Biome> TAIGA = register("taiga", new Biome(Blocks.PODZOL, Blocks.DIRT, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 4));
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", new Biome(Blocks.SNOW_BLOCK, Blocks.DIRT, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 1));
    public static final ResourceKey<Biome> SAVANNA = register("savanna", new Biome(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.ACACIA_LOG, Blocks.ACACIA_LEAVES, 1));
    public static final ResourceKey<Biome> JUNGLE = register("jungle", new Biome(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 6));
    public static final ResourceKey<Biome> SWAMP = register("swamp", new Biome(Blocks.GRASS_BLOCK, Blocks.MUD, Blocks.OAK_LOG, Blocks.OAK_LEAVES, 2));
    public static final ResourceKey<Biome> BADLANDS = register("badlands", new Biome(Blocks.RED_SAND, Blocks.TERRACOTTA, null, null, 0));
    public static final ResourceKey<Biome> RIVER = register("river", new Biome(Blocks.SAND, Blocks.DIRT, null, null, 0));
    public static final ResourceKey<Biome> OCEAN = register("ocean", new Biome(Blocks.GRAVEL, Blocks.DIRT, null, null, 0));
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean", new Biome(Blocks.GRAVEL, Blocks.DIRT, null, null, 0));

    static {
        // Tag membership here is a fixed list, whereas in Minecraft it comes from data packs.
        tag(BiomeTags.IS_OVERWORLD, PLAINS, DESERT, TAIGA, SNOWY_PLAINS, SAVANNA, JUNGLE, SWAMP, BADLANDS, RIVER, OCEAN, DEEP_OCEAN);
        tag(BiomeTags.IS_OCEAN, OCEAN, DEEP_OCEAN);
        tag(BiomeTags.IS_DEEP_OCEAN, DEEP_OCEAN);
        tag(BiomeTags.IS_RIVER, RIVER);
        tag(BiomeTags.IS_BADLANDS, BADLANDS);
        tag(BiomeTags.IS_SAVANNA, SAVANNA);
        tag(BiomeTags.IS_JUNGLE, JUNGLE);
        tag(BiomeTags.IS_TAIGA, TAIGA);
    }

    /** Makes sure every biome is registered; BuiltInRegistries calls it. */
    public static void bootstrap() {}

    private static ResourceKey<Biome> register(String name, Biome biome) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.BIOME, id, biome);
        return ResourceKey.create(Registries.BIOME, id);
    }

    @SafeVarargs
    private static void tag(net.minecraft.tags.TagKey<Biome> tag, ResourceKey<Biome>... keys) {
        for (ResourceKey<Biome> k : keys) BuiltInRegistries.BIOME.bindTag(tag, BuiltInRegistries.BIOME.get(k));
    }
}
