/*
 * Finds real generated structures on a grid of square regional cells, measured in chunks, and
 * registers them as road-network candidates in the level's RoadNetworkData. planSpawnMesh runs
 * once per world, guarded by a flag stored in that data. It anchors the grid on the village
 * nearest the spawn, scans the 3x3 cells around it, picks and applies a spawn position, and
 * exports the network. planCellIfMissing scans one more cell on demand. Both go through
 * planSingleCellCandidates and share the static PLANNED_CELLS set, so each cell is scanned at most
 * once until clearCache empties it.
 */
package com.quameto.world.mesh;

import com.mojang.datafixers.util.Pair;
import com.rotacore.RotaCore;
import com.quameto.config.RotaConfig;
import com.quameto.pathfinding.MinecraftTerrainSampler;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadVectorMapExporter;
import com.quameto.world.prospector.StructureProspector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.ServerLevelData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Planejador de Malha Determinística.
 *
 * <p>Utiliza o {@code StructureProspector} e o gerador de terreno para localizar
 * o centro das vilas e estruturas oficiais Minecraft em cada célula regional,
 * registrando-as com seu ID original (ex: {@code "minecraft:village_plains"}).
 */
public class DeterministicMeshPlanner {

    /**
     * Concurrent set, so different threads can claim cells through add without extra locking.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/mesh_planner");

    // Cache de células planejadas para evitar re-scan constante
    private static final Set<Long> PLANNED_CELLS = ConcurrentHashMap.newKeySet();

    /**
     * Packs cellX into the high 32 bits and cellZ into the low 32. The mask stops a negative cellZ
     * from sign-extending over cellX, so (1, -1) packs to 0x00000001FFFFFFFF.
     */
    private static long packCellKey(int cellX, int cellZ) {
        return (((long) cellX) << 32) | (cellZ & 0xFFFFFFFFL);
    }

    public static boolean isCellPlanned(int cellX, int cellZ) {
        return PLANNED_CELLS.contains(packCellKey(cellX, cellZ));
    }

    /**
     * Lets every cell be claimed and scanned again; it does not clear the structures already
     * stored in RoadNetworkData.
     */
    public static void clearCache() {
        PLANNED_CELLS.clear();
    }

    /**
     * Realiza o mapeamento inicial do spawn buscando as vilas próximas REAIS.
     * Ancora o grid no centro da primeira vila detectada, ou no spawn se nenhuma for encontrada.
     */
    public static void planSpawnMesh(ServerLevel level) {
        // The prospected flag is set only near the end of this method, after the spawn update. A
        // run that throws before that point will therefore be repeated on the next call.
        RoadNetworkData networkData = RoadNetworkData.get(level);
        if (networkData.isSpawnAreaProspected()) {
            return;
        }

        // Start time, used only for the elapsed-time log line at the end.
        long t0 = System.currentTimeMillis();
        long seed = level.getSeed();
        int cellSize = RotaCore.getConfig().regionalCellSizeChunks;
        // Any configured size below 16 falls back to 38 chunks. planCellIfMissing uses the same
        // rule, so both paths compute the same cell coordinates.
        if (cellSize < 16) cellSize = 38;

        LOGGER.info("Iniciando planejamento determinístico da malha de spawn (Seed: {}, Célula: {} chunks)...", seed, cellSize);

        // Inicializa sampler de terreno vanilla
        MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(level);
        RotaConfig config = RotaConfig.get();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        Registry<Structure> structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);

        // Constrói holder sets combinados com as estruturas habilitadas no config
        HolderSet<Structure> villageHolderSet = StructureProspector.getCombinedVillageHolderSet(level, config);
        // Null when secondary roads are disabled. planSingleCellCandidates also checks the config
        // flag before using it.
        HolderSet<Structure> secondaryHolderSet = config.secondaryRoadsEnabled
            ? StructureProspector.getCombinedSecondaryHolderSet(level, config) : null;

        List<RoadNetworkData.StructureCandidate> candidates = new ArrayList<>();
        // Shared by the primary lookup and all nine cell scans. A structure reached from several
        // neighbouring cells is added only once, compared by the raw position the generator
        // returned.
        Set<BlockPos> discoveredPositions = new HashSet<>();

