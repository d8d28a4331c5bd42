/*
 * Finds village and secondary structures with the chunk generator's nearest-structure lookup and
 * registers them as candidates in the level's road network. Each hit is deduplicated against
 * positions found in the same call and against existing network nodes, moved to the sampled
 * surface height, and given a bounding box and value by kind before a single batch registration.
 * The spawn scan searches from spawn, from a point offset from the hub, and around the hub; the
 * around-origin scan searches one origin and then starts pathfinding. Two static position sets
 * throttle repeated scans at nearby places.
 */
package com.quameto.world.prospector;

import com.mojang.datafixers.util.Pair;
import com.quameto.config.RotaConfig;
import com.quameto.pathfinding.MinecraftTerrainSampler;
import com.quameto.pathfinding.RoadPathfindingService;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StructureProspector: Scans for structures (villages and secondary/XX structures)
 * around a given world spawn point or around players.
 * It registers them in the road network and, around players, triggers
 * pathfinding for pending segments.
 */
public class StructureProspector {
    /**
     * Static state is shared across all levels and lives for the whole process; clearCache empties
     * it when a world's overworld loads.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/prospector");

    /**
     * Origins already scanned; prospectAround skips any origin within 100 blocks of one. The spawn
     * scan also adds each structure it queues and the spawn itself, so later scans near them
     * return early.
     */
    private static final Set<BlockPos> PROSPECTED_ORIGINS = Collections.synchronizedSet(new HashSet<>());
    /**
     * Player positions that already passed the throttle; read and written only by
     * shouldProspectAroundPlayer.
     */
    private static final Set<BlockPos> PLAYER_PROSPECTED_POSITIONS = Collections.synchronizedSet(new HashSet<>());

    /**
     * Empties both throttle sets so every origin can be scanned again.
     */
    public static void clearCache() {
        PROSPECTED_ORIGINS.clear();
        PLAYER_PROSPECTED_POSITIONS.clear();
    }

    /**
     * Returns false when a recorded position lies within 200 blocks; otherwise records this
     * position and returns true. BlockPos.distSqr includes Y, so vertical gaps count too: a player
     * 150 blocks away gives 22500, under 40000, and is refused, while exactly 200 blocks gives
     * 40000 and passes.
     */
    public static boolean shouldProspectAroundPlayer(BlockPos playerPos) {
        if (playerPos == null) return false;
        for (BlockPos prev : PLAYER_PROSPECTED_POSITIONS) {
            if (prev.distSqr(playerPos) < 40000.0) return false; // Under 200 blocks
        }
        PLAYER_PROSPECTED_POSITIONS.add(playerPos);
        return true;
    }

    /**
     * Applies no player throttle of its own; only the origin throttle inside prospectAround limits
     * it.
     */
    public static void prospectAroundPlayer(ServerLevel level, BlockPos playerPos) {
        prospectAround(level, playerPos);
    }

