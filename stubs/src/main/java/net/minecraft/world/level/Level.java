// Stand-in for Minecraft 1.21.1's Level: plain, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelData;

public abstract class Level implements LevelAccessor {
    /** The one overworld key; compared with ==. */
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final LevelData levelData;

    protected Level(ResourceKey<Level> dimension, LevelData levelData) {
        this.dimension = dimension;
        this.levelData = levelData;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public LevelData getLevelData() { return levelData; }
    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }
    public int getSeaLevel() { return 63; }
    /**
     * Every level here returns one shared instance, whereas Minecraft's levels hold the registry
     * access they were built with.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
}
