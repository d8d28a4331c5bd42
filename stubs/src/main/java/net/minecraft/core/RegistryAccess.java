// Stand-in for Minecraft 1.21.1's RegistryAccess: plain, only the members the mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;

/** The registries a level sees: every registry is kept in BuiltInRegistries.REGISTRY here. */
public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    static {
        Biomes.bootstrap();
        BuiltinStructures.bootstrap();
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> r = BuiltInRegistries.REGISTRY.get(key.location());
        if (r == null) throw new IllegalStateException("Missing registry: " + key.location());
        return (Registry<E>) r;
    }
}