    /**
     * Runs on the calling thread and does nothing when prospecting is disabled, the spawn is null,
     * or the network reports the spawn area as already prospected. Up to three generator lookups
     * each add at most one candidate, and all are registered together at the end.
     */
    public static void prospectSpawnAreaSynchronous(ServerLevel level, BlockPos spawnPos) {
        RotaConfig config = RotaConfig.get();
        if (!config.enableStructureProspecting || spawnPos == null) return;

        RoadNetworkData networkData = RoadNetworkData.get(level);
        if (networkData.isSpawnAreaProspected()) return;

        RoadProgressTracker.setStatus(0, 0, true, "Mapeando vilas...");

        long t0 = System.currentTimeMillis();
        int searchRadius = Math.min(2500, Math.max(500, config.initialWorldProspectingRadius));
        LOGGER.info("Iniciando varredura rápida e completa de estruturas no raio de {} blocos do spawn {}", searchRadius, spawnPos);

        ChunkGenerator generator = level.getChunkSource().getGenerator();
        Registry<Structure> structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(level);

        HolderSet<Structure> villageHolderSet = getCombinedVillageHolderSet(level, config);
        HolderSet<Structure> secondaryHolderSet = config.secondaryRoadsEnabled ? getCombinedSecondaryHolderSet(level, config) : null;

        List<RoadNetworkData.StructureCandidate> candidates = new ArrayList<>();
        Set<BlockPos> discoveredPositions = new HashSet<>();

        // --- 1. Localizar a Vila Inicial de Spawn (Village V1) ---
        BlockPos v1Pos = null;
        if (villageHolderSet != null) {
            try {
                // Searches 80 chunks around spawn without skipping known structures; a failure is
                // logged and the later steps still run, using the spawn as hub.
                Pair<BlockPos, Holder<Structure>> pair1 = generator.findNearestMapStructure(level, villageHolderSet, spawnPos, 80, false);
                if (pair1 != null) {
                    BlockPos foundPos = pair1.getFirst();
                    // discoveredPositions compares raw generator positions, so a structure already
                    // found in this call is skipped, and hasNearbyNode skips ones the network
                    // already covers.
                    if (discoveredPositions.add(foundPos)) {
                        if (!networkData.hasNearbyNode(foundPos)) {
                            ResourceLocation structId = structureRegistry.getKey(pair1.getSecond().value());
                            boolean isVillage = config.isVillage(structId, pair1.getSecond());
                            int surfaceY = sampler.getHeight(foundPos.getX(), foundPos.getZ());
                            // Only X and Z from the generator are kept; Y comes from the terrain
                            // sampler.
                            v1Pos = new BlockPos(foundPos.getX(), surfaceY, foundPos.getZ());
                            // Villages get the value 25 and a box 96 blocks each way; other hits
                            // get 5 and 32 blocks.
                            int initRadius = isVillage ? 96 : 32;
                            candidates.add(new RoadNetworkData.StructureCandidate(
                                v1Pos, structId, isVillage ? 25 : 5, isVillage,
                                v1Pos.getX() - initRadius, v1Pos.getX() + initRadius,
                                v1Pos.getZ() - initRadius, v1Pos.getZ() + initRadius
                            ));
                            PROSPECTED_ORIGINS.add(v1Pos);
                            LOGGER.info("Vila inicial de spawn confirmada pelo gerador: [{}] em {}", structId, v1Pos);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Erro ao buscar vila de spawn: {}", e.getMessage());
            }
        }

        // The hub is the village queued above, or the spawn when none was queued, which includes
        // the case where the spawn village already exists in the network.
        BlockPos hubPos = v1Pos != null ? v1Pos : spawnPos;

        // --- 2. Localizar a Segunda Vila, buscando a partir de um ponto deslocado do hub ---
        if (villageHolderSet != null) {
            try {
                // Looks from 500 blocks east and 500 south of the hub within 50 chunks; if that
                // finds the same village as step 1, the dedupe check drops it.
                BlockPos offsetPos = hubPos.offset(500, 0, 500);
                Pair<BlockPos, Holder<Structure>> pair2 = generator.findNearestMapStructure(level, villageHolderSet, offsetPos, 50, false);
                if (pair2 != null) {
                    BlockPos foundPos = pair2.getFirst();
                    if (discoveredPositions.add(foundPos)) {
                        if (!networkData.hasNearbyNode(foundPos)) {
                            ResourceLocation structId = structureRegistry.getKey(pair2.getSecond().value());
                            boolean isVillage = config.isVillage(structId, pair2.getSecond());
                            int surfaceY = sampler.getHeight(foundPos.getX(), foundPos.getZ());
                            BlockPos realPos = new BlockPos(foundPos.getX(), surfaceY, foundPos.getZ());
                            
                            int initRadius = isVillage ? 96 : 32;
                            candidates.add(new RoadNetworkData.StructureCandidate(
                                realPos, structId, isVillage ? 25 : 5, isVillage,
                                realPos.getX() - initRadius, realPos.getX() + initRadius,
                                realPos.getZ() - initRadius, realPos.getZ() + initRadius
                            ));
                            PROSPECTED_ORIGINS.add(realPos);
                            LOGGER.info("Segunda vila vizinha confirmada pelo gerador: [{}] em {}", structId, realPos);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // --- 3. Localizar Estruturas Secundárias (XX) ---
        if (secondaryHolderSet != null) {
            try {
                // The secondary search stays around the hub within 30 chunks and uses value 5,
                // non-village, and a 20-block box regardless of what config.isVillage says.
                Pair<BlockPos, Holder<Structure>> pairSec = generator.findNearestMapStructure(level, secondaryHolderSet, hubPos, 30, false);
                if (pairSec != null) {
                    BlockPos foundPos = pairSec.getFirst();
                    if (discoveredPositions.add(foundPos)) {
                        if (!networkData.hasNearbyNode(foundPos)) {
                            ResourceLocation structId = structureRegistry.getKey(pairSec.getSecond().value());
                            int surfaceY = sampler.getHeight(foundPos.getX(), foundPos.getZ());
                            BlockPos realPos = new BlockPos(foundPos.getX(), surfaceY, foundPos.getZ());
                            
                            candidates.add(new RoadNetworkData.StructureCandidate(
                                realPos, structId, 5, false,
                                realPos.getX() - 20, realPos.getX() + 20,
                                realPos.getZ() - 20, realPos.getZ() + 20
                            ));
                            PROSPECTED_ORIGINS.add(realPos);
                            LOGGER.info("Estrutura secundária vizinha confirmada pelo gerador: [{}] em {}", structId, realPos);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // The spawn is recorded whether or not anything was found, so prospectAround from near
        // spawn is skipped later.
        PROSPECTED_ORIGINS.add(spawnPos);

        // One batch call registers every candidate; the returned count is only logged here.
        int registeredCount = networkData.registerStructuresBatch(candidates);
        long elapsed = System.currentTimeMillis() - t0;
        LOGGER.info("Prospecção antecipada do spawn concluída em {}ms: {} estruturas registradas na malha.", elapsed, registeredCount);
    }

    /**
     * Scans one origin for the nearest primary and nearest secondary structure within road range,
     * registers them, and runs pathfinding. Unlike the spawn scan, it records only the origin, not
     * the structures it finds.
     */
    public static void prospectAround(ServerLevel level, BlockPos origin) {
        RotaConfig config = RotaConfig.get();
        if (!config.enableStructureProspecting || origin == null) return;

        for (BlockPos prev : PROSPECTED_ORIGINS) {
            // Throttle radius is 100 blocks, with Y included; the origin is recorded before the
            // lookups, so even a failed lookup blocks rescans nearby.
            if (prev.distSqr(origin) < 10000.0) {
                return;
            }
        }
        PROSPECTED_ORIGINS.add(origin);

        int maxDist = config.mainRoadMaxDistance;
        // The chunk search radius is maxDist in chunks rounded up, clamped to 16..48: maxDist 300
        // gives 315/16 = 19, 1000 gives 48, and 100 gives 16 even though only 100 blocks are
        // allowed.
        int chunkRadius = Math.max(16, Math.min(48, (maxDist + 15) / 16));

        RoadNetworkData networkData = RoadNetworkData.get(level);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        Registry<Structure> structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(level);

        HolderSet<Structure> villageHolderSet = getCombinedVillageHolderSet(level, config);
        HolderSet<Structure> secondaryHolderSet = config.secondaryRoadsEnabled ? getCombinedSecondaryHolderSet(level, config) : null;

        List<RoadNetworkData.StructureCandidate> candidates = new ArrayList<>();
        Set<BlockPos> discoveredPositions = new HashSet<>();

        // --- 1. Localizar Estruturas Primárias (X) dentro do alcance de estrada ---
        if (villageHolderSet != null) {
            try {
                Pair<BlockPos, Holder<Structure>> pair = generator.findNearestMapStructure(level, villageHolderSet, origin, chunkRadius, false);
                if (pair != null) {
                    BlockPos foundPos = pair.getFirst();
                    double dist = Math.hypot(foundPos.getX() - origin.getX(), foundPos.getZ() - origin.getZ());
                    // The generator radius can exceed the road range, so hits farther than
                    // mainRoadMaxDistance horizontally are dropped here.
                    if (dist <= maxDist && discoveredPositions.add(foundPos)) {
                        if (!networkData.hasNearbyNode(foundPos)) {
                            ResourceLocation structId = structureRegistry.getKey(pair.getSecond().value());
                            boolean isVillage = config.isVillage(structId, pair.getSecond());
                            int surfaceY = sampler.getHeight(foundPos.getX(), foundPos.getZ());
                            BlockPos realPos = new BlockPos(foundPos.getX(), surfaceY, foundPos.getZ());
                            // Every primary hit here gets a box 48 blocks each way, narrower than
                            // the 96 used for spawn villages.
                            candidates.add(new RoadNetworkData.StructureCandidate(
                                realPos, structId, isVillage ? 25 : 5, isVillage,
                                realPos.getX() - 48, realPos.getX() + 48, realPos.getZ() - 48, realPos.getZ() + 48
                            ));
                            
                            LOGGER.info("Prospecção antecipada detectou vila vizinha (X) [{}] em {} (Distância: {} blocos)", structId, realPos, String.format(Locale.ROOT, "%.1f", dist));
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // --- 2. Localizar Estruturas Secundárias (XX) dentro do alcance de estrada secundária ---
        if (secondaryHolderSet != null) {
            try {
                // Secondary lookups use at most 25 chunks, and hits are then filtered by
                // secondaryRoadMaxSearchRadius.
                Pair<BlockPos, Holder<Structure>> pair = generator.findNearestMapStructure(level, secondaryHolderSet, origin, Math.min(chunkRadius, 25), false);
                if (pair != null) {
                    BlockPos foundPos = pair.getFirst();
                    double dist = Math.hypot(foundPos.getX() - origin.getX(), foundPos.getZ() - origin.getZ());
                    if (dist <= config.secondaryRoadMaxSearchRadius && discoveredPositions.add(foundPos)) {
                        if (!networkData.hasNearbyNode(foundPos)) {
                            ResourceLocation structId = structureRegistry.getKey(pair.getSecond().value());
                            int surfaceY = sampler.getHeight(foundPos.getX(), foundPos.getZ());
                            BlockPos realPos = new BlockPos(foundPos.getX(), surfaceY, foundPos.getZ());
                            candidates.add(new RoadNetworkData.StructureCandidate(
                                realPos, structId, 5, false,
                                realPos.getX() - 20, realPos.getX() + 20, realPos.getZ() - 20, realPos.getZ() + 20
                            ));
                            
                            LOGGER.info("Prospecção antecipada detectou secundária (XX) [{}] em {} (Distância: {} blocos)", structId, realPos, String.format(Locale.ROOT, "%.1f", dist));
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        int registeredCount = networkData.registerStructuresBatch(candidates);
        // Pathfinding also runs when nothing new was registered but segments are still pending, so
        // each accepted scan can push queued work forward.
        if (registeredCount > 0 || networkData.hasPendingSegments()) {
            LOGGER.info("Prospecção antecipada concluída para {}. Disparando pathfinding para segmentos pendentes!", origin);
            RoadPathfindingService.processPendingSegments(level);
        }
    }

    /**
     * Walks the whole structure registry and keeps every holder the config marks as a village;
     * returns null rather than an empty set when none match, which makes callers skip village
     * lookups.
     */
    public static HolderSet<Structure> getCombinedVillageHolderSet(ServerLevel level, RotaConfig config) {
        Registry<Structure> structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Holder<Structure>> holders = new ArrayList<>();
        structureRegistry.holders().forEach(h -> {
            ResourceLocation id = structureRegistry.getKey(h.value());
            if (config.isVillage(id, h)) {
                holders.add(h);
            }
        });
        return holders.isEmpty() ? null : HolderSet.direct(holders);
    }

    /**
     * Keeps holders marked secondary but not village, so no structure is in both sets; returns
     * null when empty, as the village version does.
     */
    public static HolderSet<Structure> getCombinedSecondaryHolderSet(ServerLevel level, RotaConfig config) {
        Registry<Structure> structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Holder<Structure>> holders = new ArrayList<>();
        structureRegistry.holders().forEach(h -> {
            ResourceLocation id = structureRegistry.getKey(h.value());
            if (!config.isVillage(id, h) && config.isSecondary(id, h)) {
                holders.add(h);
            }
        });
        return holders.isEmpty() ? null : HolderSet.direct(holders);
    }

}