        // 1. Descoberta Real da Vila Primária do Spawn (o farol absoluto do Grid)
        BlockPos sharedSpawn = level.getSharedSpawnPos();
        BlockPos spawnRef = (sharedSpawn != null && !sharedSpawn.equals(BlockPos.ZERO)) ? sharedSpawn : BlockPos.ZERO;
        BlockPos primarySpawnVillagePos = null;
        ResourceLocation primaryVillageId = null;
        boolean primaryIsVillage = true;

        // Searches up to 40 chunks around spawnRef. Any exception is logged, and the grid then
        // falls back to spawnRef as its anchor.
        if (villageHolderSet != null) {
            try {
                Pair<BlockPos, Holder<Structure>> pair = generator.findNearestMapStructure(
                    level, villageHolderSet, spawnRef, 40, false);
                if (pair != null) {
                    primarySpawnVillagePos = pair.getFirst();
                    primaryVillageId = structureRegistry.getKey(pair.getSecond().value());
                    // The nearest match may be a structure that config.isVillage rejects. It is
                    // still used as the anchor, but it gets the smaller values below.
                    primaryIsVillage = config.isVillage(primaryVillageId, pair.getSecond());
                }
            } catch (Exception e) {
                LOGGER.warn("Erro ao buscar vila primária de spawn: {}", e.getMessage());
            }
        }

        // Ancora o grid matemático no centro real da vila primária, ou no spawn como fallback seguro
        BlockPos gridAnchor = primarySpawnVillagePos != null ? primarySpawnVillagePos : spawnRef;
        // Converts blocks to chunks by shift, then chunks to cells by floorDiv, both rounding
        // toward negative infinity. Example: x = -100 gives chunk -7, and floorDiv(-7, 38) gives
        // cell -1.
        int centerCellX = Math.floorDiv(gridAnchor.getX() >> 4, cellSize);
        int centerCellZ = Math.floorDiv(gridAnchor.getZ() >> 4, cellSize);

        BlockPos finalSpawnPos = null;
        if (primarySpawnVillagePos != null) {
            // The generator position's Y is replaced with the sampled terrain height, so the
            // candidate and the spawn sit on the surface.
            int sy = sampler.getHeight(primarySpawnVillagePos.getX(), primarySpawnVillagePos.getZ());
            finalSpawnPos = new BlockPos(primarySpawnVillagePos.getX(), sy, primarySpawnVillagePos.getZ());
            if (discoveredPositions.add(primarySpawnVillagePos)) {
                // A village gets a box of 96 blocks each side of its centre and the value 25.
                // Otherwise the box is 32 blocks and the value is 5. Example: a village at x = 200
                // gives X bounds 104 and 296.
                int initRadius = primaryIsVillage ? 96 : 32;
                candidates.add(new RoadNetworkData.StructureCandidate(
                    finalSpawnPos, primaryVillageId, primaryIsVillage ? 25 : 5, primaryIsVillage,
                    finalSpawnPos.getX() - initRadius, finalSpawnPos.getX() + initRadius,
                    finalSpawnPos.getZ() - initRadius, finalSpawnPos.getZ() + initRadius));
                    
                LOGGER.info("Vila primária de spawn confirmada: [{}] em {}", primaryVillageId, finalSpawnPos);
            }
        }

        // 2. Itera e mapeia o grid 3x3 em torno do centro da vila primária (não do raw spawn)
        for (int cx = centerCellX - 1; cx <= centerCellX + 1; cx++) {
            // Nine cells, centered on the anchor's cell. Each one is marked planned so that
            // planCellIfMissing skips it later.
            for (int cz = centerCellZ - 1; cz <= centerCellZ + 1; cz++) {
                planSingleCellCandidates(level, seed, cx, cz, cellSize, sampler, candidates, discoveredPositions, villageHolderSet, secondaryHolderSet);
                PLANNED_CELLS.add(packCellKey(cx, cz));
            }
        }

        // Se a busca inicial não encontrou a vila primária, usa a vila mapeada mais próxima do spawn
        if (finalSpawnPos == null) {
            for (RoadNetworkData.StructureCandidate cand : candidates) {
                // Runs only when no primary was found. It picks the village candidate with the
                // smallest squared distance to spawnRef; non-village candidates are ignored.
                if (cand.isVillage() && (finalSpawnPos == null || cand.pos().distSqr(spawnRef) < finalSpawnPos.distSqr(spawnRef))) {
                    finalSpawnPos = cand.pos();
                }
            }
        }
        
