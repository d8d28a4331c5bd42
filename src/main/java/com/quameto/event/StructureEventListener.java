/*
 * Drives an overworld road network from server events. On level load it clears the static planner,
 * prospector and generator caches. It then either plans and pathfinds the spawn mesh
 * synchronously, on first load, or resumes pending segments. At server start it pins the spawn
 * point and forces the initial roads into the world. Player ticks plan regional cells and prospect
 * structures on one background thread, and chunk loads register village or secondary structures
 * into RoadNetworkData, terrace settlements and queue chunks whose segments are still unbuilt.
 * Physical road placement is spread across ticks through RoadGenerator's pending-chunk queue.
 */
package com.quameto.event;

import com.rotacore.RotaCore;
import com.quameto.config.RotaConfig;
import com.quameto.pathfinding.MinecraftTerrainSampler;
import com.quameto.pathfinding.RoadPathfindingService;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadProgressTracker;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.data.RoadVectorMapExporter;
import com.quameto.world.gen.RoadGenerator;
import com.quameto.world.gen.structures.SettlementTerracingService;
import com.quameto.world.mesh.DeterministicMeshPlanner;
import com.quameto.world.prospector.StructureProspector;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "rota_roads")
public class StructureEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/listener");
    /**
     * A single-thread executor runs its tasks one at a time in submission order, so cell planning,
     * prospecting and structure registration never overlap one another. The thread is a daemon, so
     * it does not keep the JVM alive, and its priority is one below normal (4, never under
     * MIN_PRIORITY) so it yields to the server thread.
     */
    private static final java.util.concurrent.ExecutorService ASYNC_GRAPH_WORKER = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "QuameTo-GraphWorker");
        t.setDaemon(true);
        t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
        return t;
    });

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Client levels and non-overworld dimensions are ignored, so the caches and mesh belong to
        // the overworld alone.
        if (event.getLevel() instanceof ServerLevel serverLevel && serverLevel.dimension() == Level.OVERWORLD) {
            try {
                // The static caches are cleared before the saved data is read, so results cached
                // for a level loaded earlier in the same process are not reused for this one.
                RoadGenerator.clearGeneratedChunkCache();
                DeterministicMeshPlanner.clearCache();
                StructureProspector.clearCache();
                RoadNetworkData data = RoadNetworkData.get(serverLevel);
                // The synchronous call blocks the load until pending segments have paths, so the
                // exported map already holds computed routes; later loads use the non-blocking
                // variant instead.
                if (!data.isSpawnAreaProspected()) {
                    LOGGER.info("Primeiro carregamento da dimensão: gerando malha determinística do spawn via Seed...");
                    DeterministicMeshPlanner.planSpawnMesh(serverLevel);
                    RoadPathfindingService.processPendingSegmentsSynchronous(serverLevel); // Calcula caminhos e topologias antes de salvar
                    RoadVectorMapExporter.exportToFile(serverLevel, data);
                    LOGGER.info("Mapeamento e cálculo da malha determinística de 100% do spawn concluídos.");
                } else {
                    RoadPathfindingService.processPendingSegments(serverLevel);
                }
            } catch (Exception e) {
                // The error is logged and not rethrown, so the level still loads, just without a
                // fresh road mesh.
                LOGGER.error("Erro ao processar malha inicial de estradas no carregamento do nível", e);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel serverLevel = event.getServer().getLevel(Level.OVERWORLD);
        if (serverLevel != null) {
            try {
                RoadNetworkData data = RoadNetworkData.get(serverLevel);
                // Both the data and its optimal position must be non-null; otherwise the vanilla
                // spawn is kept and only the road pass below runs.
                if (data != null && data.getOptimalSpawnPos() != null) {
                    serverLevel.setDefaultSpawnPos(data.getOptimalSpawnPos(), 0.0f);
                    // Marca o LevelData como inicializado para manter o spawn fixo
                    if (serverLevel.getLevelData() instanceof net.minecraft.world.level.storage.ServerLevelData sld) {
                        sld.setInitialized(true);
                    }
                    LOGGER.info("Ponto de spawn oficial garantido em {} no início do servidor.", data.getOptimalSpawnPos());
                }

                LOGGER.info("Servidor iniciado: garantindo presença física de 100% de todas as estradas iniciais...");
                // This runs after the spawn is set and before the export, so the written map
                // follows the forced generation.
                RoadGenerator.ensureAllInitialRoadsPhysicallyGenerated(serverLevel);
                RoadVectorMapExporter.exportToFile(serverLevel, data);
            } catch (Exception e) {
                LOGGER.error("Erro ao garantir estradas iniciais no ServerStartedEvent", e);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel serverLevel && serverLevel.dimension() == Level.OVERWORLD) {
            try {
                RoadNetworkData data = RoadNetworkData.get(serverLevel);
                RoadVectorMapExporter.exportToFile(serverLevel, data);
            } catch (Exception e) {
                LOGGER.error("Erro ao exportar mapa vetorial de estradas no salvamento do nível", e);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players who log into the overworld are handled.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player && 
            player.level() instanceof ServerLevel serverLevel && serverLevel.dimension() == Level.OVERWORLD) {
            
            RoadNetworkData data = RoadNetworkData.get(serverLevel);
            // Falls back to the shared world spawn when no optimal position is stored.
            BlockPos targetSpawn = (data != null && data.getOptimalSpawnPos() != null) ? 
                    data.getOptimalSpawnPos() : serverLevel.getSharedSpawnPos();
            
            net.minecraft.nbt.CompoundTag pdata = player.getPersistentData();
            // The flag is written before the target is checked. A player whose first login found
            // no usable target (null or ZERO) is therefore never repositioned on a later login.
            if (!pdata.getBoolean("rota_roads:initial_spawn_placed")) {
                pdata.putBoolean("rota_roads:initial_spawn_placed", true);
                
                // BlockPos.ZERO is treated as an unset spawn.
                if (targetSpawn != null && !targetSpawn.equals(BlockPos.ZERO)) {
                    // MOTION_BLOCKING gives the Y just above the topmost motion-blocking block. A
                    // result at or below the minimum build height (for example -64 with default
                    // bounds) or above 310 is discarded, and the stored Y is used instead.
                    int safeY = serverLevel.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 
                            targetSpawn.getX(), targetSpawn.getZ());
                    if (safeY <= serverLevel.getMinBuildHeight() || safeY > 310) {
                        safeY = targetSpawn.getY();
                    }

                    LOGGER.info("Posicionando primeiro nascimento de {} diretamente no ponto de spawn em [X:{}, Y:{}, Z:{}]", 
                            player.getName().getString(), targetSpawn.getX(), safeY, targetSpawn.getZ());
                    
                    // Adding 0.5 to X and Z puts the player in the centre of the block, not on its
                    // corner.
                    player.teleportTo(serverLevel, targetSpawn.getX() + 0.5, safeY, targetSpawn.getZ() + 0.5, player.getYRot(), player.getXRot());
                }
            }

            // The block position is read after the teleport, so the chunks prepared are around
            // where the player now stands. Shifting right by 4 floors toward negative infinity:
            // block X -1 gives chunk -1.
            int pcx = player.blockPosition().getX() >> 4;
            int pcz = player.blockPosition().getZ() >> 4;
            // Garante visibilidade imediata dos chunks iniciais
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The 3x3 chunks around the player are generated at once instead of waiting
                    // for the per-tick queue.
                    RoadGenerator.generateInChunk(serverLevel, new ChunkPos(pcx + dx, pcz + dz));
                }
            }
            RoadProgressTracker.notifyProgress(serverLevel, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player && 
            player.level() instanceof ServerLevel serverLevel && serverLevel.dimension() == Level.OVERWORLD) {
            
            BlockPos ppos = player.blockPosition();
            
            // Verifica se o jogador entrou em uma nova célula regional a cada 2 segundos (40 ticks)
            if (player.tickCount % 40 == 0) {
                int cellSize = RotaCore.getConfig().regionalCellSizeChunks;
                // For example, a configured size of 10 becomes 38 chunks.
                if (cellSize < 16) cellSize = 38; // Fallback seguro
                
                // floorDiv keeps negative cells contiguous: block X -1 gives chunk -1, and
                // floorDiv(-1, 38) is -1, where plain division would give 0 and merge two cells.
                int pcx = Math.floorDiv(ppos.getX() >> 4, cellSize);
                int pcz = Math.floorDiv(ppos.getZ() >> 4, cellSize);
                
                // Verifica a célula atual e as adjacentes (3x3) para preparar conexões suaves
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        final int cx = pcx + dx;
                        final int cz = pcz + dz;
                        
                        // This check only avoids needless submissions. The worker calls
                        // planCellIfMissing, and pathfinding runs only when that call reports an
                        // addition, so a cell submitted twice before planning finishes does not
                        // trigger a second pathfinding pass.
                        if (!DeterministicMeshPlanner.isCellPlanned(cx, cz)) {
                            // Célula não planejada! Despacha geração determinística assíncrona
                            ASYNC_GRAPH_WORKER.execute(() -> {
                                boolean added = DeterministicMeshPlanner.planCellIfMissing(serverLevel, cx, cz);
                                if (added) {
                                    RoadPathfindingService.processPendingSegments(serverLevel);
                                }
                            });
                        }
                    }
                }

                // Atualiza prospecção de estruturas ao redor do jogador de forma assíncrona
                if (StructureProspector.shouldProspectAroundPlayer(ppos)) {
                    // ppos is captured at this tick, so the worker prospects around where the
                    // player stood when the task was queued.
                    ASYNC_GRAPH_WORKER.execute(() -> StructureProspector.prospectAroundPlayer(serverLevel, ppos));
                }
            }
            
            // Processa até 2 chunks em fila por tick para a geração física das estradas
            RoadGenerator.processPendingChunks(serverLevel, 2);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Unlike the other handlers, this one accepts any server level, not only the overworld.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        ChunkAccess chunk = event.getChunk();
        
        RoadNetworkData networkData = RoadNetworkData.get(serverLevel);
        try {
            Map<Structure, StructureStart> starts = chunk.getAllStarts();

            // A chunk with no starts but with references overlaps structures that start in other
            // chunks, so it is still terraced.
            if (starts == null || starts.isEmpty()) {
                if (chunk.getAllReferences() != null && !chunk.getAllReferences().isEmpty()) {
                    SettlementTerracingService.terraceStructuresInChunk(serverLevel, chunk.getPos());
                }
            } else {
                    Registry<Structure> structureRegistry = serverLevel.registryAccess().registryOrThrow(Registries.STRUCTURE);
                    RotaConfig config = RotaConfig.get();

                    for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
                        StructureStart start = entry.getValue();
                        // Null or invalid starts are skipped before any registry lookup.
                        if (start == null || !start.isValid()) continue;

                        Structure structure = entry.getKey();
                        ResourceLocation structureId = structureRegistry.getKey(structure);
                        if (structureId == null) continue;

                        // Get holder and check against configuration
                        net.minecraft.resources.ResourceKey<Structure> structureKey = net.minecraft.resources.ResourceKey.create(Registries.STRUCTURE, structureId);
                        Holder<Structure> holder = structureRegistry.getHolder(structureKey).orElse(null);
                        
                        // isSecondary is evaluated only for non-villages; a structure that is
                        // neither produces no node, no terracing and no pieces.
                        boolean isVillage = config.isVillage(structureId, holder);
                        boolean isSecondary = !isVillage && config.isSecondary(structureId, holder);
                        if (!isVillage && !isSecondary) continue;

                        BoundingBox bb = start.getBoundingBox();
                        // This is the bounding-box centre by integer division, truncating toward
                        // zero: minX 100 and maxX 131 give 115, and -10 and -1 give -5.
                        int cx = (bb.minX() + bb.maxX()) / 2;
                        int cz = (bb.minZ() + bb.maxZ()) / 2;
                        // The Y is clamped up to the minimum build height so that the position
                        // stays inside the world.
                        BlockPos approxPos = new BlockPos(cx, Math.max(serverLevel.getMinBuildHeight(), bb.minY()), cz);

                        List<com.quameto.world.data.StructureNode.PieceBox> pieceBoxes = new java.util.ArrayList<>();
                        for (StructurePiece piece : start.getPieces()) {
                            BoundingBox box = piece.getBoundingBox();
                            // Only pieces with at least a 4x4 footprint and a height of 3 are
                            // kept; smaller pieces are dropped from the node's piece list.
                            if (box.getXSpan() >= 4 && box.getZSpan() >= 4 && box.getYSpan() >= 3) {
                                pieceBoxes.add(new com.quameto.world.data.StructureNode.PieceBox(
                                        box.minX(), box.minY(), box.maxX(), box.maxY(), box.minZ(), box.maxZ()
                                ));
                            }
                        }

                        // An existing node is updated synchronously here; only unknown structures
                        // go to the worker, where terrain sampling happens.
                        com.quameto.world.data.StructureNode existing = networkData.findNearbyNode(approxPos);
                        if (existing != null) {
                            existing.updateBounds(bb.minX(), bb.maxX(), bb.minZ(), bb.maxZ());
                            existing.addPieces(pieceBoxes);
                            networkData.setDirty();
                        } else {
                            ASYNC_GRAPH_WORKER.execute(() -> {
                                // The lookup is repeated on the worker because an earlier queued
                                // task for the same structure, perhaps seen from another chunk,
                                // may have registered the node in the meantime.
                                com.quameto.world.data.StructureNode node = networkData.findNearbyNode(approxPos);
                                if (node != null) {
                                    node.updateBounds(bb.minX(), bb.maxX(), bb.minZ(), bb.maxZ());
                                    node.addPieces(pieceBoxes);
                                    networkData.setDirty();
                                    return;
                                }

                                MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(serverLevel);
                                int surfaceY = sampler.getHeight(cx, cz);
                                // A surface height not above the minimum build height is treated
                                // as unusable, and the clamped bounding-box Y is used.
                                BlockPos nodePos = new BlockPos(cx, surfaceY > serverLevel.getMinBuildHeight() ? surfaceY : approxPos.getY(), cz);
                                int pieceCount = start.getPieces().size();

                                // Pieces are attached and export and pathfinding are run only when
                                // registerStructure reports true; the node is then looked up again
                                // by nodePos to add the filtered pieces.
                                boolean registered = networkData.registerStructure(nodePos, structureId, pieceCount, 
                                        isVillage, bb.minX(), bb.maxX(), bb.minZ(), bb.maxZ());

                                if (registered) {
                                    com.quameto.world.data.StructureNode created = networkData.findNearbyNode(nodePos);
                                    if (created != null) {
                                        created.addPieces(pieceBoxes);
                                    }

                                    LOGGER.info("Nova estrutura detectada fisicamente via ChunkLoad [{}] em {} ({} peças). Integrando à malha...", 
                                            structureId, nodePos, pieceCount);
                                    RoadVectorMapExporter.exportToFile(serverLevel, networkData);
                                    RoadPathfindingService.processPendingSegments(serverLevel);
                                }
                            });
                        }

                        
                        // Terrace settlements in this chunk
                        if (isVillage) {
                            // Terracing runs once for each village start in the chunk, so a chunk
                            // holding several village starts is terraced several times.
                            SettlementTerracingService.terraceStructuresInChunk(serverLevel, chunk.getPos());
                        }
                    }
            }
        } catch (Exception e) {
            // Only the message is logged, at warn level. The road check below still runs even when
            // structure handling fails.
            LOGGER.warn("Erro ao verificar estruturas no chunk {}: {}", chunk.getPos(), e.getMessage());
        }

        // Generate road blocks if any segment passes through this chunk
        ChunkPos cp = chunk.getPos();
        List<RoadSegment> chunkSegs = networkData.getSegmentsForChunk(cp);
            
        if (chunkSegs != null && !chunkSegs.isEmpty()) {
            for (RoadSegment seg : chunkSegs) {
                if (seg.getWaypoints().isEmpty()) continue;
                // The key joins the packed chunk long and the segment id, so the same segment is
                // tracked separately in each chunk it crosses.
                String segKey = cp.toLong() + ":" + seg.getId();
                if (!RoadGenerator.isChunkSegmentGenerated(segKey)) {
                    // The method returns after the first unbuilt segment, because the queue works
                    // per chunk: one queued entry covers the chunk, and further segments are not
                    // checked.
                    RoadGenerator.queueChunkForGeneration(cp);
                    return;
                }
            }
        }
    }
}
