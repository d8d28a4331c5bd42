package com.quameto.pathfinding;

import com.rotacore.world.zoning.SettlementBounds;
import com.rotacore.world.zoning.SettlementZone;
import com.quameto.config.RotaConfig;
import com.quameto.world.RoadTier;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadProgressTracker;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.data.RoadVectorMapExporter;
import com.quameto.world.data.StructureNode;
import com.quameto.world.gen.RoadGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fila de cálculo A*. Roda em thread de background com prioridade baixa
 * para não impactar o tick do servidor Minecraft.
 *
 * Fluxo:
 *   1. Para cada segmento sem waypoints: roda A* sequencialmente, por prioridade
 *   2. Quando pronto: grava os waypoints na rede e agenda a renderização
 */
public class RoadPathfindingService {

    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/path_service");

    // Pool dedicado com prioridade MÍNIMA
    private static final ExecutorService COMPUTE_POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "QuameTo-AStarWorker");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY); // não compete com o tick do MC
        return t;
    });

    private static final AtomicBoolean IS_PROCESSING = new AtomicBoolean(false);
    private static volatile CompletableFuture<Void> CURRENT_FUTURE = null;

    // Mapa de segmentos que falharam recentemente para evitar log-spam e re-tries infinitos:
    // id do segmento -> timestamp de quando o retry será permitido novamente (cooldown de 30 segundos)
    private static final Map<String, Long> SEGMENT_COOLDOWNS = new ConcurrentHashMap<>();

    public static boolean isProcessing() {
        return IS_PROCESSING.get();
    }

    /**
     * Processa todos os segmentos pendentes de forma síncrona no level
     * e gera os segmentos nos chunks carregados.
     */
    public static void processPendingSegmentsSynchronous(ServerLevel level) {
        // Aguarda qualquer cálculo assíncrono em andamento antes de continuar.
        CompletableFuture<Void> running = CURRENT_FUTURE;
        // Waiting first lets the synchronous pass see the waypoints the background pass wrote.
        // Without it, the compareAndSet below would usually fail and the call would return without
        // doing anything.
        if (running != null && !running.isDone()) {
            try {
                LOGGER.info("Aguardando conclusão do cálculo de estradas em andamento antes de liberar o mundo...");
                running.join();
            } catch (Exception e) {
                LOGGER.error("Erro ao aguardar cálculo em andamento", e);
            }
        }

        // The flag can still be taken here by a background task started after the join, and then
        // this call returns without processing or generating chunks.
        if (!IS_PROCESSING.compareAndSet(false, true)) {
            // Outro processamento já está em andamento
            return;
        }
        try {
            // Integer.MAX_VALUE makes the pass run until no segment is eligible: every segment has
            // waypoints or is in cooldown.
            runPathfindingPass(level, Integer.MAX_VALUE);
            RoadGenerator.generateAllSegmentsInLoadedChunks(level);
        } finally {
            IS_PROCESSING.set(false);
        }
    }


    /**
     * Processa segmentos pendentes de forma assíncrona.
     */
    public static CompletableFuture<Void> processPendingSegments(ServerLevel level) {
        // Fast path: when a pass is already running, the caller shares that future instead of
        // queueing a second pass. The check is not atomic, so the flag is tested again inside the
        // task.
        if (IS_PROCESSING.get()) {
            CompletableFuture<Void> running = CURRENT_FUTURE;
            return running != null ? running : CompletableFuture.completedFuture(null);
        }

        CURRENT_FUTURE = CompletableFuture.runAsync(() -> {
            // The real guard against concurrent passes. If the synchronous path took the flag
            // between the outer check and this point, this task ends at once and its future
            // completes without doing work.
            if (!IS_PROCESSING.compareAndSet(false, true)) return;
            try {
                runPathfindingPass(level, Integer.MAX_VALUE);
            } finally {
                IS_PROCESSING.set(false);
            }
        }, COMPUTE_POOL);
        
        return CURRENT_FUTURE;
    }

    /**
     * Each loop iteration rescans every segment and picks one, so choosing the next segment costs
     * O(n) and a full pass costs O(n²). Any exception ends the whole pass, but only after it has
     * been logged.
     */
    private static void runPathfindingPass(ServerLevel level, int maxToProcess) {
        try {
            RoadNetworkData networkData = RoadNetworkData.get(level);
            if (networkData.getAllSegments().isEmpty()) return;

            MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(level);
            RotaConfig config = RotaConfig.get();
            PathfindingParameters params = config.toPathfindingParams();

            int processedCount = 0;
            while (processedCount < maxToProcess) {
                // Read once per iteration, so a cooldown that expires during the scan takes effect
                // only on the next iteration.
                long now = System.currentTimeMillis();
                // Descobre qual é o próximo segmento pendente condizente com prioridade dinâmica
                RoadSegment nextSegment = null;
                int bestPriority = Integer.MAX_VALUE;
                double bestDistToPlayer = Double.MAX_VALUE;

                for (RoadSegment s : networkData.getAllSegments()) {
                    // Pending means having an empty waypoint list. A segment whose recorded path
                    // is empty stays pending, and only the cooldown keeps it from being picked
                    // again straight away.
                    if (s.getWaypoints().isEmpty()) {
                        // Ignora segmentos em cooldown temporário
                        Long cd = SEGMENT_COOLDOWNS.get(s.getId());
                        if (cd != null && cd > now) continue;

                        // getSegmentPriority already measures the distance to players, so each
                        // candidate computes the same distance twice.
                        int prio = getSegmentPriority(s, level);
                        double dist = getDistanceToNearestPlayer(s, level);

                        // Seleciona se for de maior prioridade (number menor) OU se for igual em prioridade e estiver mais perto do jogador
                        if (prio < bestPriority || (prio == bestPriority && dist < bestDistToPlayer)) {
                            bestPriority = prio;
                            bestDistToPlayer = dist;
                            nextSegment = s;
                        }
                    }
                }

                if (nextSegment == null) break;

                // Feedback ao jogador
                List<RoadSegment> allSegments = networkData.getAllSegments();
                int totalCount = allSegments.size();
                int pendingCount = (int) allSegments.stream().filter(s -> s.getWaypoints().isEmpty()).count();
                int alreadyCompleted = totalCount - pendingCount;
                RoadProgressTracker.setStatus(totalCount, alreadyCompleted, true, "Calculando");
                RoadProgressTracker.notifyProgress(level, true);

                // Cria o ExistingRoadIndex focado no estado ATUAL da rede para este segmento
                ExistingRoadIndex roadIndex = new ExistingRoadIndex(networkData, nextSegment.getId());
                sampler.setExistingRoadIndex(roadIndex);

                calculateSingleSegment(level, networkData, nextSegment, sampler, params);
                processedCount++;

                // Checkpoint periódico: Salva a rede e exporta o mapa a cada 5 segmentos para não perder progresso
                if (processedCount % 5 == 0) {
                    networkData.setDirty();
                    RoadVectorMapExporter.exportToFile(level, networkData);
                }

                // Pequena pausa para não ser agressivo com o servidor
                try { Thread.sleep(80); } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Skipped when nothing was processed, so a pass with no eligible segments neither
            // exports nor sends a status message.
            if (processedCount > 0) {
                // Salvamento final ao concluir o lote
                networkData.setDirty();
                RoadVectorMapExporter.exportToFile(level, networkData);

                List<RoadSegment> finalSegments = networkData.getAllSegments();
                int finalCompleted = (int) finalSegments.stream().filter(s -> !s.getWaypoints().isEmpty()).count();
                RoadProgressTracker.setStatus(finalSegments.size(), finalCompleted, false, "Estradas prontas!");
                RoadProgressTracker.notifyProgress(level, true);
                LOGGER.info("Cálculo sequencial dinâmico finalizado: {}/{} segmentos agora possuem traçados prontos.", finalCompleted, finalSegments.size());
            }

        } catch (Exception e) {
            LOGGER.error("Erro durante execução do ciclo de pathfinding sequencial dinâmico", e);
        }
    }

    private static void calculateSingleSegment(
            ServerLevel level,
            RoadNetworkData networkData,
            RoadSegment segment,
            TerrainSampler sampler,
            PathfindingParameters params
    ) {
        try {
            BlockPos startPos = segment.getStart();
            BlockPos endPos   = segment.getEnd();

            RotaConfig config = RotaConfig.get();

            // Ajuste de borda de aldeia (se configurado)
            StructureNode nodeA = networkData.findNodeNear(startPos, 250.0);
            StructureNode nodeB = networkData.findNodeNear(endPos,   250.0);

            // Each end is aimed at the other village's centre when that node is primary, and
            // otherwise at the raw opposite endpoint. The start is refined first, so when B is not
            // primary, B's endpoint is aimed at the refined start.
            if (config.connectAtVillageBorder) {
                if (nodeA != null && nodeA.isPrimary()) {
                    BlockPos targetForA = (nodeB != null && nodeB.isPrimary())
                        ? nodeB.getSettlementCenter() : endPos;
                    BlockPos refinedStart = nodeA.getVillageStreetEndpoint(level, targetForA, config.villageBorderMargin, sampler);
                    if (refinedStart != null) startPos = refinedStart;
                }
                if (nodeB != null && nodeB.isPrimary()) {
                    BlockPos targetForB = (nodeA != null && nodeA.isPrimary())
                        ? nodeA.getSettlementCenter() : startPos;
                    BlockPos refinedEnd = nodeB.getVillageStreetEndpoint(level, targetForB, config.villageBorderMargin, sampler);
                    if (refinedEnd != null) endPos = refinedEnd;
                }
            }

            Point3D start = new Point3D(startPos.getX(), startPos.getY(), startPos.getZ());
            Point3D end   = new Point3D(endPos.getX(),   endPos.getY(),   endPos.getZ());

            long t0 = System.currentTimeMillis();
            LOGGER.debug("Iniciando A* para segmento {} (Tier: {}, Spur: {})...", segment.getId(), segment.getTier(), segment.isSpur());

            PathResult result = AStarPathfinder.findPath(start, end, sampler, params);

            long elapsed = System.currentTimeMillis() - t0;

            List<BlockPos> blockPosList = new ArrayList<>(result.waypoints().size());
            for (Point3D pt : result.waypoints()) {
                blockPosList.add(new BlockPos(pt.x(), pt.y(), pt.z()));
            }

            // HARD-SNAP: remove das pontas os waypoints que caem dentro de aldeias e
            // encaixa o início/fim da estrada na borda de aproximação do nó.

            if (nodeA != null && nodeA.isPrimary()) {
                SettlementZone zoneA = nodeA.getSettlementZone();
                SettlementBounds approachA = zoneA != null ? zoneA.getApproachPerimeterBounds() : null;
                
                // Trims leading waypoints while they lie in A's core, within 4 blocks of one of
                // A's pieces, strictly inside A's approach bounds, or in any village's core or
                // building area. Points exactly on the bounds edge are kept, because the
                // comparisons are strict.
                while (!blockPosList.isEmpty()) {
                    BlockPos first = blockPosList.get(0);
                    boolean insideCoreOrPieces = nodeA.isInsideUrbanCore(first) || nodeA.isNearAnyPiece(first.getX(), first.getZ(), 4);
                    boolean strictlyInsideApproach = approachA != null && 
                            first.getX() > approachA.minX() && first.getX() < approachA.maxX() &&
                            first.getZ() > approachA.minZ() && first.getZ() < approachA.maxZ();

                    boolean insideAny = networkData.isInsideAnyVillageUrbanCore(first) || networkData.isNearAnyVillageBuilding(first.getX(), first.getZ(), 4);
                    
                    if (insideCoreOrPieces || strictlyInsideApproach || insideAny) blockPosList.remove(0);
                    else break;
                }
                
                BlockPos borderStart;
                if (!blockPosList.isEmpty()) {
                    BlockPos first = blockPosList.get(0);
                    // A point within 1 block of the approach border is moved onto the border in
                    // place. Otherwise a perimeter point is put in front, so the road always
                    // begins on A's edge.
                    if (nodeA.isOnApproachBorder(first, 1)) {
                        borderStart = nodeA.snapToApproachBorder(first);
                        blockPosList.set(0, borderStart);
                    } else {
                        borderStart = nodeA.getPerimeterPointTowards(first, config.villageBorderMargin, sampler);
                        blockPosList.add(0, borderStart);
                    }
                } else {
                    borderStart = nodeA.getPerimeterPointTowards(endPos, config.villageBorderMargin, sampler);
                    blockPosList.add(borderStart);
                }
                
                startPos = borderStart;
                // Records the chosen border point on the node, so the village side can connect its
                // streets to this road.
                nodeA.addStreetEndpoint(startPos);
            } else {
                while (!blockPosList.isEmpty()) {
                    BlockPos first = blockPosList.get(0);
                    if (networkData.isInsideAnyVillageUrbanCore(first) || networkData.isNearAnyVillageBuilding(first.getX(), first.getZ(), 4)) blockPosList.remove(0);
                    else break;
                }
                if (!blockPosList.isEmpty()) startPos = blockPosList.get(0);
            }

            if (nodeB != null && nodeB.isPrimary()) {
                SettlementZone zoneB = nodeB.getSettlementZone();
                SettlementBounds approachB = zoneB != null ? zoneB.getApproachPerimeterBounds() : null;
                
                // Mirrors the start-side trimming, working from the tail. It runs after A's trim,
                // so on a short path both may consume the same points.
                while (!blockPosList.isEmpty()) {
                    BlockPos last = blockPosList.get(blockPosList.size() - 1);
                    boolean insideCoreOrPieces = nodeB.isInsideUrbanCore(last) || nodeB.isNearAnyPiece(last.getX(), last.getZ(), 4);
                    boolean strictlyInsideApproach = approachB != null && 
                            last.getX() > approachB.minX() && last.getX() < approachB.maxX() &&
                            last.getZ() > approachB.minZ() && last.getZ() < approachB.maxZ();

                    boolean insideAny = networkData.isInsideAnyVillageUrbanCore(last) || networkData.isNearAnyVillageBuilding(last.getX(), last.getZ(), 4);
                    
                    if (insideCoreOrPieces || strictlyInsideApproach || insideAny) blockPosList.remove(blockPosList.size() - 1);
                    else break;
                }
                
                BlockPos borderEnd;
                if (!blockPosList.isEmpty()) {
                    BlockPos last = blockPosList.get(blockPosList.size() - 1);
                    if (nodeB.isOnApproachBorder(last, 1)) {
                        borderEnd = nodeB.snapToApproachBorder(last);
                        blockPosList.set(blockPosList.size() - 1, borderEnd);
                    } else {
                        borderEnd = nodeB.getPerimeterPointTowards(last, config.villageBorderMargin, sampler);
                        blockPosList.add(borderEnd);
                    }
                } else {
                    // Aims at startPos, which by now may already be A's border point, so the
                    // fallback end faces the refined start.
                    borderEnd = nodeB.getPerimeterPointTowards(startPos, config.villageBorderMargin, sampler);
                    blockPosList.add(borderEnd);
                }
                
                endPos = borderEnd;
                nodeB.addStreetEndpoint(endPos);
            } else {
                while (!blockPosList.isEmpty()) {
                    BlockPos last = blockPosList.get(blockPosList.size() - 1);
                    if (networkData.isInsideAnyVillageUrbanCore(last) || networkData.isNearAnyVillageBuilding(last.getX(), last.getZ(), 4)) blockPosList.remove(blockPosList.size() - 1);
                    else break;
                }
                if (!blockPosList.isEmpty()) endPos = blockPosList.get(blockPosList.size() - 1);
            }

            // Recorded before the empty check, so a segment with no waypoints is still stored. It
            // therefore stays pending and is retried only after the cooldown.
            networkData.recordCalculatedSegment(
                    segment.getId(),
                    startPos,
                    endPos,
                    blockPosList,
                    result.isTunnel()
            );


            LOGGER.info("Segmento {} concluído em {}ms com {} waypoints (Túnel: {})",
                    segment.getId(), elapsed, blockPosList.size(), result.isTunnel());

            if (blockPosList.isEmpty()) {
                LOGGER.warn("Segmento {} gerou 0 waypoints. Aplicando cooldown de 30s.", segment.getId());
                // 30 000 ms is 30 seconds. The timestamp uses the wall clock, so a change to the
                // system clock stretches or shortens the cooldown.
                SEGMENT_COOLDOWNS.put(segment.getId(), System.currentTimeMillis() + 30_000L);
                return;
            }

            // Agenda renderização na thread do servidor, apenas em chunks já carregados.
            if (level.getServer() != null && level.getServer().isRunning()) {
                level.getServer().execute(() -> {
                    // The network may have been rebuilt while this path was computed; the path
                    // was recorded on the segment that now holds this id.
                    RoadSegment live = networkData.getAllSegments().stream()
                            .filter(s -> s.getId().equals(segment.getId())).findFirst().orElse(segment);
                    RoadGenerator.queueLoadedChunksForSegment(level, live);
                    RoadGenerator.generateSegmentInLoadedChunksNearPlayer(level, live, 350.0);
                });
            }

        } catch (Exception e) {
            LOGGER.error("Erro ao calcular segmento {}: {}",
                    segment.getId(), e.getMessage(), e);
            // Failures use the same 30-second cooldown, so a segment that keeps throwing is
            // retried about twice a minute rather than on every iteration.
            SEGMENT_COOLDOWNS.put(segment.getId(), System.currentTimeMillis() + 30_000L);
        }
    }

    /**
     * Retorna a distância do segmento até o jogador online mais próximo para decidir a geração dinâmica.
     * Se não houver jogadores online, usa a distância até o spawn como fallback.
     */
    public static double getDistanceToNearestPlayer(RoadSegment s, ServerLevel level) {
        // Only horizontal (X/Z) distance to the nearer of the two endpoints is measured. A player
        // beside the middle of a long segment can still count as far away.
        if (level == null) return Double.MAX_VALUE;

        // The background pass runs this while players join or leave on the server thread, so the
        // live list is copied in one step instead of being iterated; a slot emptied by a
        // concurrent removal is skipped.
        List<ServerPlayer> players = new ArrayList<>(level.players());
        if (players.isEmpty()) {
            return getDistanceToSpawn(s, level.getSharedSpawnPos());
        }

        double minDist = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            if (p == null) continue;
            BlockPos pos = p.blockPosition();
            double d1 = Math.hypot(s.getStart().getX() - pos.getX(), s.getStart().getZ() - pos.getZ());
            double d2 = Math.hypot(s.getEnd().getX() - pos.getX(), s.getEnd().getZ() - pos.getZ());
            double d = Math.min(d1, d2);
            if (d < minDist) {
                minDist = d;
            }
        }
        return minDist;
    }

    private static double getDistanceToSpawn(RoadSegment s, BlockPos spawnPos) {
        // With no spawn, every segment ties at 0, and the order falls back to the order of the
        // segment list.
        if (spawnPos == null) return 0;
        double d1 = Math.hypot(s.getStart().getX() - spawnPos.getX(), s.getStart().getZ() - spawnPos.getZ());
        double d2 = Math.hypot(s.getEnd().getX() - spawnPos.getX(), s.getEnd().getZ() - spawnPos.getZ());
        return Math.min(d1, d2);
    }

    private static int getSegmentPriority(RoadSegment segment, ServerLevel level) {
        double distToPlayer = getDistanceToNearestPlayer(segment, level);
        
        // 1. Dentro de 400 blocos do jogador próximo: Máxima Prioridade
        if (distToPlayer <= 400.0) {
            return 0;
        }
        // 2. Dentro de 1000 blocos do jogador próximo: Alta Prioridade
        if (distToPlayer <= 1000.0) {
            return 1;
        }

        // 3. Resto segue a ordem: world_spawn -> estradas principais -> aldeias isoladas -> demais
        String id = segment.getId();
        // The classification depends on id text, so renaming the id prefixes changes the order in
        // which segments are processed.
        if (id.contains("world_spawn")) {
            return 2; // conexões com o spawn
        }
        if (!segment.isSpur() && (segment.getTier() == RoadTier.PAVED || segment.getTier() == RoadTier.RURAL) && !id.startsWith("sec_")) {
            return 3; // estrada principal entre aldeias (conn_...)
        }
        if (id.startsWith("iso_")) {
            return 4; // aldeias isoladas
        }
        return 5; // estradas de grade (sec_grid_...) e outras
    }
}
