/*
 * Keeps the road network for one server level: the structure nodes, the road segments between
 * them, and the drawn paths that can be reused, all stored with the level's saved data. Each
 * register method adds or updates a node and then calls recalculateNetwork. That method rebuilds
 * the segment list from the trunk graph, the links for isolated villages, the spurs and the
 * secondary pairs, and copies in any path already known from the caches or the old segments. A
 * pathfinder later hands in drawn waypoints through recordCalculatedSegment. Every change to the
 * segments rebuilds the per-chunk index, which world generation reads without taking the lock.
 */
package com.quameto.world.data;

import com.quameto.config.RotaConfig;
import com.quameto.math.GraphEdge;
import com.quameto.math.GraphNode;
import com.quameto.math.Point2D;
import com.quameto.math.RoadGraphMath;
import com.quameto.pathfinding.MinecraftTerrainSampler;
import com.quameto.pathfinding.Point3D;
import com.quameto.world.RoadTier;
import com.quameto.world.prospector.SpawnPointOptimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistência da malha de estradas:
 *  - Índice espacial por chunk para consultas rápidas durante a geração do mundo.
 *  - Cache misto por ID e GeoKey para reaproveitar caminhos já calculados
 *    em estruturas conectadas por múltiplos segmentos.
 */
public class RoadNetworkData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/network");
    /**
     * Key under which the level's data storage files this object; get passes it to
     * computeIfAbsent.
     */
    public static final String FILE_ID = "rota_roads_network";

    /**
     * Nodes are keyed by their center; registerStructure, registerWorldSpawn and load all put a
     * node under the same position it uses as its center.
     */
    private final Map<BlockPos, StructureNode> nodes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so loops over the segments that run without the lock still go over a stable
     * snapshot.
     */
    private final List<RoadSegment> segments = new CopyOnWriteArrayList<>();

    /** Índice: ChunkPos → lista de segmentos que passam por esse chunk. */
    private volatile Map<ChunkPos, List<RoadSegment>> chunkSegmentIndex = new ConcurrentHashMap<>();

    /** Cache de caminhos resolvidos para reaproveitar dados de estruturas conectadas. */
    private final Map<String, List<BlockPos>> calculatedPathsCache = new ConcurrentHashMap<>();
    /**
     * Shares its keys with the path cache, segment IDs and geometric keys alike, so a reused path
     * brings its tunnel flag with it.
     */
    private final Map<String, Boolean> tunnelCache = new ConcurrentHashMap<>();

    /**
     * Saved under "spawn_prospected"; this object only stores and persists it.
     */
    private boolean spawnAreaProspected = false;
    /**
     * Stays null until registerWorldSpawn runs, and is saved only when set.
     */
    private BlockPos optimalSpawnPos = null;

    public synchronized BlockPos getOptimalSpawnPos() { return optimalSpawnPos; }
    public synchronized void setOptimalSpawnPos(BlockPos pos) { this.optimalSpawnPos = pos; this.setDirty(); }

    /**
     * New data is built with the no-argument constructor and saved data with load; no data-fixer
     * type is given.
     */
    public static final SavedData.Factory<RoadNetworkData> FACTORY =
            new SavedData.Factory<>(RoadNetworkData::new, RoadNetworkData::load, null);

    /**
     * Not persisted; get sets it again on every lookup, and recalculateNetwork passes it on when
     * it asks for village street endpoints.
     */
    private ServerLevel level;

    public void setLevel(ServerLevel level) { this.level = level; }
    public ServerLevel getLevel() { return level; }

    /** Retorna true se ainda existe algum segmento sem caminho calculado. */
    public synchronized boolean hasPendingSegments() {
        // A segment counts as pending while its waypoint list is empty, so with no segments at all
        // the method returns false.
        for (RoadSegment s : segments) {
            if (s.getWaypoints().isEmpty()) return true;
        }
        return false;
    }

    public boolean isSpawnAreaProspected() { return spawnAreaProspected; }
    /**
     * Like the spawn position, this marks the data dirty so the flag is written on the next save.
     */
    public void setSpawnAreaProspected(boolean prospected) { this.spawnAreaProspected = prospected; this.setDirty(); }

    // ---------- Utilidades de Geometria ----------

    /** Gera uma chave geométrica consistente para um segmento (independente da direção). */
    public String getGeoKey(BlockPos a, BlockPos b) {
        // Packs X into the high 32 bits and Z, masked as unsigned, into the low 32 bits; Y is
        // ignored. For X=1 and Z=2 this gives 4294967298.
        long kA = ((long) a.getX() << 32) | (a.getZ() & 0xFFFFFFFFL);
        long kB = ((long) b.getX() << 32) | (b.getZ() & 0xFFFFFFFFL);
        // The smaller packed value goes first, so (a, b) and (b, a) give the same key. For
        // a=(1,?,2) and b=(0,?,5) both orders give "5<->4294967298".
        return kA <= kB ? kA + "<->" + kB : kB + "<->" + kA;
    }

    /**
     * Loads or creates the data through the level's storage and then attaches the level, which
     * load does not restore.
     */
    public static RoadNetworkData get(ServerLevel level) {
        RoadNetworkData data = level.getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
        data.setLevel(level);
        return data;
    }

    // ---------- Registro de Estruturas e Recálculo de Malha ----------

    /** Registra uma estrutura e recalcula o grafo em tempo real. Retorna true se novo. */
    public synchronized boolean registerStructure(BlockPos pos, ResourceLocation structureId, int pieceCount) {
        // Asks the config whether the ID counts as a village before handing off to the overload
        // that takes the flag.
        RotaConfig config = RotaConfig.get();
        boolean isVillage = config.isVillage(structureId, null);
        return registerStructure(pos, structureId, pieceCount, isVillage);
    }

    /** Registra a estrutura com bounds padrão de 32 blocos em volta da posição. */
    public synchronized boolean registerStructure(BlockPos pos, ResourceLocation structureId, int pieceCount, boolean isVillage) {
        // Without measured bounds, the structure gets a 65-by-65 box centred on its position.
        return registerStructure(pos, structureId, pieceCount, isVillage,
                pos.getX() - 32, pos.getX() + 32, pos.getZ() - 32, pos.getZ() + 32);
    }

    /**
     * Either folds the structure into a nearby node or creates a new one. It returns true only
     * when a node was added.
     */
    public synchronized boolean registerStructure(BlockPos pos, ResourceLocation structureId, int pieceCount, boolean isVillage,
            int minX, int maxX, int minZ, int maxZ) {
        // Se já existe um nó próximo, apenas mescla/expande a métrica dele
        StructureNode existingNode = findNearbyNode(pos);
        if (existingNode != null) {
            RoadTier oldTier = existingNode.getTier();
            // The update keeps the node's center and its primary flag, so the isVillage argument
            // has no effect on a merge.
            StructureNode updated = existingNode.withUpdatedBounds(
                minX, maxX, minZ, maxZ, pieceCount
            );
            // The update is stored under the old node's center, not under the new position.
            nodes.put(existingNode.getCenter(), updated);

            // Se o Tier subiu ou caiu, recalculamos as rotas de ligação
            if (updated.getTier() != oldTier) {
                // Only a change of tier changes which roads the graph builds, so a merge that
                // keeps the tier skips the rebuild.
                LOGGER.info("Vila reclassificada metricamente [{}] em {}: {} -> {} (span={}, {} peças)",
                        updated.getId(), pos, oldTier, updated.getTier(), updated.getSpan(), updated.getPieceCount());
                // Runs while the updated node is already in the map, so the new tier is used.
                recalculateNetwork();
            }
            this.setDirty();
            // A merge marks the data dirty but reports false.
            return false;
        }

        // Reached only when findNearbyNode found nothing at, inside or near this position.
        RotaConfig config = RotaConfig.get();

        boolean isPrimary;
        RoadTier tier;
        // Villages become primary nodes with a tier taken from their size; any other structure is
        // secondary and uses the configured secondary tier.
        if (isVillage) {
            isPrimary = true;
            tier = StructureNode.calculateVillageTier(minX, maxX, minZ, maxZ, pieceCount);
            // Largest extent along X or Z, used only in the log lines. For bounds 0..80 by 0..40
            // the span is 80.
            int span = Math.max(Math.abs(maxX - minX), Math.abs(maxZ - minZ));
            if (tier == RoadTier.PAVED) {
                LOGGER.info("GRANDE CIDADE / METRÓPOLE detectada [{}] em {} (span={}, {} peças) -> Relevância ALTA (PAVED)",
                    structureId, pos, span, pieceCount);
            } else if (tier == RoadTier.RURAL) {
                LOGGER.info("VILA PADRÃO / MÉDIA detectada [{}] em {} (span={}, {} peças) -> Relevância MÉDIA (RURAL)",
                    structureId, pos, span, pieceCount);
            } else {
                LOGGER.info("VILAREJO PEQUENO / ASSENTAMENTO detectado [{}] em {} (span={}, {} peças) -> Relevância TRILHA (TRAIL)",
                    structureId, pos, span, pieceCount);
            }
        } else {
            isPrimary = false;
            // Every secondary node gets the same tier, whatever its size or piece count.
            tier = config.secondaryRoadTier;
            LOGGER.info("Estrutura secundária detectada [{}] em {} -> Relevância SECUNDÁRIA ({})", structureId, pos, tier);
        }

        // Markers and categories are stored on the node to tell villages from secondary
        // structures.
        String marker = isVillage ? "X" : "XX";
        String category = isVillage ? "VILLAGE" : "SECONDARY_STRUCTURE";
        // The ID includes the structure path and the XZ position, for example
        // "village_plains@120_-48". Segment IDs built from node IDs therefore stay stable across
        // rebuilds.
        String nodeId = structureId.getPath() + "@" + pos.getX() + "_" + pos.getZ();

        StructureNode node = new StructureNode(
            nodeId, pos, structureId, pieceCount, tier, 
            isPrimary, minX, maxX, minZ, maxZ, marker, category
        );
        // The node must be in the map before the rebuild so that recalculateNetwork includes it.
        nodes.put(pos, node);

        recalculateNetwork();
        this.setDirty();
        return true;
    }

    /** Registra o spawn do mundo como um nó da malha se nenhuma vila próxima existir. */
    public synchronized boolean registerWorldSpawn(ServerLevel level) {
        RotaConfig config = RotaConfig.get();
        // Does nothing unless the config asks to connect the world spawn.
        if (!config.connectWorldSpawn) return false;

        BlockPos rawSpawnPos = level.getSharedSpawnPos();
        // Both early returns happen before the optimizer runs, so no spawn position is stored.
        if (rawSpawnPos == null) return false;

        // 1. Encontra a melhor coordenada em volta do spawn original
        BlockPos spawnPos = SpawnPointOptimizer.findOptimalSpawn(level, rawSpawnPos, this);

        // 2. Ajusta a altura Y usando a superfície do terreno
        MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(level);
        // The surface height from the sampler may raise the optimized Y, but it never lowers it.
        int surfaceY = sampler.getHeight(spawnPos.getX(), spawnPos.getZ());
        // For an optimized Y of 60 and a surface of 72, the spawn is placed at Y 72.
        BlockPos actualSpawnPos = new BlockPos(spawnPos.getX(), Math.max(surfaceY, spawnPos.getY()), spawnPos.getZ());

        // Salva a coordenada ajustada no estado
        setOptimalSpawnPos(actualSpawnPos);

        // Se já existem nós e se qualquer um deles for 'world_spawn', já foi registrado.
        // Também, se houver qualquer estrutura primária (vila, etc.) muito próxima da nova coordenada ideal, usamos ela.
        for (StructureNode node : nodes.values()) {
            // A node whose path is "world_spawn" means the spawn is already registered. The
            // adjusted position was stored above even so.
            if (node.getStructureId().getPath().equals("world_spawn")) {
                return false;
            }
            // A primary node within 250 blocks in XZ stands in for the spawn, and no extra node is
            // added. The loop returns on the first node that meets either test, in map order.
            if (node.isPrimary() && Math.hypot(node.getCenter().getX() - actualSpawnPos.getX(), node.getCenter().getZ() - actualSpawnPos.getZ()) < 250) {
                LOGGER.info("Spawn em {} está dentro da área da vila {} (< 250 blocos). A vila servirá como início!", actualSpawnPos, node.getId());
                return false;
            }
        }

        // Registra o spawn como um nó primário na coordenada ajustada
        ResourceLocation spawnId = ResourceLocation.fromNamespaceAndPath("rota_roads", "world_spawn");
        // The spawn node's tier comes straight from the config, not from calculateVillageTier.
        RoadTier tier = config.worldSpawnRoadTier;

        // Define bounds limites centrados no ponto ideal exato
        int minX = actualSpawnPos.getX() - 6;
        // The spawn node gets a fixed 13-by-13 box around the adjusted position.
        int maxX = actualSpawnPos.getX() + 6;
        int minZ = actualSpawnPos.getZ() - 6;
        int maxZ = actualSpawnPos.getZ() + 6;

        String nodeId = "world_spawn@" + actualSpawnPos.getX() + "_" + actualSpawnPos.getZ();
        // Registered as a primary node with a fixed piece count of 20, so it joins the trunk graph
        // the same way a village does.
        StructureNode node = new StructureNode(nodeId, actualSpawnPos, spawnId, 20, tier, true, minX, maxX, minZ, maxZ, "SPAWN", "WORLD_SPAWN");

        nodes.put(actualSpawnPos, node);
        LOGGER.info("Ponto de Spawn do Jogador registrado na malha de estradas em {} (Tier: {})", actualSpawnPos, tier);

        // The spawn node takes part in this rebuild like any other primary node.
        recalculateNetwork();
        this.setDirty();
        return true;
    }

    /**
     * One structure for registerStructuresBatch, with its measured XZ bounds.
     */
    public record StructureCandidate(BlockPos pos, ResourceLocation structureId, int pieceCount, boolean isVillage, int minX, int maxX, int minZ, int maxZ) {}

    /** Registra múltiplas estruturas e recalcula o grafo apenas uma vez. */
    public synchronized int registerStructuresBatch(List<StructureCandidate> candidates) {
        // An empty or null batch changes nothing and does not mark the data dirty.
        if (candidates == null || candidates.isEmpty()) return 0;

        RotaConfig config = RotaConfig.get();

        int added = 0;
        for (StructureCandidate c : candidates) {
            // Nodes added earlier in the same batch are already in the map, so a later candidate
            // close to one of them is skipped. Unlike registerStructure, a close candidate is not
            // merged into the existing node.
            if (nodes.containsKey(c.pos()) || hasNearbyNode(c.pos())) continue;

            boolean isPrimary;
            RoadTier tier;
            if (c.isVillage()) {
                isPrimary = true;
                tier = StructureNode.calculateVillageTier(c.minX(), c.maxX(), c.minZ(), c.maxZ(), c.pieceCount());
            } else {
                isPrimary = false;
                tier = config.secondaryRoadTier;
            }

            String marker = c.isVillage() ? "X" : "XX";
            String category = c.isVillage() ? "VILLAGE" : "SECONDARY_STRUCTURE";
            String nodeId = c.structureId().getPath() + "@" + c.pos().getX() + "_" + c.pos().getZ();

            StructureNode node = new StructureNode(
                nodeId, c.pos(), c.structureId(), c.pieceCount(), tier, 
                isPrimary, c.minX(), c.maxX(), c.minZ(), c.maxZ(), marker, category
            );
            // The node is inserted without a rebuild. The single recalculation after the loop sees
            // the whole batch.
            nodes.put(c.pos(), node);
            added++;
        }

        // The graph is rebuilt only when at least one new node was added.
        if (added > 0) {
            recalculateNetwork();
            this.setDirty();
        }
        return added;
    }

    /** Retorna o nó existente se houver: 1. Exatamente no mesmo BlockPos; 2. Se a posição estiver dentro dos bounds expandidos do nó; ou 3. Se estiver próxima. */
    public synchronized StructureNode findNearbyNode(BlockPos pos) {
        // A null position never matches a node.
        if (pos == null) return null;
        // The tests run per node in map iteration order, and the first node that passes any of
        // them is returned, not the closest one.
        for (StructureNode existing : nodes.values()) {
            // 1. Coincidência exata de coordenadas
            if (existing.getCenter().equals(pos)) return existing;
            
            // 2. Verifica se 'pos' está dentro dos bounds expandidos (com pequena tolerância de 32 blocos) do nó existente
            if (pos.getX() >= existing.getMinX() - 32 && pos.getX() <= existing.getMaxX() + 32 &&
                pos.getZ() >= existing.getMinZ() - 32 && pos.getZ() <= existing.getMaxZ() + 32) {
                // A node with bounds 0..64 on X accepts any X from -32 to 96, if Z is also in its
                // widened range.
                return existing;
            }

            // 3. Verifica proximidade de raio (fallback para casos normais)
            double dist = Math.hypot(existing.getCenter().getX() - pos.getX(), existing.getCenter().getZ() - pos.getZ());
            // Primary nodes take positions within 90 blocks of the center and secondary nodes
            // within 50, measured in XZ.
            int threshold = existing.isPrimary() ? 90 : 50;
            if (dist < threshold) {
                return existing;
            }
        }
        return null;
    }

    /** Verifica se há um nó existente próximo à posição. */
    public synchronized boolean hasNearbyNode(BlockPos pos) {
        // Gives the same answer that registerStructure and registerStructuresBatch use to decide
        // on a merge or a skip.
        return findNearbyNode(pos) != null;
    }

    // ---------- Métodos de Travessia e Consultas Paralelas ----------

    public synchronized void recordCalculatedSegment(String segmentId, BlockPos start, BlockPos end, List<BlockPos> waypoints, boolean isTunnel) {
        // An empty or null path is ignored, so the segment stays pending.
        if (waypoints == null || waypoints.isEmpty()) return;
        // The caller's list is copied, and every store below gets its own copy.
        List<BlockPos> finalWaypoints = new ArrayList<>(waypoints);

        // Keys the path by its geometry as well as its ID, so a segment with a new ID but the same
        // ends can reuse it later.
        String geoKey = getGeoKey(start, end);

        // Registra o cache por ID e por chave geométrica
        calculatedPathsCache.put(segmentId, new ArrayList<>(finalWaypoints));
        // Both cache entries keep the order given here. copyExistingWaypointsIfPresent reverses a
        // cached path when the path runs the other way.
        calculatedPathsCache.put(geoKey, new ArrayList<>(finalWaypoints));
        // The tunnel flag is keyed the same way as the path.
        tunnelCache.put(segmentId, isTunnel);
        tunnelCache.put(geoKey, isTunnel);

        // Aplicação varre toda a malha resolvida buscando endpoints geométricos idênticos ou quase idênticos.
        boolean applied = false;
        // The loop does not stop at the first match. Every segment whose ID matches, or whose ends
        // lie within 120 blocks of these ends, gets the path.
        for (RoadSegment seg : segments) {
            boolean sameIdMatch = seg.getId().equals(segmentId);
            // 14400 is 120 squared; BlockPos.distSqr also counts the Y difference.
            boolean directCoordMatch = seg.getStart().distSqr(start) <= 14400.0 && seg.getEnd().distSqr(end) <= 14400.0;
            boolean reverseCoordMatch = seg.getStart().distSqr(end) <= 14400.0 && seg.getEnd().distSqr(start) <= 14400.0;

            // The ID test comes first, so a segment with the same ID takes the path as given even
            // when its ends lie reversed.
            if (sameIdMatch || directCoordMatch) {
                // The segment's ends are moved to the ends of the path, so a later geometric key
                // for it matches the cached one.
                seg.setEndpoints(start, end);
                seg.setWaypoints(new ArrayList<>(finalWaypoints));
                seg.setTunnel(isTunnel);
                applied = true;
            } else if (reverseCoordMatch) {
                // Segmento em sentido oposto: aplica o caminho invertido
                List<BlockPos> rev = new ArrayList<>(finalWaypoints);
                // The segment ends are swapped to match the reversed list, so the first waypoint
                // stays next to the segment's start.
                Collections.reverse(rev);
                seg.setEndpoints(end, start);
                seg.setWaypoints(rev);
                seg.setTunnel(isTunnel);
                applied = true;
            }
        }
        
        // The index is rebuilt because a segment with a path is indexed along its waypoints, not
        // only at its ends.
        rebuildSpatialIndex();
        this.setDirty();
        
        int total = segments.size();
        // Counts segments that have a path, the same rule hasPendingSegments uses.
        int completed = (int) segments.stream().filter(s -> !s.getWaypoints().isEmpty()).count();
        LOGGER.info("Segmento gravado na malha: {} ({} waypoints, aplicada={}). Segmentos prontos: {}/{}",
            segmentId, finalWaypoints.size(), applied, completed, total);
        // The busy flag passed to the tracker stays true while any segment still has no path.
        RoadProgressTracker.setStatus(total, completed, completed < total, "Segmento gravado");
    }

    /**
     * Funde os waypoints candidatos com os traçados de todos os outros segmentos já calculados
     * que passem a menos da distância de contato (no mínimo 35 blocos, ou 3x o raio de segurança).
     */
    public synchronized List<BlockPos> unifyWaypointsWithExistingSegments(String currentSegmentId, List<BlockPos> candidateWaypoints, int safetyRadius) {
        // Lists too short to form a corridor are returned as the same reference, unchanged.
        if (candidateWaypoints == null || candidateWaypoints.size() < 2) return candidateWaypoints;
        // A radius of zero or less turns the merge off.
        if (safetyRadius <= 0) return candidateWaypoints;

        // The contact distance is at least 35 blocks: a radius of 10 gives 35 (1225 squared), and
        // a radius of 20 gives 60 (3600 squared).
        int touchDist = Math.max(35, safetyRadius * 3);
        int touchDistSq = touchDist * touchDist;

        // Works on a copy, so the caller's list is never changed.
        List<BlockPos> result = new ArrayList<>(candidateWaypoints);
        for (RoadSegment existing : segments) {
            // The segment being drawn is never merged against its own old path.
            if (existing.getId().equals(currentSegmentId)) continue;
            List<BlockPos> existingWps = existing.getWaypoints();
            // Segments without a path yet, or with a single point, are skipped.
            if (existingWps == null || existingWps.size() < 2) continue;
            // Each merge takes the previous result as input, so the candidate can snap onto
            // several existing roads one after another.
            result = mergeWaypointLists(result, existingWps, touchDistSq);
        }
        // Nothing here is stored; the caller decides whether to record the result.
        return result;
    }

    /** Passa em todos os pares já calculados buscando trechos paralelos e funde os coincidentes. */
    public synchronized void unifyAllSegmentsInNetwork(int safetyRadius) {
        // Both the config switch and a positive radius are required; otherwise nothing changes and
        // the data is not marked dirty.
        if (!RotaConfig.get().mergeParallelRoads || safetyRadius <= 0) return;
        int touchDist = Math.max(35, safetyRadius * 3);
        int touchDistSq = touchDist * touchDist;

        int n = segments.size();
        // Each unordered pair is visited once, and only the later segment B is reshaped to follow
        // the earlier segment A.
        for (int i = 0; i < n; i++) {
            RoadSegment segA = segments.get(i);
            if (segA.getWaypoints().isEmpty()) continue;

            for (int j = i + 1; j < n; j++) {
                RoadSegment segB = segments.get(j);
                if (segB.getWaypoints().isEmpty()) continue;

                // Mescla segB contra o traçado segA
                List<BlockPos> mergedB = mergeWaypointLists(segB.getWaypoints(), segA.getWaypoints(), touchDistSq);
                // The reference test works because mergeWaypointLists hands back the same
                // candidate list when nothing merged. Results with fewer than two points are
                // thrown away.
                if (mergedB != segB.getWaypoints() && mergedB.size() >= 2) {
                    segB.setWaypoints(mergedB);
                    // A B that merged onto a tunnel road is itself marked as a tunnel. A
                    // non-tunnel A never clears B's flag.
                    if (segA.isTunnel()) {
                        segB.setTunnel(true);
                    }
                    // Atualiza o cache para refletir as mudanças na persistência
                    calculatedPathsCache.put(segB.getId(), mergedB);
                    // The geometric key is taken from B's own stored ends, matching how
                    // recordCalculatedSegment keyed it.
                    String geoKey = getGeoKey(segB.getStart(), segB.getEnd());
                    calculatedPathsCache.put(geoKey, mergedB);
                }
            }
        }
        rebuildSpatialIndex();
        this.setDirty();
    }

    /**
     * Converts both paths to Point3D, merges them through RoadGraphMath.mergeCorridorPaths, and
     * converts the result back. It is static, so it uses no state of the network.
     */
    public static List<BlockPos> mergeWaypointLists(List<BlockPos> candidate, List<BlockPos> existing, int touchDistSq) {
        // Null or short lists return the candidate reference, which callers read as "no change".
        if (candidate == null || candidate.size() < 2 || existing == null || existing.size() < 2) return candidate;

        // Conversion keeps the order and all three coordinates of every point.
        List<Point3D> candPts = new ArrayList<>(candidate.size());
        for (BlockPos p : candidate) candPts.add(new Point3D(p.getX(), p.getY(), p.getZ()));

        List<Point3D> existPts = new ArrayList<>(existing.size());
        for (BlockPos p : existing) existPts.add(new Point3D(p.getX(), p.getY(), p.getZ()));

        // Funde os corredores; a mesma lista de volta significa que nada mudou
        List<Point3D> mergedPts = RoadGraphMath.mergeCorridorPaths(candPts, existPts, touchDistSq);
        // The merge math signals "nothing merged" by returning its own input list, and that is
        // mapped back to the original candidate reference.
        if (mergedPts == candPts) return candidate;

        // Any merge yields a new list, so callers can tell a change by reference.
        List<BlockPos> result = new ArrayList<>(mergedPts.size());
        for (Point3D pt : mergedPts) {
            result.add(new BlockPos(pt.x(), pt.y(), pt.z()));
        }
        return result;
    }

    /**
     * Gives a freshly built segment a path that is already known. It tries the path cache by ID,
     * then by geometric key, then the old segment with the same ID, then any old segment whose
     * ends lie within 120 blocks either way. A miss everywhere leaves the segment pending.
     */
    private void copyExistingWaypointsIfPresent(RoadSegment seg, Map<String, RoadSegment> existingMap) {
        // The key comes from the new segment's ends, which may be village border points rather
        // than node centers.
        String geoKey = getGeoKey(seg.getStart(), seg.getEnd());

        // 1. Tenta carregar dos caches por ID e por chave geométrica
        List<BlockPos> cachedWaypoints = calculatedPathsCache.get(seg.getId());
        // The geometric key is tried only when there is no entry under the segment ID.
        if (cachedWaypoints == null) {
            cachedWaypoints = calculatedPathsCache.get(geoKey);
        }
        // Any cache hit ends the search, so old segments are not looked at.
        if (cachedWaypoints != null && !cachedWaypoints.isEmpty()) {
            List<BlockPos> points = new ArrayList<>(cachedWaypoints);
            // A cached path whose first point is nearer the end is reversed. For example, a first
            // point 10 blocks from the end and 200 from the start is reversed so the path begins
            // at the start.
            if (points.get(0).distSqr(seg.getEnd()) < points.get(0).distSqr(seg.getStart())) {
                Collections.reverse(points);
            }
            seg.setWaypoints(points);
            // Same lookup order for the tunnel flag: ID, then geometric key, and false when
            // neither is known.
            seg.setTunnel(tunnelCache.getOrDefault(seg.getId(), tunnelCache.getOrDefault(geoKey, false)));
            // Only an old segment with the same ID passes on its status.
            RoadSegment old = existingMap.get(seg.getId());
            if (old != null) {
                seg.setStatus(old.getStatus());
            }
            return;
        }

        // 2. Fallback para os segmentos da malha anterior
        RoadSegment old = existingMap.get(seg.getId());
        // The geometric scan runs only when no old segment has this ID. An old segment with the ID
        // but no path ends the search with nothing copied.
        if (old == null) {
            // Old segments without a path cannot give anything and are skipped.
            for (RoadSegment cand : existingMap.values()) {
                if (cand.getWaypoints().isEmpty()) continue;
                // The map is keyed by ID, so no candidate's ID can equal one that just missed in
                // the lookup.
                if (cand.getId().equals(seg.getId())) {
                    old = cand; break;
                }
                
                // Ends within 120 blocks, measured as BlockPos squared distance, count as the same
                // road, in either direction.
                boolean directMatch = cand.getStart().distSqr(seg.getStart()) <= 14400.0 && cand.getEnd().distSqr(seg.getEnd()) <= 14400.0;
                boolean reverseMatch = cand.getStart().distSqr(seg.getEnd()) <= 14400.0 && cand.getEnd().distSqr(seg.getStart()) <= 14400.0;
                // A direct match is applied by the shared copy step below, which also fills both
                // caches.
                if (directMatch) {
                    old = cand; break;
                } else if (reverseMatch) {
                    // A reverse match is applied and cached here with its own reversed copy.
                    List<BlockPos> rev = new ArrayList<>(cand.getWaypoints());
                    Collections.reverse(rev);
                    seg.setWaypoints(rev);
                    seg.setTunnel(cand.isTunnel());
                    seg.setStatus(cand.getStatus());
                    // Fills the caches so the next rebuild finds this path by ID or by key without
                    // scanning again.
                    calculatedPathsCache.put(seg.getId(), rev);
                    calculatedPathsCache.put(geoKey, rev);
                    tunnelCache.put(seg.getId(), cand.isTunnel());
                    tunnelCache.put(geoKey, cand.isTunnel());
                    return;
                }
            }
        }
        
        // Applies a path found by ID or by direct match and records it under both cache keys.
        if (old != null && !old.getWaypoints().isEmpty()) {
            // The old list is handed on as is, not copied.
            seg.setWaypoints(old.getWaypoints());
            seg.setTunnel(old.isTunnel());
            seg.setStatus(old.getStatus());
            calculatedPathsCache.put(seg.getId(), old.getWaypoints());
            calculatedPathsCache.put(geoKey, old.getWaypoints());
            tunnelCache.put(seg.getId(), old.isTunnel());
            tunnelCache.put(geoKey, old.isTunnel());
        }
    }

    /**
     * Recalcula todo o grafo. Preserva os IDs de segmentos já construídos ou com rotas
     * salvas para calcular quais estruturas ainda precisam de estradas.
     */
    public synchronized void recalculateNetwork() {
        // The config is read once per rebuild, so every step uses the same settings.
        RotaConfig config = RotaConfig.get();

        // 1. Fixa as arestas-tronco já construídas ou calculadas (apenas constroi conexões faltantes)
        Map<String, RoadSegment> existingMap = new HashMap<>();
        // Trunk roads that already have a path or were built are passed to the graph builder as
        // fixed edges, so later registrations only add missing links.
        List<GraphEdge> lockedEdges = new ArrayList<>();
        // Guards against the same ID being locked twice.
        Set<String> seenLockedIds = new HashSet<>();
        // Every old segment goes into the ID map, locked or not, so any of them can still give its
        // path to a new segment.
        for (RoadSegment oldSeg : segments) {
            existingMap.put(oldSeg.getId(), oldSeg);
            // Spurs and the prefixed link kinds (spur_, iso_, sec_, y_, x_) are never locked. Only
            // trunk roads with a path or a finished build become fixed edges.
            if ((oldSeg.isConstructed() || !oldSeg.getWaypoints().isEmpty())
                && !oldSeg.isSpur() && !oldSeg.getId().startsWith("spur_")
                && !oldSeg.getId().startsWith("iso_") && !oldSeg.getId().startsWith("sec_")
                && !oldSeg.getId().startsWith("y_") && !oldSeg.getId().startsWith("x_")
                && seenLockedIds.add(oldSeg.getId())) {
                Point2D pA = new Point2D(oldSeg.getStart().getX(), oldSeg.getStart().getZ());
                Point2D pB = new Point2D(oldSeg.getEnd().getX(), oldSeg.getEnd().getZ());
                // Locked edges keep the segment's ID, so the trunk graph gives back the same ID
                // and the old segment can be reused as is.
                lockedEdges.add(new GraphEdge(oldSeg.getId(), pA, pB, oldSeg.getTier(), false));
            }
        }

        // Primary nodes form the trunk graph; secondary nodes are attached later by the
        // isolated-village links, spurs and pair links.
        List<GraphNode> primaryNodes = new ArrayList<>();
        List<GraphNode> secondaryNodes = new ArrayList<>();
        for (StructureNode node : nodes.values()) {
            if (node.isPrimary()) {
                primaryNodes.add(node.toGraphNode());
            } else {
                secondaryNodes.add(node.toGraphNode());
            }
        }
        // Garante determinismo: mesma ordem de nós independentemente da ordem do mapa
        primaryNodes.sort(Comparator.comparing(GraphNode::id));
        // Sorting by ID keeps the graph and the added links the same for the same set of nodes.
        secondaryNodes.sort(Comparator.comparing(GraphNode::id));

        // 2. Gera as conexões entre vilas respeitando as arestas fixas
        List<GraphEdge> trunkEdges = RoadGraphMath.buildTrunkNetwork(
            primaryNodes,
            config.mainRoadMaxDistance,
            config.useHighestRelevanceForTier,
            config.maxRoadsPerVillage,
            config.allowRoadLoops,
            lockedEdges
        );

        // The IDs and geometric keys seen so far are shared by every later step, so no two
        // segments share an ID or the same pair of ends.
        List<RoadSegment> newSegments = new ArrayList<>();
        Set<String> addedSegmentIds = new HashSet<>();
        Set<String> addedGeoKeys = new HashSet<>();
        for (GraphEdge edge : trunkEdges) {
            // An edge ID that appears twice is built only once.
            if (!addedSegmentIds.add(edge.id())) continue;

            // A trunk edge that maps to an old segment with a path or a build is kept as the same
            // object, with its ends and status.
            RoadSegment existingSeg = existingMap.get(edge.id());
            if (existingSeg != null && (existingSeg.isConstructed() || !existingSeg.getWaypoints().isEmpty())) {
                // Mapeia a chave geométrica da estrada para evitar duplicatas de câmbio de endpoint
                String geoKey = getGeoKey(existingSeg.getStart(), existingSeg.getEnd());
                // Recording the key stops a later link with the same ends from being added twice.
                addedGeoKeys.add(geoKey);

                // The existing segment object is kept as is, with its current ends, path and
                // status.
                newSegments.add(existingSeg);

                // Ainda registramos as pontas da estrada como saídas de rua dos nós
                StructureNode nA = findNodeFor(edge.pointA());
                // Nodes are found by exact XZ equality with the edge ends; an edge end that
                // matches no node adds no street endpoint.
                StructureNode nB = findNodeFor(edge.pointB());
                // The real ends of a drawn road are its first and last waypoints, which may differ
                // from the stored segment ends.
                BlockPos pA = !existingSeg.getWaypoints().isEmpty() ? existingSeg.getWaypoints().get(0) : existingSeg.getStart();
                BlockPos pB = !existingSeg.getWaypoints().isEmpty() ? existingSeg.getWaypoints().get(existingSeg.getWaypoints().size() - 1) : existingSeg.getEnd();
                if (nA != null) nA.addStreetEndpoint(pA);
                if (nB != null) nB.addStreetEndpoint(pB);
            } else {
                // New or still-pending trunk edges are rebuilt from the current node positions.
                StructureNode nodeA = findNodeFor(edge.pointA());
                StructureNode nodeB = findNodeFor(edge.pointB());

                BlockPos startPos;
                BlockPos endPos;

                // Border connection needs both nodes. Without them the road runs between node
                // positions.
                if (config.connectAtVillageBorder && nodeA != null && nodeB != null) {
                    // A primary node starts the road at a street point on its edge that faces the
                    // other side, aimed at the other's settlement center when the other is also
                    // primary. A secondary node uses its center.
                    startPos = nodeA.isPrimary()
                        ? nodeA.getVillageStreetEndpoint(level, nodeB.isPrimary() ? nodeB.getSettlementCenter() : nodeB.getCenter(), config.villageBorderMargin)
                        : nodeA.getCenter();
                    // The same rule as for the start, seen from node B.
                    endPos = nodeB.isPrimary()
                        ? nodeB.getVillageStreetEndpoint(level, nodeA.isPrimary() ? nodeA.getSettlementCenter() : nodeA.getCenter(), config.villageBorderMargin)
                        : nodeB.getCenter();
                } else {
                    // The fallback uses the exact node position when one exists, otherwise the
                    // edge point at Y 64.
                    startPos = findBlockPosFor(edge.pointA());
                    endPos = findBlockPosFor(edge.pointB());
                }

                // Street endpoints are added before the duplicate check below, so a skipped
                // duplicate still leaves its endpoint on the node.
                if (nodeA != null && nodeA.isPrimary()) {
                    nodeA.addStreetEndpoint(startPos);
                }
                if (nodeB != null && nodeB.isPrimary()) {
                    nodeB.addStreetEndpoint(endPos);
                }

                // A different edge ID with the same pair of ends is dropped here.
                String geoKey = getGeoKey(startPos, endPos);
                // Keys are direction-free, so a reverse edge also counts as a duplicate.
                if (!addedGeoKeys.add(geoKey)) {
                    continue; // evita duplicar a rota por completo
                }

                // Each end keeps its own node's tier, and the edge's tier is used when no node is
                // found.
                RoadTier startTier = nodeA != null ? nodeA.getTier() : edge.tier();
                RoadTier endTier = nodeB != null ? nodeB.getTier() : edge.tier();

                // The last constructor argument is false, which creates a trunk segment, not a
                // spur.
                RoadSegment seg = new RoadSegment(edge.id(), startPos, endPos, edge.tier(), startTier, endTier, false);
                // A segment rebuilt with moved ends can still take the old path through the
                // geometric lookup.
                copyExistingWaypointsIfPresent(seg, existingMap);
                newSegments.add(seg);
            }
        }

        // Conta as conexões-tronco de cada vila para detectar vilas isoladas
        Map<String, Integer> villageDegrees = new HashMap<>();
        // Degrees are counted over all trunk edges, locked ones included. Each edge end is matched
        // to the nearest primary node within 96 blocks.
        for (GraphEdge edge : trunkEdges) {
            // Nearest-node matching allows for edge ends that sit on a village border instead of
            // the center.
            GraphNode nA = RoadGraphMath.findClosestNode(primaryNodes, edge.pointA(), 96.0);
            GraphNode nB = RoadGraphMath.findClosestNode(primaryNodes, edge.pointB(), 96.0);
            // An edge end with no village within 96 blocks adds to no degree.
            if (nA != null) villageDegrees.merge(nA.id(), 1, Integer::sum);
            if (nB != null) villageDegrees.merge(nB.id(), 1, Integer::sum);
        }

        // Secondary nodes in this set get no further iso, spur or pair link.
        Set<String> connectedSecondaryIds = new HashSet<>();
        // Mapeia ramificações existentes para saber quais secundárias já foram conectadas
        for (RoadSegment oldSeg : segments) {
            // Old spurs with a path or a build are carried over as they are, because locking skips
            // spurs and the trunk graph never makes them.
            if (oldSeg.isSpur() && (oldSeg.isConstructed() || !oldSeg.getWaypoints().isEmpty())) {
                // A spur whose ID is already in use is not added twice.
                if (addedSegmentIds.add(oldSeg.getId())) {
                    String geoKey = getGeoKey(oldSeg.getStart(), oldSeg.getEnd());
                    addedGeoKeys.add(geoKey);
                    newSegments.add(oldSeg);

                    // A secondary counts as connected when its node ID appears anywhere inside the
                    // spur's ID, since spur IDs are built from the secondary's ID.
                    for (GraphNode sec : secondaryNodes) {
                        if (oldSeg.getId().contains(sec.id())) {
                            connectedSecondaryIds.add(sec.id());
                        }
                    }
                }
            }
        }

        // With secondary roads switched off or no secondary nodes, the new list holds only trunk
        // roads and nothing else is added.
        if (config.secondaryRoadsEnabled && !secondaryNodes.isEmpty()) {
            // Conecta vilas isoladas às estruturas secundárias mais próximas
            for (GraphNode village : primaryNodes) {
                // Degree 0 means no trunk edge ends near this village, including villages beyond
                // the main road distance from every other.
                int degree = villageDegrees.getOrDefault(village.id(), 0);
                if (degree == 0) {
                    // The list is made once per village. Secondaries this village connects in the
                    // loop below are still in it, but a later village no longer sees them.
                    List<GraphNode> candidates = secondaryNodes.stream()
                            .filter(sec -> !connectedSecondaryIds.contains(sec.id()))
                            .filter(sec -> village.pos().distanceTo(sec.pos()) <= config.mainRoadMaxDistance)
                            .sorted(Comparator.comparingDouble(sec -> village.pos().distanceTo(sec.pos())))
                            .toList();

                    // For example, with maxRoadsPerVillage 2 and three candidates, the two nearest
                    // are joined.
                    int toConnect = Math.min(config.maxRoadsPerVillage, candidates.size());
                    for (int i = 0; i < toConnect; i++) {
                        GraphNode sec = candidates.get(i);
                        // Ordering the two IDs makes the link ID the same whichever end comes
                        // first.
                        String segId = "iso_" + (village.id().compareTo(sec.id()) < 0 ? village.id() + "<->" + sec.id() : sec.id() + "<->" + village.id());
                        if (addedSegmentIds.add(segId)) {
                            StructureNode villageNode = findNodeFor(village.pos());
                            StructureNode secNode = findNodeFor(sec.pos());

                            // Only the village end can start at a border point; the secondary end
                            // is always its node position.
                            BlockPos startPos = (config.connectAtVillageBorder && villageNode != null && secNode != null)
                                ? villageNode.getVillageStreetEndpoint(level, secNode.isPrimary() ? secNode.getSettlementCenter() : secNode.getCenter(), config.villageBorderMargin)
                                : findBlockPosFor(village.pos());
                            // findBlockPosFor falls back to Y 64 when no node sits exactly at the
                            // point.
                            BlockPos endPos = findBlockPosFor(sec.pos());

                            String geoKey = getGeoKey(startPos, endPos);
                            // A link whose ends match an earlier segment's ends is skipped, though
                            // its ID stays taken.
                            if (!addedGeoKeys.add(geoKey)) continue;

                            // The link takes the village's tier when the highest-relevance option
                            // is on, and the secondary tier otherwise.
                            RoadTier tier = config.useHighestRelevanceForTier ? village.tier() : config.secondaryRoadTier;
                            if (villageNode != null && villageNode.isPrimary()) {
                                villageNode.addStreetEndpoint(startPos);
                            }

                            // Each end keeps its own node's tier, and the link tier or secondary
                            // tier fills in when a node is missing.
                            RoadTier startTier = villageNode != null ? villageNode.getTier() : tier;
                            RoadTier endTier = secNode != null ? secNode.getTier() : config.secondaryRoadTier;

                            // Created as a non-spur, so later rebuilds keep it only through the ID
                            // map and the path caches, never as a locked edge.
                            RoadSegment seg = new RoadSegment(segId, startPos, endPos, tier, startTier, endTier, false);
                            copyExistingWaypointsIfPresent(seg, existingMap);
                            newSegments.add(seg);
                            // Marks the secondary as taken so it gets no spur and no pair link
                            // below.
                            connectedSecondaryIds.add(sec.id());
                            // Raises the degree, though the test above already ran for this
                            // village.
                            villageDegrees.merge(village.id(), 1, Integer::sum);
                            LOGGER.info("Vila isolada [{}] conectada diretamente à estrutura secundária [{}] (Distância: {} blocos)", village.id(), sec.id(), String.format(Locale.ROOT, "%.1f", village.pos().distanceTo(sec.pos())));
                        }
                    }
                }
            }

            // Constrói ramificações de estruturas secundárias para a malha principal
            List<GraphEdge> anchorEdges = new ArrayList<>();
            // Anchors are every segment chosen so far, trunk roads, carried spurs and isolated
            // links alike, each as a 2D edge. Spurs added in the loop below are not anchors for
            // later spurs.
            for (RoadSegment seg : newSegments) {
                Point2D pA = new Point2D(seg.getStart().getX(), seg.getStart().getZ());
                Point2D pB = new Point2D(seg.getEnd().getX(), seg.getEnd().getZ());
                anchorEdges.add(new GraphEdge(seg.getId(), pA, pB, seg.getTier(), seg.isSpur()));
            }

            // Without any anchor there is nothing for a spur to join.
            if (!anchorEdges.isEmpty()) {
                for (GraphNode secondary : secondaryNodes) {
                    // Secondaries already joined by an old spur or an isolated link get no new
                    // spur.
                    if (connectedSecondaryIds.contains(secondary.id())) continue;

                    // Chance de ramificação, determinística pelo hash do ID
                    if (config.secondaryRoadChance < 1.0) {
                        // The filter depends only on the node ID, so the same structures are kept
                        // on every rebuild and after a restart.
                        int hash = Math.abs(secondary.id().hashCode());
                        // With chance 0.3 the threshold is 30: a hash of 1229 (remainder 29) is
                        // kept and 1234 (remainder 34) is skipped.
                        if (hash % 100 >= (int) (config.secondaryRoadChance * 100)) {
                            LOGGER.debug("Estrutura secundária {} ignorada pelo filtro de chance ({}%)", secondary.id(), (int) (config.secondaryRoadChance * 100));
                            continue;
                        }
                    }

                    // findBestJunction projects the secondary onto the anchor edges within the
                    // search radius; an empty result means no road is near enough.
                    Optional<RoadGraphMath.ProjectionResult> junction = RoadGraphMath.findBestJunction(
                        secondary, anchorEdges, config.secondaryRoadMaxSearchRadius
                    );

                    if (junction.isPresent()) {
                        RoadGraphMath.ProjectionResult res = junction.get();
                        // Spur IDs depend only on the secondary, so each secondary has at most one
                        // spur.
                        String spurId = "spur_" + secondary.id() + "->junction";
                        // An ID already taken, such as by a carried-over spur, stops the spur from
                        // being rebuilt.
                        if (!addedSegmentIds.add(spurId)) continue;

                        BlockPos startPos = findBlockPosFor(secondary.pos());
                        // The junction takes its XZ from the projection and its height from the
                        // secondary's position.
                        BlockPos junctionPos = new BlockPos(res.projectedPoint().x(), startPos.getY(), res.projectedPoint().z());

                        String geoKey = getGeoKey(startPos, junctionPos);
                        // A spur with the same ends as an earlier segment is skipped.
                        if (!addedGeoKeys.add(geoKey)) continue;

                        // Created with the spur flag, so it is carried over through the old-spur
                        // step on later rebuilds.
                        RoadSegment seg = new RoadSegment(spurId, startPos, junctionPos, config.secondaryRoadTier, true);
                        copyExistingWaypointsIfPresent(seg, existingMap);
                        newSegments.add(seg);
                        // Marking the secondary as connected keeps it out of the
                        // secondary-to-secondary pairing.
                        connectedSecondaryIds.add(secondary.id());
                        LOGGER.debug("Ramificação criada conectando {} ao ponto de junção {} (Distância: {} blocos)", secondary.id(), res.projectedPoint(), String.format(Locale.ROOT, "%.1f", res.distance()));
                    } else {
                        LOGGER.debug("Estrutura secundária {} não encontrou estradas no raio de {} blocos", secondary.id(), config.secondaryRoadMaxSearchRadius);
                    }
                }
            }

            // Conecta entre si estruturas secundárias ainda não conectadas e próximas umas das outras
            if (config.connectSecondaryToSecondary) {
                // Only secondaries left out by the isolated links and spurs look for a partner;
                // the partner itself may already be connected.
                for (GraphNode secondary : secondaryNodes) {
                    if (connectedSecondaryIds.contains(secondary.id())) continue;
                    // Partners are tried in ID order, and the first pair that gets added ends the
                    // search for this secondary.
                    for (GraphNode other : secondaryNodes) {
                        if (secondary.id().equals(other.id())) continue;
                        double dist = secondary.pos().distanceTo(other.pos());
                        // Pairs are judged by the straight distance between the two nodes, against
                        // the spur search radius.
                        if (dist <= config.secondaryRoadMaxSearchRadius) {
                            // The pair ID is direction-free, so A with B and B with A lead to one
                            // segment.
                            String pairId = "sec_" + (secondary.id().compareTo(other.id()) < 0 ? secondary.id() + "<->" + other.id() : other.id() + "<->" + secondary.id());
                            if (addedSegmentIds.add(pairId)) {
                                BlockPos startPos = findBlockPosFor(secondary.pos());
                                BlockPos endPos = findBlockPosFor(other.pos());

                                String geoKey = getGeoKey(startPos, endPos);
                                // This continue moves on to the next partner; a pair with
                                // duplicate ends does not end the search.
                                if (!addedGeoKeys.add(geoKey)) continue;

                                RoadSegment seg = new RoadSegment(pairId, startPos, endPos, config.secondaryRoadTier, false);
                                copyExistingWaypointsIfPresent(seg, existingMap);
                                newSegments.add(seg);
                                connectedSecondaryIds.add(secondary.id());
                                connectedSecondaryIds.add(other.id());
                                LOGGER.info("Estruturas secundárias vizinhas [{} e {}] conectadas entre si (Distância: {} blocos)", secondary.id(), other.id(), String.format(Locale.ROOT, "%.1f", dist));
                                // One pair is enough for this secondary; both ends are already
                                // marked as connected.
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The segment list is replaced in two steps under this object's lock; getAllSegments,
        // hasPendingSegments and unifyWaypointsWithExistingSegments take it too, so they never see
        // the empty list between them.
        segments.clear();
        // The order of the new list is trunk roads, carried spurs, isolated links, new spurs, then
        // pairs, and save writes them in that order.
        segments.addAll(newSegments);
        rebuildSpatialIndex();
        
        // The totals reflect paths copied in during the rebuild, so reused roads count as done at
        // once.
        int total = segments.size();
        int completed = (int) segments.stream().filter(s -> !s.getWaypoints().isEmpty()).count();
        RoadProgressTracker.setStatus(total, completed, completed < total, "Malha recalculada");
        LOGGER.info("Malha de estradas recalculada: {} nós ({} vilas), {} segmentos totais ({} calculados, {} pendentes)",
            nodes.size(), primaryNodes.size(), segments.size(), completed, total - completed);
    }

    /**
     * Builds a full map from chunk to segments, then publishes it at once. It reads the segment
     * list and the waypoints but changes neither.
     */
    private void rebuildSpatialIndex() {
        Map<ChunkPos, List<RoadSegment>> newIndex = new ConcurrentHashMap<>();
        // Every waypoint indexes the chunks within 20 blocks of it on each axis.
        int margin = 20;

        for (RoadSegment segment : segments) {
            // A per-segment set keeps a segment from being listed twice in a chunk its waypoints
            // touch more than once.
            Set<ChunkPos> visited = new HashSet<>();

            // Only drawn roads are indexed along their length.
            if (!segment.getWaypoints().isEmpty()) {
                // Estrada calculada: indexa todos os chunks em volta dos waypoints
                for (BlockPos wp : segment.getWaypoints()) {
                    // The shift rounds down even for negative values: X=-5 covers -25..15, which
                    // is chunks -2 to 0.
                    int minCx = (wp.getX() - margin) >> 4;
                    int maxCx = (wp.getX() + margin) >> 4;
                    int minCz = (wp.getZ() - margin) >> 4;
                    int maxCz = (wp.getZ() + margin) >> 4;
                    for (int cx = minCx; cx <= maxCx; cx++) {
                        for (int cz = minCz; cz <= maxCz; cz++) {
                            ChunkPos cpos = new ChunkPos(cx, cz);
                            // Each chunk list is a plain ArrayList, written only here before the
                            // index is published.
                            if (visited.add(cpos)) {
                                newIndex.computeIfAbsent(cpos, k -> new ArrayList<>()).add(segment);
                            }
                        }
                    }
                }
            } else {
                // Estrada sem caminho: indexa apenas os chunks de início e fim
                int startCx = segment.getStart().getX() >> 4;
                // A pending segment is listed only in the chunks of its two ends, since the road
                // between them is not yet known.
                int startCz = segment.getStart().getZ() >> 4;
                int endCx   = segment.getEnd().getX()   >> 4;
                int endCz   = segment.getEnd().getZ()   >> 4;
                // When start and end share a chunk, the segment is added to that chunk's list
                // twice.
                newIndex.computeIfAbsent(new ChunkPos(startCx, startCz), k -> new ArrayList<>()).add(segment);
                newIndex.computeIfAbsent(new ChunkPos(endCx,   endCz),   k -> new ArrayList<>()).add(segment);
            }
        }

        // The new index is built separately and then swapped in whole, so a reader never sees a
        // half-built one.
        chunkSegmentIndex = newIndex;
    }

    /** Reconstrói o índice espacial de estradas. Deve ser chamado após alterações em waypoints. */
    public synchronized void updateSpatialIndex() {
        // Takes the lock the other writers use, so this rebuild does not overlap one from
        // recordCalculatedSegment or recalculateNetwork.
        rebuildSpatialIndex();
    }

    /**
     * Unsynchronized: reads whatever index was last published and returns its list for the chunk
     * itself, or an empty list for a chunk no segment touches.
     */
    public List<RoadSegment> getSegmentsForChunk(ChunkPos chunkPos) {
        return chunkSegmentIndex.getOrDefault(chunkPos, Collections.emptyList());
    }

    /** Retorna uma cópia da lista de todos os segmentos de estrada registrados. */
    public synchronized List<RoadSegment> getAllSegments() {
        // A copy made under the lock, so callers cannot change the network's list through it.
        return new ArrayList<>(segments);
    }

    /**
     * Read-only view of the live map, not a snapshot; it shows later registrations.
     */
    public Map<BlockPos, StructureNode> getNodes() {
        return Collections.unmodifiableMap(nodes);
    }

    /**
     * Retorna o nó de estrutura mais próximo dentro do raio bidimensional (XZ).
     * Considera tanto a âncora do BlockPos quanto o centro de assentamento da vila. Se a posição
     * estiver dentro do perímetro de aproximação (expandido em 32 blocos), a distância efetiva
     * é anulada (0.0) para garantir a detecção.
     */
    public StructureNode findNodeNear(BlockPos pos, double maxDist) {
        if (pos == null) return null;
        // Compares squared distances, so a radius of 100 becomes 10000 and no square roots are
        // needed.
        double maxDistSq = maxDist * maxDist;
        StructureNode best = null;
        double bestDistSq = Double.MAX_VALUE;
        
        // Scans every node. Ties keep the earlier node in map order, since only a strictly smaller
        // distance replaces the best.
        for (StructureNode node : nodes.values()) {
            double dx = node.getCenter().getX() - pos.getX();
            double dz = node.getCenter().getZ() - pos.getZ();
            // Distances are in XZ only; height is ignored.
            double d2D = dx * dx + dz * dz;
            
            // A village's settlement center can lie away from its anchor position, so the nearer
            // of the two is used.
            BlockPos sc = node.getSettlementCenter();
            double scDx = sc.getX() - pos.getX();
            double scDz = sc.getZ() - pos.getZ();
            double scD2D = scDx * scDx + scDz * scDz;
            
            // For example, an anchor 150 blocks away and a settlement center 40 blocks away give
            // 1600.
            double effectiveDistSq = Math.min(d2D, scD2D);
            
            // A position within 32 blocks of the approach perimeter counts as distance 0, so it
            // beats any node that is only close. Nodes without a settlement zone skip this test.
            if (node.getSettlementZone() != null && node.getSettlementZone().getApproachPerimeterBounds().expanded(32).contains2D(pos.getX(), pos.getZ())) {
                effectiveDistSq = 0.0;
            }
            
            // The effective distance must also lie within the given radius, so a position inside a
            // perimeter is found even with a small maxDist.
            if (effectiveDistSq <= maxDistSq && effectiveDistSq < bestDistSq) {
                bestDistSq = effectiveDistSq;
                best = node;
            }
        }
        return best;
    }

    /**
     * Returns a node only when its center has exactly the point's X and Z; graph points that come
     * from node centers map back this way.
     */
    private StructureNode findNodeFor(Point2D pt) {
        for (StructureNode node : nodes.values()) {
            // The first exact match in map order wins.
            if (node.getCenter().getX() == pt.x() && node.getCenter().getZ() == pt.z()) return node;
        }
        return null;
    }

    /**
     * Recovers the node's full position, including Y, from a 2D graph point.
     */
    private BlockPos findBlockPosFor(Point2D pt) {
        for (BlockPos pos : nodes.keySet()) {
            if (pos.getX() == pt.x() && pos.getZ() == pt.z()) return pos;
        }
        // Without an exact node, the point is placed at Y 64.
        return new BlockPos(pt.x(), 64, pt.z());
    }

    // ---------- Persistência (NBT) ----------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the spawn state, nodes and segments are written; the path and tunnel caches and the
        // chunk index are rebuilt by load.
        tag.putBoolean("spawn_prospected", spawnAreaProspected);
        // The three spawn coordinates are written only when a position is set, and load tests for
        // spawn_x alone.
        if (this.optimalSpawnPos != null) {
            tag.putInt("spawn_x", optimalSpawnPos.getX());
            tag.putInt("spawn_y", optimalSpawnPos.getY());
            tag.putInt("spawn_z", optimalSpawnPos.getZ());
        }

        // Nodes are written in map iteration order, and load files each under its center again.
        ListTag nodesTag = new ListTag();
        for (StructureNode node : nodes.values()) nodesTag.add(node.save());
        tag.put("nodes", nodesTag);

        // Segments are written in list order, which keeps the rebuild order.
        ListTag segmentsTag = new ListTag();
        for (RoadSegment seg : segments) segmentsTag.add(seg.save());
        tag.put("segments", segmentsTag);

        return tag;
    }

    /**
     * Builds a fresh object from the tag; the level is attached afterwards by get.
     */
    public static RoadNetworkData load(CompoundTag tag, HolderLookup.Provider registries) {
        RoadNetworkData data = new RoadNetworkData();
        
        // A missing flag leaves the default false.
        if (tag.contains("spawn_prospected", Tag.TAG_BYTE)) {
            data.spawnAreaProspected = tag.getBoolean("spawn_prospected");
        }
        // Y and Z are read only when X exists, and a missing int reads as 0.
        if (tag.contains("spawn_x", Tag.TAG_INT)) {
            data.optimalSpawnPos = new BlockPos(
                tag.getInt("spawn_x"),
                tag.getInt("spawn_y"),
                tag.getInt("spawn_z")
            );
        }

        // Each node is filed under its own center, the key registerStructure also uses.
        if (tag.contains("nodes", Tag.TAG_LIST)) {
            ListTag list = tag.getList("nodes", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                StructureNode node = StructureNode.load(list.getCompound(i));
                // A later node with the same center replaces an earlier one.
                data.nodes.put(node.getCenter(), node);
            }
        }

        // Segments keep their saved order and come with their saved paths, ends, tunnel flag and
        // status.
        if (tag.contains("segments", Tag.TAG_LIST)) {
            ListTag list = tag.getList("segments", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                RoadSegment seg = RoadSegment.load(list.getCompound(i));
                data.segments.add(seg);
                // Pending segments add nothing to the caches.
                if (!seg.getWaypoints().isEmpty()) {
                    data.calculatedPathsCache.put(seg.getId(), new ArrayList<>(seg.getWaypoints()));
                    // Caches are rebuilt from segments on load, since only nodes and segments are
                    // written to disk. The tunnel flag is keyed like the path, by ID and by
                    // geometric key.
                    String geoKey = data.getGeoKey(seg.getStart(), seg.getEnd());
                    data.calculatedPathsCache.put(geoKey, new ArrayList<>(seg.getWaypoints()));
                    data.tunnelCache.put(seg.getId(), seg.isTunnel());
                    data.tunnelCache.put(geoKey, seg.isTunnel());
                }
            }
        }
        // The chunk index is not saved and must be rebuilt before generation asks for segments.
        data.rebuildSpatialIndex();
        
        // Atualiza o progresso conforme os segmentos que já vêm calculados do disco
        int total = data.segments.size();
        // Progress starts from the paths loaded from disk, so a world with every road drawn
        // reports nothing pending.
        int completed = (int) data.segments.stream().filter(s -> !s.getWaypoints().isEmpty()).count();
        RoadProgressTracker.setStatus(total, completed, completed < total, "Carregado do disco");
        
        return data;
    }

    /**
     * Checks primary nodes only. The cheap bounds test, widened by 8 blocks, runs before the
     * per-piece test.
     */
    public boolean isInsideAnyVillagePiece(int x, int y, int z) {
        for (StructureNode node : nodes.values()) {
            // For bounds 0..64 on X, X values from -8 to 72 pass on to the piece test.
            if (node.isPrimary()
                    && x >= node.getMinX() - 8 && x <= node.getMaxX() + 8
                    && z >= node.getMinZ() - 8 && z <= node.getMaxZ() + 8) {
                // Any single piece in any village is enough to return true.
                if (node.isInsideAnyPiece(x, y, z)) return true;
            }
        }
        return false;
    }

    /** Overload por BlockPos. */
    public boolean isInsideAnyVillagePiece(BlockPos pos) {
        // A null position is never inside a piece.
        if (pos == null) return false;
        return isInsideAnyVillagePiece(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Versão 2D: verifica se a coordenada está a até 'margin' blocos de alguma peça de vila. */
    public boolean isNearAnyVillageBuilding(int x, int z, int margin) {
        // Only primary nodes count; the margin meaning is left to the node's isNearAnyPiece.
        for (StructureNode node : nodes.values()) {
            if (node.isPrimary() && node.isNearAnyPiece(x, z, margin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se o bloco de destino está no núcleo urbano de alguma vila.
     */
    public boolean isInsideAnyVillageUrbanCore(BlockPos pos) {
        // A null position is never in a core, and only primary nodes are checked.
        if (pos == null) return false;
        for (StructureNode node : nodes.values()) {
            if (node.isPrimary() && node.isInsideUrbanCore(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se o bloco de destino está no perímetro de aproximação
     * ou no núcleo urbano de alguma vila.
     */
    public boolean isInsideAnyVillageApproachOrCore(BlockPos pos) {
        // Like the urban core test, but each node's own test also covers its approach perimeter.
        if (pos == null) return false;
        for (StructureNode node : nodes.values()) {
            if (node.isPrimary() && node.isInsideApproachOrCore(pos)) {
                return true;
            }
        }
        return false;
    }

    /** Retorna lista de caixas de edifícios de vilas que intersectam esse chunk. */
    public List<StructureNode.PieceBox> getVillagePiecesForChunk(ChunkPos cp) {
        // Always returns a new list, which is empty when no village piece touches the chunk.
        List<StructureNode.PieceBox> result = new ArrayList<>();
        // Block limits of the chunk, used for the node bounds overlap test.
        int cMinX = cp.getMinBlockX();
        int cMaxX = cp.getMaxBlockX();
        int cMinZ = cp.getMinBlockZ();
        int cMaxZ = cp.getMaxBlockZ();

        // A node is looked at only when it is primary and its bounds overlap the chunk's block
        // range.
        for (StructureNode node : nodes.values()) {
            if (node.isPrimary()
                    && node.getMaxX() >= cMinX && node.getMinX() <= cMaxX
                    && node.getMaxZ() >= cMinZ && node.getMinZ() <= cMaxZ) {
                // Each piece is tested against the chunk on its own, so only the pieces that touch
                // it are returned.
                for (StructureNode.PieceBox p : node.getPieces()) {
                    if (p.intersectsChunk(cp.x, cp.z)) {
                        result.add(p);
                    }
                }
            }
        }
        return result;
    }
}
