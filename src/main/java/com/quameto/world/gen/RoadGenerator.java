/*
 * Turns recorded road segments into blocks one chunk at a time. Callers either queue chunks or
 * generate them directly. generateInChunk places each segment of a chunk at most once until the
 * cache is cleared, claiming a chunk:segment key in a shared set, and marks a segment constructed
 * once every chunk holding one of its waypoints is claimed. Within a chunk, waypoints are
 * classified as surface, bridge or tunnel, and each nearby column goes to its closest waypoint.
 * Surface columns are shaped first, then deferred bridge, tunnel, buoy and lamp work runs in a
 * fixed order. The package-level helpers at the end hold the protection, tree and terrain-height
 * checks.
 */
package com.quameto.world.gen;

import com.quameto.config.RotaConfig;
import com.quameto.math.PerlinNoise2D;
import com.quameto.pathfinding.MinecraftTerrainSampler;
import com.quameto.world.RoadTheme;
import com.quameto.world.RoadTier;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadProgressTracker;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.data.RoadStatus;
import com.quameto.world.data.StructureNode;
import com.quameto.world.gen.lighting.RoadLightingPlacer;
import com.quameto.world.gen.structures.RoadsideStructurePlacer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coloca no mundo os segmentos de estrada gravados: pista, pontes, túneis, postes e estruturas
 * de beira de estrada, sempre recortados aos limites do chunk sendo gerado.
 */