        // Last resort when no village candidate exists at all.
        if (finalSpawnPos == null) {
            finalSpawnPos = spawnRef;
        }

        // 3. Registra tudo em lote
        int registered = networkData.registerStructuresBatch(candidates);
        // The chosen position is stored in the network data before the level's own spawn is
        // changed.
        networkData.setOptimalSpawnPos(finalSpawnPos);
        
        try {
            // The spawn angle is 0. Marking the level data initialized follows directly from it. A
            // failure here is only logged, and the flag below is still set.
            level.setDefaultSpawnPos(finalSpawnPos, 0.0f);
            if (level.getLevelData() instanceof ServerLevelData sld) {
                sld.setInitialized(true);
            }
        } catch (Exception e) {
            LOGGER.warn("Não foi possível atualizar defaultSpawnPos: {}", e.getMessage());
        }

        networkData.setSpawnAreaProspected(true);
        networkData.setDirty();
        // Writes the whole network, including structures from earlier runs.
        RoadVectorMapExporter.exportToFile(level, networkData);

        long elapsed = System.currentTimeMillis() - t0;
        LOGGER.info("Malha determinística do spawn planejada em {}ms: {} estruturas REAIS registradas, spawn em {}",
            elapsed, registered, finalSpawnPos);
    }

    /**
     * Planeja candidatos estruturais via StructureProspector em uma célula regional ainda não processada.
     */
    public static boolean planCellIfMissing(ServerLevel level, int cellX, int cellZ) {
        // add doubles as the claim. The cell stays marked even if nothing is found or the search
        // throws, so it is never retried until clearCache.
        if (!PLANNED_CELLS.add(packCellKey(cellX, cellZ))) {
            return false; // Já processada anteriormente
        }

        long seed = level.getSeed();
        int cellSize = RotaCore.getConfig().regionalCellSizeChunks;
        if (cellSize < 16) cellSize = 38;

        MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(level);
        RotaConfig config = RotaConfig.get();

        HolderSet<Structure> villageHolderSet = StructureProspector.getCombinedVillageHolderSet(level, config);
        HolderSet<Structure> secondaryHolderSet = config.secondaryRoadsEnabled
            ? StructureProspector.getCombinedSecondaryHolderSet(level, config) : null;

        List<RoadNetworkData.StructureCandidate> candidates = new ArrayList<>();
        Set<BlockPos> discoveredPositions = new HashSet<>();

        // Uses fresh local lists. Deduplication here covers only this cell's two searches; any
        // dedup against stored data is up to registerStructuresBatch.
        planSingleCellCandidates(level, seed, cellX, cellZ, cellSize, sampler, candidates, discoveredPositions, villageHolderSet, secondaryHolderSet);

        RoadNetworkData networkData = RoadNetworkData.get(level);
        int count = networkData.registerStructuresBatch(candidates);

        // Returns false both for an already-claimed cell and for a scan that registered nothing.
        // It saves and exports only when the count is positive.
        if (count > 0) {
            LOGGER.info("Nova célula regional [{}, {}] mapeada: {} estruturas REAIS adicionadas",
                cellX, cellZ, count);
            networkData.setDirty();
            RoadVectorMapExporter.exportToFile(level, networkData);
            return true;
        }
        return false;
    }

    /**
     * Descobre estruturas reais usando o gerador vanilla dentro dos limites da célula.
     */
    private static void planSingleCellCandidates(
            ServerLevel level, long seed, int cellX, int cellZ, int cellSize,
            MinecraftTerrainSampler sampler,
            List<RoadNetworkData.StructureCandidate> outCandidates,
            Set<BlockPos> discoveredPositions,
            HolderSet<Structure> villageHolderSet,
            HolderSet<Structure> secondaryHolderSet) {

        RotaConfig config = RotaConfig.get();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        Registry<Structure> structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);

        // Centro da célula para início da busca
        int cellCenterX = (cellX * cellSize) + (cellSize / 2);
        int cellCenterZ = (cellZ * cellSize) + (cellSize / 2);
        BlockPos cellCenter = new BlockPos(cellCenterX << 4, level.getSeaLevel(), cellCenterZ << 4);

        // Raio máximo de busca dentro ou levemente ao redor dos limites da célula
        int maxSearchChunks = (int) Math.ceil(cellSize * 0.75);

        // 1. Busca a vila oficial mais próxima do centro da célula
        if (villageHolderSet != null) {
            try {
                Pair<BlockPos, Holder<Structure>> pair = generator.findNearestMapStructure(
                    level, villageHolderSet, cellCenter, maxSearchChunks, false);
                if (pair != null) {
                    BlockPos foundPos = pair.getFirst();
                    // Aceita apenas vilas nesta célula ou nas células adjacentes 3x3
                    int foundCellX = Math.floorDiv(foundPos.getX() >> 4, cellSize);
                    int foundCellZ = Math.floorDiv(foundPos.getZ() >> 4, cellSize);
                    // Keeps a hit only if its cell is within one step of the target in both axes.
                    // A farther village is dropped here, and a scan of its own cell can still pick
                    // it up.
                    if (Math.abs(foundCellX - cellX) <= 1 && Math.abs(foundCellZ - cellZ) <= 1) {
                        if (discoveredPositions.add(foundPos)) {
                            ResourceLocation structId = structureRegistry.getKey(pair.getSecond().value());
                            boolean isVillage = config.isVillage(structId, pair.getSecond());
                            int vy = sampler.getHeight(foundPos.getX(), foundPos.getZ());
                            BlockPos vRealPos = new BlockPos(foundPos.getX(), vy, foundPos.getZ());
                            
                            int initRadius = isVillage ? 96 : 32;
                            outCandidates.add(new RoadNetworkData.StructureCandidate(
                                vRealPos, structId, isVillage ? 25 : 5, isVillage,
                                vRealPos.getX() - initRadius, vRealPos.getX() + initRadius,
                                vRealPos.getZ() - initRadius, vRealPos.getZ() + initRadius));
                                
                            LOGGER.info("Vila real confirmada na célula [{}, {}]: [{}] em {}", cellX, cellZ, structId, vRealPos);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures per cell are logged at debug level only and never stop the rest of the
                // scan.
                LOGGER.debug("Erro ao verificar vila na célula [{}, {}]: {}", cellX, cellZ, e.getMessage());
            }
        }

        // 2. Busca estrutura secundária oficial mais próxima se habilitado
        if (config.secondaryRoadsEnabled && secondaryHolderSet != null) {
            try {
                Pair<BlockPos, Holder<Structure>> pair = generator.findNearestMapStructure(
                    level, secondaryHolderSet, cellCenter, Math.min(maxSearchChunks, 20), false);
                if (pair != null) {
                    BlockPos foundPos = pair.getFirst();
                    int foundCellX = Math.floorDiv(foundPos.getX() >> 4, cellSize);
                    int foundCellZ = Math.floorDiv(foundPos.getZ() >> 4, cellSize);
                    if (Math.abs(foundCellX - cellX) <= 1 && Math.abs(foundCellZ - cellZ) <= 1) {
                        // A hit at the same position the village search already took from this
                        // cell is skipped.
                        if (discoveredPositions.add(foundPos)) {
                            ResourceLocation structId = structureRegistry.getKey(pair.getSecond().value());
                            int oy = sampler.getHeight(foundPos.getX(), foundPos.getZ());
                            BlockPos oRealPos = new BlockPos(foundPos.getX(), oy, foundPos.getZ());
                            // Secondary structures always pass false and 5 with a fixed 24-block
                            // box, whatever config.isVillage would report.
                            outCandidates.add(new RoadNetworkData.StructureCandidate(
                                oRealPos, structId, 5, false,
                                oRealPos.getX() - 24, oRealPos.getX() + 24,
                                oRealPos.getZ() - 24, oRealPos.getZ() + 24));
                            LOGGER.info("Estrutura secundária real confirmada na célula [{}, {}]: [{}] em {}", cellX, cellZ, structId, oRealPos);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Erro ao verificar estrutura secundária na célula [{}, {}]: {}", cellX, cellZ, e.getMessage());
            }
        }
    }
}
