/*
 * Chooses a world spawn position, either beside the nearest primary village node in the road
 * network or at the best-scoring nearby clearing. findOptimalSpawn tries the village path first
 * when spawnInVillage is on, then the scenic search when optimizeWorldSpawn is on, and otherwise
 * returns the input unchanged. When the network holds no primary village, the village path can
 * register a fallback village node taken from regional cell (0, 0) of the seed. A successful
 * village pick, or a scenic pick that changes the spawn, is written into the level's default
 * spawn, and the returned position is stored in the network data when it exists. A single terrain
 * sampler serves every height and water probe of a call.
 */
package com.quameto.world.prospector;

import com.rotacore.RotaCore;
import com.rotacore.world.zoning.RegionalCell;
import com.rotacore.world.zoning.RegionalGrid;
import com.quameto.config.RotaConfig;
import com.quameto.pathfinding.MinecraftTerrainSampler;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.StructureNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.ServerLevelData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpawnPointOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/spawn_optimizer");

    /**
     * Convenience overload that loads the level's road network data and delegates to the full
     * version.
     */
    public static BlockPos findOptimalSpawn(ServerLevel level, BlockPos initialSpawn) {
        return findOptimalSpawn(level, initialSpawn, RoadNetworkData.get(level));
    }

    public static BlockPos findOptimalSpawn(ServerLevel level, BlockPos initialSpawn, RoadNetworkData networkData) {
        RotaConfig config = RotaConfig.get();
        // A null starting spawn is returned as is, before any sampling happens.
        if (initialSpawn == null) return initialSpawn;

        MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(level);

        // --- 1. LÓGICA DE VILA NO SPAWN (usa a malha de estruturas registrada) ---
        if (config.spawnInVillage) {
            BlockPos villageSpawn = findNearestVillageSpawn(level, sampler, initialSpawn, networkData);
            if (villageSpawn != null) {
                LOGGER.info("Ponto de Spawn definido com sucesso no centro da vila em {} (era {})", villageSpawn, initialSpawn);
                
                // Sets the default spawn with angle 0 and marks the level data initialized when it
                // is a ServerLevelData; any exception is only logged, and the village position is
                // still stored and returned.
                try {
                    level.setDefaultSpawnPos(villageSpawn, 0f);
                    if (level.getLevelData() instanceof ServerLevelData sld) {
                        sld.setInitialized(true);
                    }
                } catch (Exception e) {
                    LOGGER.warn("Não foi possível chamar setDefaultSpawnPos: {}", e.getMessage());
                }
                
                if (networkData != null) {
                    networkData.setOptimalSpawnPos(villageSpawn);
                }
                return villageSpawn;
            } else {
                LOGGER.info("Nenhuma vila detectada imediatamente no perímetro inicial. Alternando para clareira cênica...");
            }
        }

        // --- 2. OTIMIZAÇÃO DE CLAREIRA SELVAGEM ---
        if (config.optimizeWorldSpawn) {
            // Reached when village spawning is off or found nothing. The scenic search returns the
            // input spawn unchanged when nothing better scores, and that value is still stored
            // below.
            BlockPos scenicSpawn = findScenicWildernessSpawn(level, sampler, initialSpawn, config);
            
            if (networkData != null) {
                networkData.setOptimalSpawnPos(scenicSpawn);
            }
            return scenicSpawn;
        }

        // With both options off, the input spawn is returned and nothing is stored in the network
        // data.
        return initialSpawn;
    }

    // Busca a vila primária mais próxima na malha de estruturas registrada
    private static BlockPos findNearestVillageSpawn(ServerLevel level, MinecraftTerrainSampler sampler, BlockPos origin, RoadNetworkData networkData) {
        // Without network data there is no node to search or register into, so null sends the
        // caller on to the scenic search.
        if (networkData == null) return null;
        
        StructureNode closestVillage = null;
        double minDistance = Double.MAX_VALUE;

        // Picks the primary node with the smallest horizontal distance to the origin; on equal
        // distance the first node met keeps the spot.
        for (StructureNode node : networkData.getNodes().values()) {
            // Verificamos apenas nós que são de vilas válidas (Primários) e NÃO são o apelido artificial world_spawn
            if (node.isPrimary() && !node.getStructureId().getPath().contains("world_spawn")) {
                double dist = Math.hypot(node.getCenter().getX() - origin.getX(), node.getCenter().getZ() - origin.getZ());
                if (dist < minDistance) {
                    minDistance = dist;
                    closestVillage = node;
                }
            }
        }

        // Se a malha não possui nenhuma vila catalogada ainda, injetamos a vila da célula regional (0, 0)
        if (closestVillage == null) {
            // The fallback village comes from regional cell (0, 0) for this seed; configured cell
            // sizes below 16 are replaced with 38 before the lookup.
            long seed = level.getSeed();
            int cellSize = RotaCore.getConfig().regionalCellSizeChunks;
            if (cellSize < 16) {
                cellSize = 38;
            }
            RegionalCell cell0 = RegionalGrid.getCell(seed, 0, 0, cellSize);
            int vx = cell0.getVillageBlockX();
            int vz = cell0.getVillageBlockZ();
            int sy = sampler.getHeight(vx, vz);
            BlockPos realPos = new BlockPos(vx, sy, vz);
            
            ResourceLocation structId = ResourceLocation.fromNamespaceAndPath("rota_roads", "village_spawn");
            // Registra como primário e lê de volta
            networkData.registerStructure(realPos, structId, 25, true, vx - 48, vx + 48, vz - 48, vz + 48);
            closestVillage = networkData.getNodes().get(realPos);
        }

        if (closestVillage == null) return null;

        BlockPos center = closestVillage.getCenter();
        int cx = center.getX();
        int cz = center.getZ();

        // Encontrar um chão livre e seguro em uma varredura quadrada de até 16 blocos
        for (int r = 0; r <= 16; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    int x = cx + dx;
                    int z = cz + dz;
                    
                    int y = sampler.getHeight(x, z);
                    // O chão deve estar acima do nível do mar, não submerso (!isWater), e ter 2 blocos de ar
                    if (y > 62 && !sampler.isWater(x, z)) {
                        // The returned spawn is the foot block, one above the sampled ground
                        // height.
                        BlockPos foot = new BlockPos(x, y + 1, z);
                        BlockPos head = new BlockPos(x, y + 2, z);
                        
                        if (level.getBlockState(foot).isAir() && level.getBlockState(head).isAir()) {
                            return foot;
                        }
                    }
                }
            }
        }
        
        // Fallback: acima da superfície no centro da vila
        int surfaceY = sampler.getHeight(cx, cz);
        return new BlockPos(cx, Math.max(surfaceY + 1, center.getY() + 1), cz);
    }

    /**
     * Scores the initial column, then scans square rings every 8 blocks out to
     * worldSpawnSearchRadius, keeping only a strictly higher score, so on ties the earlier, closer
     * ring wins. A radius under 8 runs no ring at all.
     */
    private static BlockPos findScenicWildernessSpawn(ServerLevel level, MinecraftTerrainSampler sampler, BlockPos initialSpawn, RotaConfig config) {
        int initialY = sampler.getHeight(initialSpawn.getX(), initialSpawn.getZ());
        BlockPos currentCandidate = new BlockPos(initialSpawn.getX(), initialY, initialSpawn.getZ());
        
        double bestScore = evaluateSpawnLocation(level, sampler, currentCandidate.getX(), currentCandidate.getZ(), initialSpawn);
        
        int searchRadius = config.worldSpawnSearchRadius;
        int step = 8;
        
        BlockPos bestPos = currentCandidate;
        
        for (int r = step; r <= searchRadius; r += step) {
            for (int dx = -r; dx <= r; dx += step) {
                for (int dz = -r; dz <= r; dz += step) {
                    // Keeps only points on the ring's edge: for r=8 those are the 8 points with dx
                    // and dz in {-8, 0, 8} other than the center, and in general ring r holds r
                    // points.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    
                    int cx = initialSpawn.getX() + dx;
                    int cz = initialSpawn.getZ() + dz;
                    
                    double score = evaluateSpawnLocation(level, sampler, cx, cz, initialSpawn);
                    if (score > bestScore) {
                        int cy = sampler.getHeight(cx, cz);
                        bestScore = score;
                        bestPos = new BlockPos(cx, cy, cz);
                    }
                }
            }
        }

        // A move is accepted only if it leaves the initial column and scores above zero; otherwise
        // the original initialSpawn, with its own Y, is returned and the default spawn is left
        // alone.
        if (!bestPos.equals(currentCandidate) && bestScore > 0) {
            LOGGER.info("Ponto de Spawn selvagem otimizado de [X:{}, Z:{}] para clareira cênica e plana [X:{}, Y:{}, Z:{}] (Score: {})",
                initialSpawn.getX(), initialSpawn.getZ(), bestPos.getX(), bestPos.getY(), bestPos.getZ(), String.format("%.1f", bestScore));
            
            try {
                // The default spawn is set one block above the chosen ground block, while the
                // returned value is the ground block itself.
                level.setDefaultSpawnPos(bestPos.above(), 0f);
                if (level.getLevelData() instanceof ServerLevelData sld) {
                    sld.setInitialized(true);
                }
            } catch (Exception e) {
                LOGGER.warn("Não foi possível chamar setDefaultSpawnPos: {}", e.getMessage());
            }
            return bestPos;
        }
        
        return initialSpawn;
    }

    /**
     * Scores a column by height, flatness, biome and distance. Columns at or below 63 or on water
     * get -1000, columns above 90 get -500, and a height difference over 3 to any neighbor 4
     * blocks away gets -200.
     */
    private static double evaluateSpawnLocation(ServerLevel level, MinecraftTerrainSampler sampler, int x, int z, BlockPos center) {
        int y = sampler.getHeight(x, z);
        
        if (y <= 63 || sampler.isWater(x, z)) return -1000.0;
        if (y > 90) return -500.0;
        
        int y1 = sampler.getHeight(x + 4, z);
        int y2 = sampler.getHeight(x - 4, z);
        int y3 = sampler.getHeight(x, z + 4);
        int y4 = sampler.getHeight(x, z - 4);
        
        int maxSlope = Math.max(Math.max(Math.abs(y1 - y), Math.abs(y2 - y)), Math.max(Math.abs(y3 - y), Math.abs(y4 - y)));
        
        if (maxSlope > 3) return -200.0;
        
        // Base 100 gains 60 for slope 0 and 40 for slope 1, and loses 15 per block for slope 2 or
        // 3 (-30 or -45).
        double score = 100.0;
        if (maxSlope == 0) score += 60.0;
        else if (maxSlope == 1) score += 40.0;
        else score -= (maxSlope * 15.0);
        
        try {
            Holder<Biome> biomeHolder = level.getBiome(new BlockPos(x, y, z));
            
            // Ocean, deep ocean and river biomes score like water, discarding the terrain score.
            if (biomeHolder.is(BiomeTags.IS_OCEAN) || biomeHolder.is(BiomeTags.IS_DEEP_OCEAN) || biomeHolder.is(BiomeTags.IS_RIVER)) {
                return -1000.0;
            }
            
            ResourceKey<Biome> key = biomeHolder.unwrapKey().orElse(null);
            if (key != null) {
                // Biome paths are matched by substring and the first matching group wins, so a
                // path containing both "plains" and "forest" gets +80. Example: a flat plains
                // column 40 blocks from the center scores 100 + 60 + 80 - 6 = 234.
                String path = key.location().getPath();
                if (path.contains("plains") || path.contains("meadow") || path.contains("sunflower")) {
                    score += 80.0;
                } else if (path.contains("forest") || path.contains("cherry") || path.contains("grove")) {
                    score += 50.0;
                } else if (path.contains("taiga") || path.contains("savanna")) {
                    score += 40.0;
                } else if (path.contains("swamp") || path.contains("mangrove")) {
                    score -= 60.0;
                } else if (path.contains("peak") || path.contains("slope") || path.contains("jagged")) {
                    score -= 100.0;
                }
            }
        } catch (Exception ignored) {}
        
        // Each block of horizontal distance costs 0.15 points, so a farther spot must beat a
        // nearer one by that margin; a failed biome lookup leaves the score with no biome
        // adjustment.
        double dist = Math.hypot(x - center.getX(), z - center.getZ());
        score -= (dist * 0.15);
        
        return score;
    }
}
