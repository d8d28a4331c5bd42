/*
 * Answers terrain questions for road pathfinding from a live server level: surface height, water
 * depth, whether a column is water, whether it must be avoided near villages, and how near an
 * existing road is. isWater builds on getWaterDepth, which in turn builds on getHeight. Each of
 * these results is memoised in a concurrent map keyed by the packed x and z. Results from the
 * exception fallbacks are not cached. Road proximity answers false or MAX_VALUE until
 * setExistingRoadIndex supplies an index.
 */
package com.quameto.pathfinding;

import com.quameto.world.data.RoadNetworkData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Minecraft terrain sampler that caches heightmap and water queries.
 */
public class MinecraftTerrainSampler implements TerrainSampler {

    private final ServerLevel level;
    private final ChunkGenerator chunkGenerator;
    private final RandomState randomState;
    private final int seaLevel;

    // Cache for calculated values
    private final Map<Long, Integer> heightCache = new ConcurrentHashMap<>(8192);
    private final Map<Long, Boolean> waterCache = new ConcurrentHashMap<>(4096);
    private final Map<Long, Integer> waterDepthCache = new ConcurrentHashMap<>(4096);

    public MinecraftTerrainSampler(ServerLevel level) {
        this.level = level;
        this.chunkGenerator = level.getChunkSource().getGenerator();
        this.randomState = level.getChunkSource().randomState();
        this.seaLevel = level.getSeaLevel();
    }

    private static long packKey(int x, int z) {
        // Packs x into the high 32 bits and z, masked to stop sign extension, into the low 32.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public int getHeight(int x, int z) {
        long key = packKey(x, z);
        Integer cached = heightCache.get(key);
        if (cached != null) return cached;

        try {
            // getChunkNow returns null for chunks that are not loaded, so this never forces a
            // chunk load.
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk != null) {
                // The +1 gives the first position above the topmost non-air block.
                int realY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
                // A loaded height within 10 blocks of the build floor is rejected and the
                // generator estimate is used instead.
                if (realY > level.getMinBuildHeight() + 10) {
                    heightCache.put(key, realY);
                    return realY;
                }
            }

            int y = this.chunkGenerator.getBaseHeight(x, z, 
                Heightmap.Types.WORLD_SURFACE_WG, this.level, this.randomState);
            heightCache.put(key, y);
            return y;
        } catch (Exception e) {
            // This fallback is returned without being cached, so the next call retries the lookup.
            return this.seaLevel + 4;
        }
    }

    @Override
    public int getWaterDepth(int x, int z) {
        long key = packKey(x, z);
        Integer cached = waterDepthCache.get(key);
        if (cached != null) return cached;

        try {
            int surfaceY = getHeight(x, z);
            // The biome is sampled at sea level; QuartPos converts block coordinates to
            // quarter-resolution biome coordinates, x / 4.
            Holder<Biome> biome = this.chunkGenerator.getBiomeSource().getNoiseBiome(
                    QuartPos.fromBlock(x),
                    QuartPos.fromBlock(this.seaLevel),
                    QuartPos.fromBlock(z),
                    this.randomState.sampler()
            );
            boolean isWaterBiome = biome.is(BiomeTags.IS_RIVER) || biome.is(BiomeTags.IS_OCEAN);

            // A column is dry only when its surface stands more than one block above sea level and
            // its biome is not river or ocean.
            if (surfaceY > this.seaLevel + 1 && !isWaterBiome) {
                waterDepthCache.put(key, 0);
                return 0;
            }

            int oceanFloorY = this.chunkGenerator.getBaseHeight(x, z,
                    Heightmap.Types.OCEAN_FLOOR_WG, this.level, this.randomState);

            // With sea level 63, surface 60 and ocean floor 55, depth is min(60, 63) − 55 = 5.
            int waterLevel = Math.min(surfaceY, this.seaLevel);
            int depth = Math.max(0, waterLevel - oceanFloorY);

            // A river or ocean column whose floor is below sea level counts as at least 1 deep;
            // with floor 58, it is 63 − 58 = 5.
            if (depth == 0 && isWaterBiome && oceanFloorY < this.seaLevel) {
                depth = Math.max(1, this.seaLevel - oceanFloorY);
            }

            waterDepthCache.put(key, depth);
            return depth;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean isWater(int x, int z) {
        long key = packKey(x, z);
        Boolean cached = waterCache.get(key);
        if (cached != null) return cached;

        // Has its own cache, so repeat calls skip even the depth cache lookup.
        boolean water = getWaterDepth(x, z) > 0;
        waterCache.put(key, water);
        return water;
    }

    @Override
    public boolean isAvoidArea(int x, int z) {
        // Not cached; the road network data is looked up again for each query.
        if (this.level != null) {
            RoadNetworkData data = RoadNetworkData.get(this.level);
            if (data != null) {
                // Only x and z matter to the village checks, so y is fixed at 0.
                BlockPos pos = new BlockPos(x, 0, z);
                // Never place roads inside the village's urban core
                if (data.isInsideAnyVillageUrbanCore(pos)) return true;
                // Prevent roads from running through or right next to village buildings
                int margin = 4; // Exclude pathfinding directly over buildings + building margin
                if (data.isNearAnyVillageBuilding(x, z, margin)) return true;
            }
        }
        return false;
    }
    
    private ExistingRoadIndex existingRoadIndex = null;

    public void setExistingRoadIndex(ExistingRoadIndex existingRoadIndex) {
        this.existingRoadIndex = existingRoadIndex;
    }

    @Override
    public boolean isNearExistingRoad(int x, int z) {
        if (existingRoadIndex != null) {
            // Uses a fixed 16-block radius, so the index scans a 3×3 block of chunks.
            return existingRoadIndex.isNearExistingRoad(x, z, 16.0);
        }
        return false;
    }

    @Override
    public double getExistingRoadDistance(int x, int z, double maxDist) {
        if (existingRoadIndex != null) {
            return existingRoadIndex.getDistanceToExistingRoad(x, z, maxDist);
        }
        return Double.MAX_VALUE;
    }
}
