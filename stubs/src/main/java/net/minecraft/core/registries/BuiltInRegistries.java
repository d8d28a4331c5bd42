// Stand-in for Minecraft 1.21.1's BuiltInRegistries: plain, only the members the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * The game's registries. The stand-in keeps the data-driven ones (biomes, structures, template
 * pools) here as well; they are filled when RegistryAccess, which finds every registry in
 * REGISTRY by its key's location, is first used.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), null);

    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<Feature<?>> FEATURE = create(Registries.FEATURE, null);
    public static final Registry<Biome> BIOME = create(Registries.BIOME, null);
    public static final Registry<Structure> STRUCTURE = create(Registries.STRUCTURE, null);
    public static final Registry<StructureTemplatePool> TEMPLATE_POOL = create(Registries.TEMPLATE_POOL, null);

    static {
        Blocks.bootstrap();
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultId) {
        Registry<T> r = new Registry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        Registry.register(REGISTRY, key.location(), r);
        return r;
    }
}
