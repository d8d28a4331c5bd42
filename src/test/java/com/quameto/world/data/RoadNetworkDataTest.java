/*
 * Tests RoadNetworkData. The tests cover how registered structures become trunk, isolated and spur
 * segments, and save and reload through a new server on the same folder. They also cover the
 * nearby-node lookup by bounds and radius, and the static mergeWaypointLists that joins a route
 * onto an existing road. network(server) is reused by RoadVectorMapExporterTest.
 */
package com.quameto.world.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoadNetworkDataTest {
    static final ResourceLocation VILLAGE = ResourceLocation.parse("village_plains");
    static final ResourceLocation OUTPOST = ResourceLocation.parse("pillager_outpost");

    /** Two villages in reach, one isolated with an outpost beside it, and an outpost near the first road. */
    static RoadNetworkData network(MinecraftServer server) {
        RoadNetworkData data = RoadNetworkData.get(server.overworld());
        data.registerStructure(new BlockPos(0, 70, 0), VILLAGE, 10, true);
        data.registerStructure(new BlockPos(400, 70, 0), VILLAGE, 10, true);
        data.registerStructure(new BlockPos(3000, 70, 0), VILLAGE, 10, true);
        // This outpost lies 200 from the lone village at 3000, and the two form the iso_ segment
        // expected below.
        data.registerStructure(new BlockPos(3200, 70, 0), OUTPOST, 3, false);
        // "pillager_outpost@200_100" passes the default 35% spur chance (|hash| % 100 = 31).
        data.registerStructure(new BlockPos(200, 70, 100), OUTPOST, 3, false);
        return data;
    }

    /**
     * Joins id, ends, waypoints and tunnel flag into one string, so whole segments compare by
     * value after a reload.
     */
    private static String describe(RoadSegment s) {
        return s.getId() + s.getStart() + s.getEnd() + s.getWaypoints() + s.isTunnel();
    }

    @Test
    void villagesAndSecondariesBuildTrunkIsoAndSpurSegmentsThatPersist(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(dir, 1);
        RoadNetworkData data = network(server);
        // Villages at 0 and 400 form the trunk, the village at 3000 and its outpost form an iso_
        // segment, and the outpost at (200, 100) gets a spur ending at "junction".
        assertEquals(Set.of("village_plains@0_0<->village_plains@400_0",
                        "iso_pillager_outpost@3200_0<->village_plains@3000_0",
                        "spur_pillager_outpost@200_100->junction"),
                data.getAllSegments().stream().map(RoadSegment::getId).collect(Collectors.toSet()));

        RoadSegment trunk = data.getAllSegments().get(0);
        // Records three waypoints and the tunnel flag true, so the reload below must keep both.
        data.recordCalculatedSegment(trunk.getId(), trunk.getStart(), trunk.getEnd(),
                List.of(trunk.getStart(), new BlockPos(200, 71, 0), trunk.getEnd()), true);
        server.saveAll();

        // A second server on the same folder reads back what saveAll wrote; segment order,
        // waypoints, tunnel flag and node keys must all match.
        RoadNetworkData loaded = RoadNetworkData.get(new MinecraftServer(dir, 1).overworld());
        assertEquals(data.getAllSegments().stream().map(RoadNetworkDataTest::describe).toList(),
                loaded.getAllSegments().stream().map(RoadNetworkDataTest::describe).toList());
        assertEquals(data.getNodes().keySet(), loaded.getNodes().keySet());
    }

    @Test
    void nearbyStructuresAreCapturedByBoundsThenByPrimaryOrSecondaryRadius() {
        RoadNetworkData data = new RoadNetworkData();
        // The four trailing ints are the structure's bounds as min x, max x, min z, max z, as the
        // values around each centre show.
        data.registerStructure(new BlockPos(0, 70, 0), VILLAGE, 10, true, -100, 100, -100, 100);
        data.registerStructure(new BlockPos(1000, 70, 0), VILLAGE, 10, true, 995, 1005, -5, 5);
        data.registerStructure(new BlockPos(2000, 70, 0), OUTPOST, 3, false, 1995, 2005, -5, 5);

        // (130, 130) is 30 past each edge of the first box. The primary at 1000 matches at 85 from
        // its centre but not at 91. The secondary at 2000 matches at 45 but not at 50.
        assertEquals(0, data.findNearbyNode(new BlockPos(130, 70, 130)).getCenter().getX());
        assertEquals(1000, data.findNearbyNode(new BlockPos(1085, 70, 0)).getCenter().getX());
        assertNull(data.findNearbyNode(new BlockPos(1091, 70, 0)));
        assertEquals(2000, data.findNearbyNode(new BlockPos(2045, 70, 0)).getCenter().getX());
        assertNull(data.findNearbyNode(new BlockPos(2050, 70, 0)));

        // A second village where findNearbyNode finds the one at 1000 is refused with false, and
        // the node count stays 3.
        assertFalse(data.registerStructure(new BlockPos(1085, 70, 0), VILLAGE, 10, true));
        assertEquals(3, data.getNodes().size());
    }

    private static List<BlockPos> line(int x0, int z0, int x1, int z1) {
        List<BlockPos> out = new ArrayList<>();
        // Takes n steps, n being the larger of |dx| and |dz|, so each point is one block from the
        // last, all at y 64.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        for (int i = 0; i <= n; i++) out.add(new BlockPos(x0 + (x1 - x0) * i / n, 64, z0 + (z1 - z0) * i / n));
        return out;
    }

    @Test
    void mergeTakesTheExistingRoadWhereTheyTouch() {
        List<BlockPos> existing = line(0, 0, 100, 0);
        // Passed as 35 × 35 = 1225, a squared distance of 35 blocks; the test routes run 10 blocks
        // from the road.
        int touch = 35 * 35;

        List<BlockPos> apart = line(0, 200, 100, 200);
        // A route 200 away never touches, and the very same list object is returned.
        assertSame(apart, RoadNetworkData.mergeWaypointLists(apart, existing, touch));

        // Runs beside the road, then turns away to its own destination.
        List<BlockPos> away = line(-300, 10, 50, 10);
        away.addAll(line(50, 11, 50, 300));
        List<BlockPos> merged = RoadNetworkData.mergeWaypointLists(away, existing, touch);
        // Along the shared stretch the merged route uses the road's points at z 0 instead of its
        // own at z 10, and it still ends at (50, 300).
        assertTrue(merged.contains(new BlockPos(25, 64, 0)));
        assertFalse(merged.contains(new BlockPos(25, 64, 10)));
        assertEquals(new BlockPos(50, 64, 300), merged.get(merged.size() - 1));

        // Ends near the road's end: follows the road to its end, then to its own end.
        List<BlockPos> same = line(-300, 10, 120, 10);
        merged = RoadNetworkData.mergeWaypointLists(same, existing, touch);
        // The merged route follows the road up to its end at x 100, then ends at its own (120,
        // 10), 20 further.
        assertTrue(merged.contains(new BlockPos(100, 64, 0)));
        assertFalse(merged.contains(new BlockPos(60, 64, 10)));
        assertEquals(new BlockPos(120, 64, 10), merged.get(merged.size() - 1));

        // Ends 100 past the road's end, too far to bridge: leaves the road and reaches its own end.
        merged = RoadNetworkData.mergeWaypointLists(line(-300, 10, 200, 10), existing, touch);
        // This route still picks up road points such as (60, 0) but ends at its own (200, 10).
        assertTrue(merged.contains(new BlockPos(60, 64, 0)));
        assertEquals(new BlockPos(200, 64, 10), merged.get(merged.size() - 1));
    }
}
