/*
 * Drives RoadGenerator.generateInChunk and its chunk queue over a seed-42 world and inspects the
 * placed blocks. Each test's two villages yield one segment, and record() replaces its waypoints
 * before chunks are generated. The checks cover pavement, bridge decks with lamps, tunnel
 * corridors, untouched village pieces, generation once per chunk and segment, and queue limits.
 */
package com.quameto.world.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quameto.world.RoadTier;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.data.StructureNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Places recorded segments through RoadGenerator's entry points in the seed-42 stand-in world.
 * Places used: flat plains at z=56 (ground first free Y 68 for x -462..-435), a river crossing
 * z=-888 at x -670..-662, a hill around z=552, x 418..429 (ground at least 95). The two villages
 * that own the segment (30 pieces each, so a PAVED road, width 6) lie far away at z=1500.
 */
class RoadGeneratorTest {
    private static final ResourceLocation VILLAGE = ResourceLocation.parse("village_plains");
    private static final int FLAT_Z = 56, FLAT_Y = 68;
    /**
     * Chunk x -29 covers blocks -464..-449 and -28 covers -448..-433, so waypoints from -460 to
     * -437 cross both.
     */
    private static final ChunkPos FLAT_A = new ChunkPos(-29, 3), FLAT_B = new ChunkPos(-28, 3);

    @TempDir Path dir;
    private ServerLevel level;
    private RoadNetworkData data;
    private String segmentId;

    @BeforeEach
    void setUp() {
        FMLPaths.CONFIGDIR.set(dir.resolve("config"));
        // Clears chunk-segment keys left by earlier tests, which would otherwise make
        // generateInChunk skip a chunk.
        RoadGenerator.clearGeneratedChunkCache();
        level = new MinecraftServer(dir.resolve("world"), 42L).overworld();
        data = RoadNetworkData.get(level);
        data.registerStructure(new BlockPos(0, 70, 1500), VILLAGE, 30, true);
        data.registerStructure(new BlockPos(300, 70, 1500), VILLAGE, 30, true);
        // Only this segment is used; its id is kept because segment() looks it up again after each
        // change.
        segmentId = data.getAllSegments().getFirst().getId();
    }

    private RoadSegment segment() {
        return data.getAllSegments().stream().filter(s -> s.getId().equals(segmentId)).findFirst().orElseThrow();
    }

    /** Records one waypoint per block along x at z, as the pathfinding service does. */
    private List<BlockPos> record(int fromX, int toX, int z, IntUnaryOperator yAtX) {
        List<BlockPos> wps = new ArrayList<>();
        for (int x = fromX; x <= toX; x++) wps.add(new BlockPos(x, yAtX.applyAsInt(x), z));
        RoadSegment seg = segment();
        // Keeps the segment's own start and end and passes false for the tunnel flag; only the
        // waypoints change.
        data.recordCalculatedSegment(segmentId, seg.getStart(), seg.getEnd(), wps, false);
        return wps;
    }