public class RoadGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/generator");

    /** Chaves "chunk:segmento" já geradas nesta sessão. */
    private static final Set<String> GENERATED_CHUNK_SEGMENTS = ConcurrentHashMap.newKeySet();
    /** Fila de chunks aguardando geração física, sem repetições e na ordem de chegada. */
    private static final Set<ChunkPos> PENDING_CHUNKS = new LinkedHashSet<>();

    /** Blocos que a própria estrada coloca, montados a partir do tema em uso. */
    private static volatile RoadTheme featureBlocksTheme;
    /**
     * Rebuilt by isRoadSurfaceOrFeatureBlock whenever the configured theme object is not the one
     * recorded in featureBlocksTheme; both are volatile, so a rebuilt set is visible to other
     * threads.
     */
    private static volatile Set<Block> featureBlocks = Set.of();

    /**
     * Degrau de laje numa mudança de altura: a base sólida em subBaseY e a laje em slabY.
     */
    public record StepTransition(boolean isSlabStep, int subBaseY, int slabY) {
        public static final StepTransition NONE = new StepTransition(false, 0, 0);
    }

    /**
     * Set per waypoint by classify; waypoints too far from the chunk stay null, which isSurface
     * treats as surface.
     */
    private enum PointKind { SURFACE, BRIDGE, TUNNEL }

    public static void clearGeneratedChunkCache() {
        GENERATED_CHUNK_SEGMENTS.clear();
        // Only the pending queue needs the lock, because the key set is concurrent. Once cleared,
        // every chunk-segment pair can be placed again.
        synchronized (PENDING_CHUNKS) {
            PENDING_CHUNKS.clear();
        }
    }

    public static boolean isChunkSegmentGenerated(String key) {
        return GENERATED_CHUNK_SEGMENTS.contains(key);
    }

    public static void queueChunkForGeneration(ChunkPos cp) {
        synchronized (PENDING_CHUNKS) {
            PENDING_CHUNKS.add(cp);
        }
    }

    /**
     * Gera até max chunks da fila que já estejam carregados; os outros continuam na fila.
     */
    public static void processPendingChunks(ServerLevel level, int max) {
        // Ready chunks are picked under the lock but generated after it is released, so other
        // threads can keep queuing while blocks are placed.
        List<ChunkPos> ready = new ArrayList<>();
        synchronized (PENDING_CHUNKS) {
            var it = PENDING_CHUNKS.iterator();
            while (it.hasNext() && ready.size() < max) {
                ChunkPos cp = it.next();
                // Unloaded chunks keep their place in the queue. With max 2 and a queue of A
                // (unloaded), B, C, D, only B and C are generated, and A and D wait.
                if (level.getChunkSource().getChunkNow(cp.x, cp.z) != null) {
                    ready.add(cp);
                    it.remove();
                }
            }
        }
        for (ChunkPos cp : ready) {
            generateInChunk(level, cp);
        }
    }

    /**
     * A chunk reached by several segments is visited once per segment, but after the first visit
     * generateInChunk finds every pair already keyed and skips it.
     */
    public static void generateAllSegmentsInLoadedChunks(ServerLevel level) {
        for (RoadSegment seg : RoadNetworkData.get(level).getAllSegments()) {
            for (ChunkPos cp : chunksCrossed(seg, reach(RotaConfig.get()))) {
                if (level.getChunkSource().getChunkNow(cp.x, cp.z) != null) {
                    generateInChunk(level, cp);
                }
            }
        }
    }

    public static void ensureAllInitialRoadsPhysicallyGenerated(ServerLevel level) {
        int before = GENERATED_CHUNK_SEGMENTS.size();
        generateAllSegmentsInLoadedChunks(level);
        LOGGER.info("Estradas iniciais garantidas: {} trechos de chunk gerados.", GENERATED_CHUNK_SEGMENTS.size() - before);
    }

    public static void queueLoadedChunksForSegment(ServerLevel level, RoadSegment segment) {
        for (ChunkPos cp : chunksCrossed(segment, reach(RotaConfig.get()))) {
            if (level.getChunkSource().getChunkNow(cp.x, cp.z) != null) {
                queueChunkForGeneration(cp);
            }
        }
    }

    public static void generateSegmentInLoadedChunksNearPlayer(ServerLevel level, RoadSegment segment, double radius) {
        // Squared distances spare the square root: with radius 32, a player 20 blocks east and 20
        // south of the chunk centre gives 800, under 1024, so the chunk is generated.
        double radiusSq = radius * radius;
        for (ChunkPos cp : chunksCrossed(segment, reach(RotaConfig.get()))) {
            if (level.getChunkSource().getChunkNow(cp.x, cp.z) == null) continue;
            double cx = cp.getMinBlockX() + 8;
            double cz = cp.getMinBlockZ() + 8;
            for (ServerPlayer player : level.players()) {
                double dx = player.blockPosition().getX() - cx;
                double dz = player.blockPosition().getZ() - cz;
                if (dx * dx + dz * dz <= radiusSq) {
                    // One nearby player is enough; generateInChunk then places every segment
                    // recorded for that chunk, not only this one.
                    generateInChunk(level, cp);
                    break;
                }
            }
        }
    }

    /** Chunks que a pista do segmento alcança (reach 0: só os que ele atravessa). */
    private static Set<ChunkPos> chunksCrossed(RoadSegment segment, int reach) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (BlockPos wp : segment.getWaypoints()) {
            // Each waypoint adds every chunk meeting the square of side 2*reach+1 around it. The
            // shift is a floor division by 16, so x -1 with reach 0 lands in chunk -1, and x 30
            // with reach 5 spans chunks 1 to 2.
            for (int cx = (wp.getX() - reach) >> 4; cx <= (wp.getX() + reach) >> 4; cx++) {
                for (int cz = (wp.getZ() - reach) >> 4; cz <= (wp.getZ() + reach) >> 4; cz++) {
                    chunks.add(new ChunkPos(cx, cz));
                }
            }
        }
        return chunks;
    }

    /** How far from a waypoint any road, bridge or margin block can go. */
    private static int reach(RotaConfig config) {
        // Half the widest paved width rounded up, plus the margin (negatives count as zero), plus
        // one: a maximum width of 7 and a margin of 2 give 4 + 2 + 1 = 7.
        return (int) Math.ceil(RoadTier.PAVED.getMaxWidth() / 2.0) + Math.max(0, config.terrainModificationMargin) + 1;
    }

    public static void generateInChunk(WorldGenLevel level, ChunkPos cp) {
        ServerLevel serverLevel = level.getLevel();
        RoadNetworkData data = RoadNetworkData.get(serverLevel);
        RotaConfig config = RotaConfig.get();
        // Iterates a copy, so writes made while placing do not touch the collection being walked.
        for (RoadSegment seg : List.copyOf(data.getSegmentsForChunk(cp))) {
            if (seg.getWaypoints().isEmpty()) continue;
            String key = cp.toLong() + ":" + seg.getId();
            // The key is claimed before placement and add is atomic, so concurrent callers never
            // place the same pair twice; a pair that throws stays claimed and is not retried until
            // the cache is cleared.
            if (!GENERATED_CHUNK_SEGMENTS.add(key)) continue;

            RoadProgressTracker.setStatus(RoadProgressTracker.getTotalSegments(), RoadProgressTracker.getCompletedSegments(),
                    RoadProgressTracker.isCalculating(), "Construindo estradas...");
            try {
                placeSegmentInChunk(level, data, seg, cp, config);
                if (config.roadsideStructuresEnabled) {
                    RoadsideStructurePlacer.tryPlaceRoadsideStructures(level, cp, seg);
                }
            } catch (Exception e) {
                LOGGER.error("Erro ao gerar o segmento {} no chunk {}", seg.getId(), cp, e);
            }

            if (!seg.isConstructed()) {
                boolean allDone = true;
                // Reach 0 counts only chunks holding a waypoint, so chunks touched just by margins
                // or bridges do not hold back the constructed status.
                for (ChunkPos crossed : chunksCrossed(seg, 0)) {
                    if (!GENERATED_CHUNK_SEGMENTS.contains(crossed.toLong() + ":" + seg.getId())) {
                        allDone = false;
                        break;
                    }
                }
                if (allDone) {
                    seg.setStatus(RoadStatus.CONSTRUCTED);
                    data.setDirty();
                }
            }
        }
    }

    private static RoadTier tierAt(RoadSegment seg, int index, int count, RotaConfig config) {
        // t runs from 0 at the first waypoint to 1 at the last, and a single waypoint uses 0. In
        // SMOOTH_TAPER, start priority 3 and end priority 1 at t 0.5 target 2, and the tier with
        // the closest priority wins, with ties keeping the earlier pick.
        double t = count > 1 ? index / (double) (count - 1) : 0.0;
        return switch (config.roadTransitionMode) {
            case MAJOR_HIERARCHY -> seg.getTier();
            case SPLIT_MEETING -> t < 0.5 ? seg.getStartTier() : seg.getEndTier();
            case SMOOTH_TAPER -> {
                double priority = seg.getStartTier().getPriority() + (seg.getEndTier().getPriority() - seg.getStartTier().getPriority()) * t;
                RoadTier best = seg.getTier();
                for (RoadTier candidate : RoadTier.values()) {
                    if (Math.abs(candidate.getPriority() - priority) < Math.abs(best.getPriority() - priority)) best = candidate;
                }
                yield best;
            }
        };
    }

    private static double halfWidthAt(RoadSegment seg, RoadTier tier, int index, int count, RotaConfig config) {
        if (config.roadTransitionMode == RotaConfig.RoadTransitionMode.SMOOTH_TAPER && count > 1) {
            // Width is interpolated as a double across the tiers: a start width of 7 and an end
            // width of 3 at t 0.25 give 6, a half width of 3.0.
            double t = index / (double) (count - 1);
            double start = widthFor(seg.getStartTier(), config);
            return (start + (widthFor(seg.getEndTier(), config) - start) * t) / 2.0;
        }
        return widthFor(tier, config) / 2.0;
    }

    private static int widthFor(RoadTier tier, RotaConfig config) {
        int width = switch (tier) {
            case PAVED -> config.pavedRoadWidth;
            case RURAL -> config.ruralRoadWidth;
            case TRAIL -> config.trailWidth;
        };
        // The configured width is forced into the tier's range, so 10 with a maximum of 7 gives 7.
        return Math.clamp(width, tier.getMinWidth(), tier.getMaxWidth());
    }

    private static void placeSegmentInChunk(WorldGenLevel level, RoadNetworkData data, RoadSegment seg, ChunkPos cp, RotaConfig config) {
        List<BlockPos> wps = seg.getWaypoints();
        int n = wps.size();
        int minX = cp.getMinBlockX(), maxX = cp.getMaxBlockX();
        int minZ = cp.getMinBlockZ(), maxZ = cp.getMaxBlockZ();
        int reach = reach(config);

        // The kind of every waypoint is read before anything is placed, so blocks placed for one
        // waypoint never change how the next one is classified.
        PointKind[] kinds = new PointKind[n];
        for (int i = 0; i < n; i++) {
            BlockPos wp = wps.get(i);
            // Waypoints farther than reach from the chunk are not read and keep a null kind.
            if (wp.getX() < minX - reach || wp.getX() > maxX + reach || wp.getZ() < minZ - reach || wp.getZ() > maxZ + reach) continue;
            kinds[i] = classify(level, wp, config);
        }
        MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(level.getLevel());

        // Columns are keyed by packed x and z; owner holds the claiming waypoint index and
        // ownerDist holds its distance.
        Map<Long, Integer> owner = new HashMap<>();
        Map<Long, Double> ownerDist = new HashMap<>();
        // Bridges, tunnels and then lamps are built after the road surface, so shaping the
        // margin of a surface piece never removes them; a bridge section that carries a lamp post
        // is built after the other sections, whose headroom would clear the post.
        List<Runnable> sections = new ArrayList<>();
        List<Runnable> litBridges = new ArrayList<>();
        List<Runnable> lamps = new ArrayList<>();

        for (int i = 0; i < n; i++) {
            BlockPos wp = wps.get(i);
            RoadTier tier = tierAt(seg, i, n, config);
            double halfWidth = halfWidthAt(seg, tier, i, n, config);
            // The margin grows with the waypoint's own half width, so narrow stretches shape fewer
            // columns: a half width of 1.5 and a margin of 2 give 2 + 2 + 1 = 5.
            int margin = (int) Math.ceil(halfWidth) + Math.max(0, config.terrainModificationMargin) + 1;
            if (wp.getX() < minX - margin || wp.getX() > maxX + margin || wp.getZ() < minZ - margin || wp.getZ() > maxZ + margin) continue;
            // Waypoints inside a village core get nothing: no road, section, lamp or column claim.
            if (data.isInsideAnyVillageUrbanCore(wp)) continue;

            BlockPos next = i < n - 1 ? wps.get(i + 1) : null;
            BlockPos prev = i > 0 ? wps.get(i - 1) : null;
            // Direction is the integer step to the next waypoint, or from the previous one at the
            // end, or +X for a lone waypoint; from (10, 5) to (11, 6) it is (1, 1), and it is not
            // normalised.
            int dirX = next != null ? next.getX() - wp.getX() : (prev != null ? wp.getX() - prev.getX() : 1);
            int dirZ = next != null ? next.getZ() - wp.getZ() : (prev != null ? wp.getZ() - prev.getZ() : 0);

            int index = i;
            // Every lightingSpacing-th waypoint is a lamp candidate; a spacing of zero or less
            // turns lighting off and keeps the modulo from dividing by zero.
            boolean lit = config.lightingSpacing > 0 && i % config.lightingSpacing == 0 && RoadLightingPlacer.shouldLightSegment(seg, tier, config);
            if (kinds[i] == PointKind.BRIDGE) {
                int span = waterRunLength(sampler, wps, i);
                (lit ? litBridges : sections).add(() -> BridgeBuilder.buildBridgeSection(level, wp, tier, halfWidth, index, dirX, dirZ, minX, maxX, minZ, maxZ, seg, config, span, wps));
                // Long crossings get a buoy at waypoints 8, 24, 40 and so on; it joins the plain
                // sections, so it is placed before lit bridges and lamps.
                if (span >= config.longWaterCrossingThreshold && i % 16 == 8) {
                    sections.add(() -> placeBuoyBeside(level, wp, tier, halfWidth, dirX, dirZ, minX, maxX, minZ, maxZ));
                }
            } else if (kinds[i] == PointKind.TUNNEL) {
                StepTransition step = StepTransition.NONE;
                if (config.useSlabsOnElevationChanges && next != null && next.getY() != wp.getY()) {
                    // Going down, the slab sits one below the waypoint on a base two below; going
                    // up, the slab sits at the waypoint's height on a base one below. Waypoint y
                    // 40 gives base 38 and slab 39 when the next is 39, and base 39 and slab 40
                    // when the next is 41.
                    step = next.getY() < wp.getY()
                            ? new StepTransition(true, wp.getY() - 2, wp.getY() - 1)
                            : new StepTransition(true, wp.getY() - 1, wp.getY());
                }
                StepTransition tunnelStep = step;
                sections.add(() -> TunnelCarver.carveTunnelSection(level, wp, tier, index, dirX, dirZ, minX, maxX, minZ, maxZ, tunnelStep, config));
            }

            // Every column near this waypoint is claimed by the closest waypoint, so each column
            // is shaped once, at the height of the road piece it belongs to; columns claimed by a
            // bridge or tunnel waypoint are left to that section, and a surface piece reaches
            // along the road only towards surface neighbours, so it never fills under a bridge.
            boolean surface = isSurface(kinds[i]);
            for (int x = Math.max(minX, wp.getX() - margin); x <= Math.min(maxX, wp.getX() + margin); x++) {
                for (int z = Math.max(minZ, wp.getZ() - margin); z <= Math.min(maxZ, wp.getZ() + margin); z++) {
                    // Distance to the waypoint, shortened to the road pieces on either side, so
                    // that columns between waypoints count as close to the road.
                    double d = Math.hypot(x - wp.getX(), z - wp.getZ());
                    if (prev != null && (!surface || isSurface(kinds[i - 1]))) d = Math.min(d, BridgeBuilder.distToSegment(x, z, prev.getX(), prev.getZ(), wp.getX(), wp.getZ()));
                    if (next != null && (!surface || isSurface(kinds[i + 1]))) d = Math.min(d, BridgeBuilder.distToSegment(x, z, wp.getX(), wp.getZ(), next.getX(), next.getZ()));
                    // The square reaches past the margin at its corners: with margin 5, a column 4
                    // across and 4 along is 5.66 away and is skipped unless a road piece is
                    // nearer.
                    if (d > margin) continue;
                    // x goes in the high 32 bits and z in the low 32; the mask stops a negative z
                    // from sign-extending over x, so x 1 and z -1 pack to 0x00000001FFFFFFFF.
                    long col = ((long) x << 32) | (z & 0xFFFFFFFFL);
                    Double best = ownerDist.get(col);
                    if (best == null || d < best) {
                        ownerDist.put(col, d);
                        owner.put(col, i);
                    }
                }
            }

            if (surface && lit) {
                // Same spot RoadLightingPlacer picks: one block past the edge, switching side every
                // five waypoints.
                double lampOffset = ((i / 5) % 2 == 0 ? 1 : -1) * (halfWidth + 1.0) / Math.max(1e-4, Math.hypot(dirX, dirZ));
                BlockPos lampPos = new BlockPos((int) Math.round(wp.getX() - dirZ * lampOffset), wp.getY(), (int) Math.round(wp.getZ() + dirX * lampOffset));
                // The spot is checked here, so lamps that would land in a village core or on a
                // structure piece are never queued.
                if (!data.isInsideAnyVillageUrbanCore(lampPos) && !isProtectedByStructurePiece(level, lampPos)) {
                    lamps.add(() -> RoadLightingPlacer.tryPlaceStreetlamp(level, wp, tier, index, dirX, dirZ, halfWidth, minX, maxX, minZ, maxZ));
                }
            }
        }

        for (Map.Entry<Long, Integer> e : owner.entrySet()) {
            int i = e.getValue();
            if (!isSurface(kinds[i])) continue;
            int x = (int) (e.getKey() >> 32);
            // The int cast keeps the low 32 bits, recovering z; the signed shift above recovers x
            // with its sign.
            int z = (int) (long) e.getKey();
            RoadTier tier = tierAt(seg, i, n, config);
            placeSurfaceColumn(level, data, wps, i, x, z, ownerDist.get(e.getKey()), tier,
                    halfWidthAt(seg, tier, i, n, config), config);
        }
        sections.forEach(Runnable::run);
        litBridges.forEach(Runnable::run);
        lamps.forEach(Runnable::run);
    }

    private static boolean isSurface(PointKind kind) {
        return kind != PointKind.BRIDGE && kind != PointKind.TUNNEL;
    }

    private static PointKind classify(WorldGenLevel level, BlockPos wp, RotaConfig config) {
        int natural = getNaturalSurfaceY(level, wp.getX(), wp.getZ());
        // The bridge test comes first, so water or a chasm wins over a tunnel. With thresholds of
        // 4 for bridges and 5 for tunnels, waypoint y 70 over ground 64 is a bridge, y 60 under
        // ground 66 is a tunnel, and y 66 over 64 is surface.
        if (BridgeBuilder.isWaterOrChasmPoint(level, wp) || wp.getY() - natural >= config.bridgeElevationThreshold) {
            return PointKind.BRIDGE;
        }
        if (natural - wp.getY() >= config.tunnelDepthThreshold) return PointKind.TUNNEL;
        return PointKind.SURFACE;
    }

    /**
     * Length of the run of waypoints over water around index i, read from the terrain sampler so
     * every chunk of one crossing measures the same span without loading the others.
     */
    private static int waterRunLength(MinecraftTerrainSampler sampler, List<BlockPos> wps, int i) {
        // A bridge waypoint on dry ground, such as over a chasm, reports no span. Water at
        // waypoints 3 to 9 gives 7 for any of them.
        if (!sampler.isWater(wps.get(i).getX(), wps.get(i).getZ())) return 0;
        int start = i, end = i;
        while (start > 0 && sampler.isWater(wps.get(start - 1).getX(), wps.get(start - 1).getZ())) start--;
        while (end < wps.size() - 1 && sampler.isWater(wps.get(end + 1).getX(), wps.get(end + 1).getZ())) end++;
        return end - start + 1;
    }

    private static void placeBuoyBeside(WorldGenLevel level, BlockPos wp, RoadTier tier, double halfWidth, int dirX, int dirZ,
                                        int minX, int maxX, int minZ, int maxZ) {
        double len = Math.max(1e-4, Math.hypot(dirX, dirZ));
        // The buoy goes four blocks past the road edge on the positive perpendicular side, at the
        // water block just below sea level.
        double offset = halfWidth + 4.0;
        int bx = (int) Math.round(wp.getX() - dirZ / len * offset);
        int bz = (int) Math.round(wp.getZ() + dirX / len * offset);
        BlockPos waterPos = new BlockPos(bx, level.getLevel().getSeaLevel() - 1, bz);
        // Only open water is used: water at that height with air above it.
        if (level.getBlockState(waterPos).is(Blocks.WATER) && level.getBlockState(waterPos.above()).isAir()) {
            RoadLightingPlacer.placeNauticalBuoy(level, waterPos, tier, minX, maxX, minZ, maxZ);
        }
    }

    private static void placeSurfaceColumn(WorldGenLevel level, RoadNetworkData data, List<BlockPos> wps, int i, int x, int z,
                                           double dist, RoadTier tier, double halfWidth, RotaConfig config) {
        BlockPos wp = wps.get(i);
        // The waypoint y is the standing height, so the road block itself goes one below it.
        int y = wp.getY();
        BlockPos roadPos = new BlockPos(x, y - 1, z);
        if (data.isInsideAnyVillageUrbanCore(roadPos) || isProtectedByStructurePiece(level, roadPos)) return;
        BlockState existing = level.getBlockState(roadPos);
        if (isStructureOrProtectedBlock(existing)) return;

        if (dist <= halfWidth) {
            // A null block from the palette leaves the column unpaved but still clears headroom.
            BlockState surface = RoadBlockPalette.getBlockFor(level, tier, x, z, dist, halfWidth);
            boolean slabStep = false;
            if (surface != null) {
                level.setBlock(roadPos, surface, 2);
                fillFoundation(level, roadPos, tier, config);
                // A one-block rise to a neighbouring waypoint gets a slab on the lower side.
                boolean rise = (i < wps.size() - 1 && wps.get(i + 1).getY() == y + 1) || (i > 0 && wps.get(i - 1).getY() == y + 1);
                // A waypoint at y 64 next to one at 65 gets road at 63 and a slab at 64, and
                // clearing runs from 65 to 68; without the slab it runs from 64.
                if (config.useSlabsOnElevationChanges && rise) {
                    level.setBlock(roadPos.above(), RoadBlockPalette.getSlabFor(level, tier, x, z), 2);
                    slabStep = true;
                }
            }
            clearAbove(level, x, slabStep ? y + 1 : y, z, y + 4, config);
            return;
        }

        // Margin beside the road: cut or fill the ground to meet the road level.
        if (RoadGenerator.isRoadSurfaceOrFeatureBlock(existing)) return;
        int natural = getNaturalSurfaceY(level, x, z);
        // Higher ground is cut from road level up to the lower of the natural surface and four
        // blocks above. Lower ground is filled with dirt through air and water, from the natural
        // surface to two below road level: natural 60 under road y 64 fills 60, 61 and 62.
        if (natural > y) {
            clearAbove(level, x, y, z, Math.min(natural, y + 4), config);
        } else {
            for (int fy = natural; fy < y - 1; fy++) {
                BlockPos fill = new BlockPos(x, fy, z);
                if (level.getBlockState(fill).isAir() || level.getBlockState(fill).is(Blocks.WATER)) {
                    level.setBlock(fill, Blocks.DIRT.defaultBlockState(), 2);
                }
            }
        }
        RoadTheme theme = config.theme;
        List<String> ground = theme.getCanteiroGroundForTier(tier);
        List<String> elevated = theme.getCanteiroElevatedForTier(tier);
        // When the theme lists verge ground, columns within one block of the edge get it at road
        // level, with an optional block above. Farther out, filled ground is capped with grass,
        // and ground at exactly road level is left alone.
        if (dist <= halfWidth + 1.0 && ground != null && !ground.isEmpty()) {
            level.setBlock(roadPos, pick(ground, x, z, Blocks.GRASS_BLOCK.defaultBlockState()), 2);
            if (elevated != null && !elevated.isEmpty()) {
                level.setBlock(roadPos.above(), pick(elevated, x, z, Blocks.AIR.defaultBlockState()), 2);
            }
        } else if (natural < y) {
            level.setBlock(roadPos, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        }
    }

    private static BlockState pick(List<String> ids, int x, int z, BlockState fallback) {
        // Noise in [0, 1] scaled by the list size picks an entry: 3 ids with noise 0.5 give index
        // 1, and the min keeps noise 1.0 on the last entry. The same column always gets the same
        // block.
        int index = (int) (PerlinNoise2D.noise(x, z, 0.3) * ids.size());
        return RoadBlockPalette.resolveBlockState(ids.get(Math.min(index, ids.size() - 1)), fallback);
    }

    private static void fillFoundation(WorldGenLevel level, BlockPos roadPos, RoadTier tier, RotaConfig config) {
        // Fills downward up to foundationDepth blocks through air, water and falling blocks such
        // as sand or gravel, stopping at the first other block; a depth of zero or less fills
        // nothing.
        BlockState base = tier == RoadTier.PAVED ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        for (int d = 1; d <= config.foundationDepth; d++) {
            BlockPos p = roadPos.below(d);
            BlockState s = level.getBlockState(p);
            if (!(s.isAir() || s.is(Blocks.WATER) || s.getBlock() instanceof FallingBlock)) break;
            level.setBlock(p, base, 2);
        }
    }

    private static void clearAbove(WorldGenLevel level, int x, int fromY, int z, int toY, RotaConfig config) {
        for (int y = fromY; y <= toY; y++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = level.getBlockState(p);
            if (s.isAir() || isProtectedByStructurePiece(level, p)) continue;
            if (s.is(BlockTags.LOGS)) {
                // A log triggers removal of the whole connected trunk; the ServerLevel is passed
                // only at runtime, where light can be updated.
                clearEntireTreeTrunk(level, level instanceof ServerLevel sl ? sl : null, p);
            } else if (config.isBlockClearable(s) && !isStructureOrProtectedBlock(s)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                updateLightIfRuntime(level, p);
            }
        }
    }

    // ---------- Auxiliares usados por BridgeBuilder e TunnelCarver ----------

    static boolean isProtectedByStructurePiece(WorldGenLevel level, BlockPos pos) {
        // Only primary nodes count, and each piece box is widened horizontally by the protection
        // margin but not vertically. Every call walks all nodes and their pieces.
        int margin = Math.max(0, RotaConfig.get().villageProtectionMargin);
        for (StructureNode node : RoadNetworkData.get(level.getLevel()).getNodes().values()) {
            if (!node.isPrimary()) continue;
            for (StructureNode.PieceBox p : node.getPieces()) {
                if (pos.getX() >= p.minX() - margin && pos.getX() <= p.maxX() + margin
                        && pos.getZ() >= p.minZ() - margin && pos.getZ() <= p.maxZ() + margin
                        && pos.getY() >= p.minY() && pos.getY() <= p.maxY()) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isStructureOrProtectedBlock(BlockState state) {
        if (state == null || state.isAir()) return false;
        if (state.is(Blocks.BEDROCK) || state.is(BlockTags.PLANKS) || state.is(BlockTags.BEDS) || state.is(BlockTags.DOORS)
                || state.is(Blocks.CHEST) || state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE)) {
            return true;
        }
        // The remaining checks match substrings of the registry path, so names like oak_stairs,
        // white_wool or wall_torch all count.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id == null ? "" : id.getPath();
        return path.contains("glass") || path.contains("stairs") || path.contains("wool") || path.contains("carpet")
                || path.contains("bell") || path.contains("crafting_table") || path.contains("furnace") || path.contains("lectern")
                || path.contains("bookshelf") || path.contains("torch");
    }

    static boolean isRoadSurfaceOrFeatureBlock(BlockState state) {
        if (state == null || state.isAir()) return false;
        RotaConfig config = RotaConfig.get();
        // Compared by identity: the set is rebuilt when the config holds a different theme object.
        if (featureBlocksTheme != config.theme) {
            Set<String> ids = new HashSet<>(List.of("minecraft:dirt_path", "minecraft:coarse_dirt", "minecraft:stone_bricks",
                    "minecraft:stone_brick_slab", "minecraft:stone_brick_wall", "minecraft:cobblestone_wall", "minecraft:redstone_lamp",
                    "minecraft:daylight_detector", "minecraft:lantern", "minecraft:oak_fence", "minecraft:deepslate_tiles",
                    "minecraft:deepslate_tile_slab", "minecraft:barrel", "minecraft:dark_oak_slab"));
            RoadTheme theme = config.theme;
            for (RoadTier tier : RoadTier.values()) {
                ids.addAll(theme.getBlocksForTier(tier));
                ids.add(theme.getSlabForTier(tier));
            }
            for (RoadTheme.BiomePalette bp : theme.biomePalettes.values()) {
                ids.addAll(bp.pavedBlocks);
                ids.addAll(bp.ruralBlocks);
                ids.addAll(bp.trailBlocks);
                ids.addAll(Arrays.asList(bp.pavedSlab, bp.ruralSlab, bp.trailSlab, bp.curbBlock, bp.bridgeRailing));
            }
            Set<Block> blocks = new HashSet<>();
            for (String id : ids) {
                BlockState resolved = RoadBlockPalette.resolveBlockState(id, null);
                if (!resolved.isAir()) blocks.add(resolved.getBlock());
            }
            featureBlocks = blocks;
            featureBlocksTheme = config.theme;
        }
        return featureBlocks.contains(state.getBlock()) || state.getBlock() instanceof SlabBlock;
    }

    static void updateLightIfRuntime(WorldGenLevel level, BlockPos pos) {
        // During world generation the level is not a ServerLevel, so light is only rechecked at
        // runtime.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.getChunkSource().getLightEngine().checkBlock(pos);
        }
    }

    /**
     * Remove os troncos ligados ao bloco dado e as folhas encostadas neles, para não deixar
     * pedaços de árvore flutuando.
     */
    static void clearEntireTreeTrunk(WorldGenLevel level, ServerLevel serverLevel, BlockPos start) {
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        open.add(start);
        seen.add(start);
        // Each poll counts against the budget of 256, including polls of blocks that are not
        // removed.
        int budget = 256;
        while (!open.isEmpty() && budget-- > 0) {
            BlockPos p = open.poll();
            BlockState s = level.getBlockState(p);
            boolean log = s.is(BlockTags.LOGS);
            if (!log && !s.is(BlockTags.LEAVES)) continue;
            if (isProtectedByStructurePiece(level, p)) continue;
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            if (serverLevel != null) updateLightIfRuntime(serverLevel, p);
            // Leaves are removed but not expanded, so only leaves touching a removed log go; logs
            // expand to all 26 neighbours to follow diagonal branches.
            if (!log) continue;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos q = p.offset(dx, dy, dz);
                        if (seen.add(q)) open.add(q);
                    }
                }
            }
        }
    }

    static boolean isWaypointInWater(WorldGenLevel level, BlockPos wp, int seaLevel) {
        // Scans down from the waypoint to 24 below the lower of its y and sea level, never below
        // the build floor, skipping air, road blocks, planks and logs; the first other block
        // decides. A waypoint at 70 with sea level 63 scans down to 39.
        int floor = Math.max(level.getMinBuildHeight(), Math.min(wp.getY(), seaLevel) - 24);
        for (int y = wp.getY(); y >= floor; y--) {
            BlockState s = level.getBlockState(new BlockPos(wp.getX(), y, wp.getZ()));
            if (s.isAir() || isRoadSurfaceOrFeatureBlock(s) || s.is(BlockTags.PLANKS) || s.is(BlockTags.LOGS)) continue;
            return s.is(Blocks.WATER);
        }
        return false;
    }

    static int getNaturalSurfaceY(WorldGenLevel level, int x, int z) {
        // Starts at the world-surface heightmap and steps down past air, leaves, logs, water and
        // replaceable plants, returning the y just above solid ground; a lake whose bed top is at
        // 50 returns 51.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        int floor = level.getMinBuildHeight();
        while (y > floor) {
            BlockState s = level.getBlockState(new BlockPos(x, y - 1, z));
            if (s.isAir() || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || s.is(Blocks.WATER) || s.is(BlockTags.REPLACEABLE)) {
                y--;
            } else {
                break;
            }
        }
        return y;
    }
}
