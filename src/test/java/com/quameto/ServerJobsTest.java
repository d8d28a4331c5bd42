/*
 * Drives the mod's server-side jobs through one dedicated server shared by eight ordered tests, so
 * each test starts from the world, players and road network the previous ones left. Before the
 * first start, the global config folder is redirected into the temporary directory, and it is
 * restored after the final stop. The helpers read the road network and placed blocks directly from
 * the running level. waitFor ticks the server until a condition holds or a deadline passes, for
 * jobs that finish over many ticks.
 */
package com.quameto;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameto.api.QuameToApi;
import com.quameto.config.RotaConfig;
import com.quameto.pathfinding.RoadPathfindingService;
import com.quameto.world.RoadTier;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.data.StructureNode;
import com.quameto.world.gen.RoadGenerator;
import com.quameto.world.gen.feature.ModFeatures;
import com.quameto.world.mesh.DeterministicMeshPlanner;
import com.quameto.world.prospector.StructureProspector;
import com.rotacore.RotaCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod's server-side jobs, run as a user runs them: one dedicated server started by the
 * launcher on a fresh world (seed 12345), shared by the tests in order (the restart of job 6 keeps
 * the same world).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {
    private static final long SEED = 12345;

    /**
     * Static, so one temporary directory serves every test and holds the config, the world and the
     * blocked world.
     */
    @TempDir static Path dir;
    private static Path oldConfigDir;
    private static Main main;
    private static ServerLevel level;

    @BeforeAll
    static void startServer() throws Exception {
        // The global config path is saved so stopServer can put it back once the class is done.
        oldConfigDir = FMLPaths.CONFIGDIR.get();
        FMLPaths.CONFIGDIR.set(dir.resolve("config"));
        start();
    }

    /**
     * Also called by test 6 to restart on the same world folder; level is reassigned so every
     * helper reads the new server.
     */
    private static void start() throws Exception {
        main = new Main();
        main.start(dir.resolve("world"), SEED, Dist.DEDICATED_SERVER);
        level = main.level();
    }

    @AfterAll
    static void stopServer() {
        main.stop();
        FMLPaths.CONFIGDIR.set(oldConfigDir);
    }

    private static RoadNetworkData network() {
        return RoadNetworkData.get(level);
    }

    /** For each loaded chunk a segment's waypoints cross ("chunk:segment"), whether its road is placed there. */
    private static Map<String, Boolean> roadsInLoadedChunks(List<RoadSegment> segments) {
        // Only the chunk each waypoint sits in is checked, unlike the wider reach RoadGenerator
        // covers. The ChunkPos text in the key is for readable messages, while the lookup uses
        // RoadGenerator's packed-long key.
        Map<String, Boolean> placed = new LinkedHashMap<>();
        for (RoadSegment seg : segments) {
            for (BlockPos wp : seg.getWaypoints()) {
                ChunkPos cp = new ChunkPos(wp);
                if (level.getChunkSource().getChunkNow(cp.x, cp.z) == null) continue;
                placed.put(cp + ":" + seg.getId(), RoadGenerator.isChunkSegmentGenerated(cp.toLong() + ":" + seg.getId()));
            }
        }
        return placed;
    }

    /** Waypoints in loaded chunks that stand on a block of the road theme. */
    private static long pavedWaypoints(List<RoadSegment> segments) {
        // Only the theme's per-tier road block ids count, and the block checked is the one under
        // each waypoint, where the road surface is laid.
        Set<String> roadBlocks = new HashSet<>();
        for (RoadTier tier : RoadTier.values()) roadBlocks.addAll(RotaConfig.get().theme.getBlocksForTier(tier));
        return segments.stream().flatMap(s -> s.getWaypoints().stream())
                .filter(wp -> level.getChunkSource().getChunkNow(wp.getX() >> 4, wp.getZ() >> 4) != null)
                .filter(wp -> roadBlocks.contains(BuiltInRegistries.BLOCK.getKey(level.getBlockState(wp.below()).getBlock()).toString()))
                .count();
    }

    /** Ends as soon as done holds; the callers' limits leave room for a slow, shared machine. */
    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // Wall-clock deadline. The condition is tested before each tick, so one that already holds
        // returns at once without ticking, and a timeout returns false for the caller to assert
        // with its own message.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            main.tick();
            Thread.sleep(10);
        }
        return true;
    }

    @Test
    @Order(1)
    void constructionWritesTheConfigRegistersTheFeatureAndLeavesTheClientSideOut() {
        // Each check covers one part of start-up: the config file written under the temporary
        // config folder, the carver feature registered by id, and no config screen extension on a
        // dedicated server.
        assertTrue(Files.isRegularFile(dir.resolve("config/rota_roads.json")));
        assertEquals(ResourceLocation.parse("rota_roads:road_carver"), BuiltInRegistries.FEATURE.getKey(ModFeatures.ROAD_CARVER.get()));
        assertTrue(main.modContainer().getCustomExtension(IConfigScreenFactory.class).isEmpty(), "config screen registered on a server");
    }

    @Test
    @Order(2)
    void firstLoadPlansPathsMovesTheSpawnIntoAVillageExportsAndPlacesRoads() throws Exception {
        RoadNetworkData data = network();
        BlockPos spawn = level.getSharedSpawnPos();
        // The spawn must be the network's chosen spawn, and a primary node must lie within 8
        // blocks of it.
        assertEquals(data.getOptimalSpawnPos(), spawn);
        StructureNode home = data.findNodeNear(spawn, 8);
        assertTrue(home != null && home.isPrimary(), "spawn not in a village: " + spawn);
        List<RoadSegment> segments = data.getAllSegments();
        assertFalse(segments.isEmpty());
        // Pathing must already be done for every segment when the first load ends.
        assertTrue(segments.stream().noneMatch(s -> s.getWaypoints().isEmpty()), "unpathed segments at start");
        for (String file : List.of("rota_roads_map.json", "rota_roads_vector_map.json")) {
            // Both exports in world/data must list one entry per node and per route.
            JsonObject map = JsonParser.parseString(Files.readString(dir.resolve("world/data").resolve(file))).getAsJsonObject();
            assertEquals(data.getNodes().size(), map.getAsJsonArray("nodes").size(), file);
            assertEquals(segments.size(), map.getAsJsonArray("routes").size(), file);
        }
        Map<String, Boolean> placed = roadsInLoadedChunks(segments);
        assertFalse(placed.isEmpty(), "no road crosses the spawn chunks");
        // Every loaded chunk crossed by a road must have it placed; on failure the message shows
        // the whole map.
        assertFalse(placed.containsValue(false), placed.toString());
        assertTrue(pavedWaypoints(segments) > 0);
    }

    @Test
    @Order(3)
    void aJoiningPlayerIsPutAtTheSpawnOnceAndGetsRoadsAround() {
        BlockPos spawn = network().getOptimalSpawnPos();
        ServerPlayer steve = main.join("Steve");
        // Horizontal position only; the persistent flag records that the spawn placement happened.
        assertEquals(List.of(spawn.getX(), spawn.getZ()), List.of(steve.blockPosition().getX(), steve.blockPosition().getZ()));
        assertTrue(steve.getPersistentData().getBoolean("rota_roads:initial_spawn_placed"));

        // Leave on a road far from the loaded chunks, log out, log in again: stays there, roads around.
        BlockPos away = network().getAllSegments().stream().flatMap(s -> s.getWaypoints().stream())
                .max((a, b) -> Double.compare(a.distSqr(spawn), b.distSqr(spawn))).orElseThrow();
        main.runCommand("/tp " + away.getX() + " " + away.getY() + " " + away.getZ());
        main.runCommand("/save-all");
        // Removing the player from the level's list lets the same name join again; the second join
        // must keep the saved position rather than return to spawn.
        level.players().remove(steve);
        ServerPlayer again = main.join("Steve");
        assertEquals(away, again.blockPosition());
        ChunkPos at = new ChunkPos(away);
        // Every segment recorded for the 3 by 3 chunks around the player must be placed there.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ChunkPos cp = new ChunkPos(at.x + dx, at.z + dz);
                for (RoadSegment seg : network().getSegmentsForChunk(cp)) {
                    assertTrue(RoadGenerator.isChunkSegmentGenerated(cp.toLong() + ":" + seg.getId()), cp + " " + seg.getId());
                }
            }
        }
        // Makes sure the player's own chunk has a road, so the loop above checked something.
        assertFalse(network().getSegmentsForChunk(at).isEmpty());
    }

    @Test
    @Order(4)
    void movingFarPlansNewCellsPathsThemAndPlacesTheirRoadsInLoadedChunks() throws Exception {
        RoadNetworkData data = network();
        // Ids and node count before moving, so new work can be told apart.
        Set<String> known = data.getAllSegments().stream().map(RoadSegment::getId).collect(Collectors.toSet());
        int nodes = data.getNodes().size();
        // Like /locate: a village far from the spawn mesh, where new roads will start.
        BlockPos village = level.getChunkSource().getGenerator().findNearestMapStructure(level,
                StructureProspector.getCombinedVillageHolderSet(level, RotaConfig.get()), new BlockPos(2000, 64, 2000), 40, false).getFirst();
        main.join("Alex");
        main.runCommand("/tp " + village.getX() + " 100 " + village.getZ());

        // Done once some newly pathed segment crosses a loaded chunk and every such pair is
        // placed, within two minutes.
        boolean done = waitFor(() -> !roadsInLoadedChunks(pathedSince(known)).isEmpty()
                && !roadsInLoadedChunks(pathedSince(known)).containsValue(false), 120_000);
        assertTrue(data.getNodes().size() > nodes, "no cell planned");
        assertFalse(pathedSince(known).isEmpty(), "no new segment pathed");
        assertTrue(done, "roads missing in loaded chunks: " + roadsInLoadedChunks(pathedSince(known)));
    }

    private static List<RoadSegment> pathedSince(Set<String> known) {
        return network().getAllSegments().stream().filter(s -> !known.contains(s.getId()) && !s.getWaypoints().isEmpty()).toList();
    }

    @Test
    @Order(5)
    void eachCommandPrintsItsMessage() {
        // Insertion order keeps the commands running in this sequence, since they share the world.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("status", "Status da Malha");
        expected.put("prospect", "Malha determinística calculada para célula");
        expected.put("prospect spawn", "Malha determinística da área de spawn e estradas geradas com sucesso!");
        expected.put("recalculate", "Malha recalculada");
        expected.put("generate", "Geração física forçada nos chunks carregados.");
        expected.put("exportmap", "Mapa vetorial exportado com sucesso");
        expected.put("map", "Rota Map: Cartographer");
        expected.forEach((command, message) -> {
            List<String> out = main.runCommand("/quameto " + command);
            // Each command must print exactly one line containing its expected text.
            assertTrue(out.size() == 1 && out.getFirst().contains(message), command + " printed " + out);
        });
    }

    @Test
    @Order(6)
    void aRestartedWorldKeepsItsNetworkAndDoesNotRedoTheFirstLoad() throws Exception {
        // Lets pending pathing finish so the snapshots below do not change before the stop; the
        // result of the wait is not asserted.
        waitFor(() -> !network().hasPendingSegments() && !RoadPathfindingService.isProcessing(), 120_000);
        Map<String, List<BlockPos>> before = network().getAllSegments().stream().collect(Collectors.toMap(RoadSegment::getId, RoadSegment::getWaypoints));
        Set<BlockPos> nodes = Set.copyOf(network().getNodes().keySet());
        String status = main.runCommand("/quameto status").getFirst();
        main.stop();

        start();
        int cellSize = RotaCore.getConfig().regionalCellSizeChunks; // the defaults' 38, used as is
        BlockPos spawn = level.getSharedSpawnPos();
        // The spawn's cell index uses floorDiv on chunk coordinates, so chunk -1 with size 38
        // falls in cell -1; that cell must not be planned again after the restart.
        assertFalse(DeterministicMeshPlanner.isCellPlanned(Math.floorDiv(spawn.getX() >> 4, cellSize), Math.floorDiv(spawn.getZ() >> 4, cellSize)),
                "spawn mesh planned again");
        // Nodes, every segment's waypoints and the status line must all match the run before.
        assertEquals(nodes, network().getNodes().keySet());
        assertEquals(before, network().getAllSegments().stream().collect(Collectors.toMap(RoadSegment::getId, RoadSegment::getWaypoints)));
        assertEquals(status, main.runCommand("/quameto status").getFirst());
    }

    @Test
    @Order(7)
    void theApiAnswersFromTheRunningLevel() throws Exception {
        RoadNetworkData data = network();
        // Compared as lists, so the API must return routes in the stored order.
        assertEquals(data.getAllSegments().stream().map(RoadSegment::getId).toList(), QuameToApi.getAllRoutes(level).stream().map(RoadSegment::getId).toList());
        assertEquals(data.getNodes().size(), QuameToApi.getAllNodes(level).size());
        List<StructureNode> villages = QuameToApi.getAllVillages(level);
        assertTrue(villages.stream().allMatch(StructureNode::isPrimary) && villages.contains(data.findNodeNear(level.getSharedSpawnPos(), 8)));

        // Every road between two villages, asked for by its two village entrances (the API
        // matches within 40 blocks of a road's ends), in either order.
        Map<String, StructureNode> byId = villages.stream().collect(Collectors.toMap(StructureNode::getId, n -> n));
        int asked = 0;
        for (RoadSegment seg : QuameToApi.getAllRoutes(level)) {
            // Ids are read as two node ids joined by <->; only roads whose two ends are both
            // villages are asked for.
            String[] ends = seg.getId().split("<->");
            if (ends.length != 2 || !byId.containsKey(ends[0]) || !byId.containsKey(ends[1])) continue;
            // Each query point is about 14 blocks from its road end, inside the 40-block match,
            // and the pair is passed end first to cover either order.
            BlockPos a = seg.getStart().offset(10, 0, 10), b = seg.getEnd().offset(-10, 0, 10);
            assertEquals(seg.getId(), QuameToApi.getRouteBetween(level, b, a).map(RoadSegment::getId).orElse(null));
            assertTrue(QuameToApi.getRoutesConnectedTo(level, a).contains(seg), seg.getId() + " not at " + ends[0]);
            asked++;
        }
        assertTrue(asked > 0);

        Path map = dir.resolve("world/data/rota_roads_vector_map.json");
        // The file is deleted first so the export has to write it again; the nodes in the file
        // must match the JSON the API returns.
        Files.delete(map);
        assertTrue(QuameToApi.exportVectorMapJson(level));
        JsonObject json = QuameToApi.getVectorMapJson(level);
        assertEquals(data.getAllSegments().size(), json.getAsJsonArray("routes").size());
        assertEquals(json.getAsJsonArray("nodes"), JsonParser.parseString(Files.readString(map)).getAsJsonObject().getAsJsonArray("nodes"));
    }

    @Test
    @Order(8)
    void refusalsAndFailures() throws Exception {
        // With the extra argument 1, the status command must answer with one line that is not the
        // report.
        List<String> refused = main.runCommand("/quameto status", 1);
        assertTrue(refused.size() == 1 && !refused.getFirst().contains("Status da Malha"), refused.toString());

        // A world whose data folder is a file: nothing can be written there.
        Path blocked = dir.resolve("blocked");
        Files.createDirectories(blocked);
        // A plain file named data where the world's data folder should be.
        Files.writeString(blocked.resolve("data"), "");
        assertFalse(QuameToApi.exportVectorMapJson(new MinecraftServer(blocked, SEED).overworld()));

        // A null level gives an empty JSON object.
        assertEquals(new JsonObject(), QuameToApi.getVectorMapJson(null));
    }
}