    /**
     * Reads the world-generation surface heightmap from the chunk generator, so a height is given
     * even for a chunk not yet generated.
     */
    private int groundY(int x, int z) {
        return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level,
                level.getChunkSource().randomState());
    }

    private String key(ChunkPos cp) {
        // Builds the "chunk long:segment id" key that isChunkSegmentGenerated is queried with.
        return cp.toLong() + ":" + segmentId;
    }

    private BlockState at(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z));
    }

    private List<BlockState> blocksOf(ChunkPos cp) {
        List<BlockState> states = new ArrayList<>();
        for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++)
            for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++)
                for (int y = 40; y < 120; y++) states.add(at(x, y, z));
        return states;
    }

    @Test
    void surfaceRoadGetsTierPaletteAcrossItsWidthOnlyInsideTheChunkAndIsConstructedWhenAllChunksAreDone() {
        List<BlockPos> wps = record(-460, -437, FLAT_Z, x -> groundY(x, FLAT_Z));
        List<BlockState> neighbourBefore = blocksOf(FLAT_B);

        RoadGenerator.generateInChunk(level, FLAT_A);

        for (BlockPos wp : wps) {
            // Waypoints past x -449 lie in FLAT_B and are covered only by the isConstructed
            // checks.
            if (wp.getX() > FLAT_A.getMaxBlockX()) continue;
            // Checks the block under each waypoint and 3 to each side against the palette's choice
            // for that x, z and offset |dz|.
            for (int dz = -3; dz <= 3; dz++) {
                int z = wp.getZ() + dz;
                assertEquals(RoadBlockPalette.getBlockFor(level, RoadTier.PAVED, wp.getX(), z, Math.abs(dz), 3.0),
                        at(wp.getX(), wp.getY() - 1, z), "road block at x=" + wp.getX() + " z=" + z);
            }
        }
        assertEquals(neighbourBefore, blocksOf(FLAT_B));
        // Only one of the two chunks the segment crosses is done; generating FLAT_B then completes
        // it.
        assertFalse(segment().isConstructed());

        RoadGenerator.generateInChunk(level, FLAT_B);
        assertTrue(segment().isConstructed());
    }

    @Test
    void roadOverRiverGetsBridgeDeckAboveTheWaterAndKeepsItsLampPost() {
        // Every waypoint sits at y 65, so the planks at 64 lie above water that stays at 62.
        int z = -888, deckY = 65;
        record(-680, -650, z, x -> deckY);

        // Chunk (-42, -56) spans x -672..-657 and z -896..-881, which holds the whole river
        // stretch at z -888.
        RoadGenerator.generateInChunk(level, new ChunkPos(-42, -56));

        for (int x = -670; x <= -662; x++) {
            assertTrue(at(x, deckY - 1, z).is(BlockTags.PLANKS), "deck at x=" + x + ": " + at(x, deckY - 1, z));
            assertTrue(at(x, 62, z).is(Blocks.WATER), "water under the deck at x=" + x);
        }
        // The segment is lit (RANDOM lighting, its id hashes to 38) and waypoint 15 (x=-665)
        // carries a post 2.9 blocks to the side, inside the next section's deck band.
        assertTrue(at(-665, deckY + 1, z + 3).is(Blocks.STONE_BRICK_WALL));
        assertTrue(at(-665, deckY + 2, z + 3).is(Blocks.REDSTONE_LAMP));
        assertTrue(at(-665, deckY + 3, z + 3).is(Blocks.DAYLIGHT_DETECTOR));
    }

    @Test
    void waypointsDeepUnderAHillGetAnAirCorridorWithAFloorAndLavaBesideItIsSealed() {
        // y 80 lies below the hill's ground of at least 95, so every waypoint is underground.
        int z = 552, y = 80;
        List<BlockPos> wps = record(418, 429, z, x -> y);
        // Lava in the roof cell (6 above the floor) and in the wall band (3 to the side).
        level.setBlock(new BlockPos(424, y + 6, z), Blocks.LAVA.defaultBlockState(), 2);
        level.setBlock(new BlockPos(424, y + 1, z + 3), Blocks.LAVA.defaultBlockState(), 2);

        // Chunk (26, 34) spans x 416..431 and z 544..559, which holds every waypoint and both lava
        // cells.
        RoadGenerator.generateInChunk(level, new ChunkPos(26, 34));

        for (BlockPos wp : wps) {
            // Expects a 5-wide stone-brick floor at y 79 with 4 air blocks above it; the lava
            // cells lie outside this box.
            for (int dz = -2; dz <= 2; dz++) {
                assertTrue(at(wp.getX(), y - 1, z + dz).is(Blocks.STONE_BRICKS), "floor at " + wp + " dz=" + dz);
                for (int dy = 0; dy <= 3; dy++) {
                    assertTrue(at(wp.getX(), y + dy, z + dz).isAir(), "corridor at " + wp + " dz=" + dz + " dy=" + dy);
                }
            }
        }
        // Both lava cells are expected to have turned to stone.
        assertTrue(at(424, y + 6, z).is(Blocks.STONE));
        assertTrue(at(424, y + 1, z + 3).is(Blocks.STONE));
    }

    @Test
    void villagePieceBesideTheRoadIsLeftIntact() {
        // The piece box starts at z 61, just past the 7-wide road at z 56, which covers z 53..59.
        BlockPos villagePos = new BlockPos(-455, FLAT_Y, 64);
        data.registerStructure(villagePos, VILLAGE, 5, true, -458, -452, 61, 66);
        data.getNodes().get(villagePos).addPiece(new StructureNode.PieceBox(-458, FLAT_Y - 1, -452, FLAT_Y + 8, 61, 66));
        // Cobblestone on the box edge nearest the road, at z 61 and y 68..70, must survive
        // generation.
        for (int x = -458; x <= -452; x++)
            for (int y = FLAT_Y; y <= FLAT_Y + 2; y++) level.setBlock(new BlockPos(x, y, 61), Blocks.COBBLESTONE.defaultBlockState(), 2);
        record(-460, -437, FLAT_Z, x -> FLAT_Y);

        RoadGenerator.generateInChunk(level, FLAT_A);

        for (int x = -458; x <= -452; x++)
            for (int y = FLAT_Y; y <= FLAT_Y + 2; y++)
                assertTrue(at(x, y, 61).is(Blocks.COBBLESTONE), "village wall at x=" + x + " y=" + y);
    }

    @Test
    void secondCallForTheSameChunkAndSegmentPlacesNothing() {
        List<BlockPos> wps = record(-460, -450, FLAT_Z, x -> FLAT_Y);
        RoadGenerator.generateInChunk(level, FLAT_A);
        // Covers the placed road with dirt, so any block placed by the second call would show.
        for (BlockPos wp : wps) level.setBlock(wp.below(), Blocks.DIRT.defaultBlockState(), 2);

        RoadGenerator.generateInChunk(level, FLAT_A);

        assertTrue(RoadGenerator.isChunkSegmentGenerated(key(FLAT_A)));
        for (BlockPos wp : wps) assertTrue(level.getBlockState(wp.below()).is(Blocks.DIRT), "untouched at " + wp);
    }

    @Test
    void queueGeneratesOnlyLoadedChunksAtMostMaxPerCall() {
        // Waypoints from -496 to -433 run through chunks -31, -30, -29 and -28 on x.
        record(-496, -433, FLAT_Z, x -> groundY(x, FLAT_Z));
        ChunkPos first = new ChunkPos(-31, 3), second = new ChunkPos(-30, 3), unloaded = FLAT_B;
        level.getChunk(first.x, first.z);
        level.getChunk(second.x, second.z);
        // first is queued twice and FLAT_B has never been loaded; each call below passes a limit
        // of 1.
        for (ChunkPos cp : List.of(first, first, unloaded, second)) RoadGenerator.queueChunkForGeneration(cp);

        RoadGenerator.processPendingChunks(level, 1);
        assertTrue(RoadGenerator.isChunkSegmentGenerated(key(first)));
        assertFalse(RoadGenerator.isChunkSegmentGenerated(key(second)));

        RoadGenerator.processPendingChunks(level, 1);
        // second is generated on the second call, so the duplicate first and the unloaded FLAT_B
        // did not use up that call's single slot.
        assertTrue(RoadGenerator.isChunkSegmentGenerated(key(second)));
        assertFalse(RoadGenerator.isChunkSegmentGenerated(key(unloaded)));
        // Processing the queue did not load FLAT_B: getChunkNow still gives null.
        assertNull(level.getChunkSource().getChunkNow(unloaded.x, unloaded.z));

        level.getChunk(unloaded.x, unloaded.z);
        RoadGenerator.processPendingChunks(level, 1);
        // Once loaded, FLAT_B is generated without being queued again, so the skipped chunk stayed
        // in the queue.
        assertTrue(RoadGenerator.isChunkSegmentGenerated(key(unloaded)));
    }
}
