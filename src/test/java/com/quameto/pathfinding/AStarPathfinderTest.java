/*
 * Runs AStarPathfinder.findPath on a sampled seed-1 world and on a hand-made TerrainSampler. The
 * first test expects a river crossing whose end points snap to the ground, whose points over water
 * sit at one deck height, and whose steps are single blocks. The second expects a failed result,
 * not flagged as a tunnel, once the iteration cap is hit.
 */
package com.quameto.pathfinding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quameto.config.RotaConfig;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AStarPathfinderTest {

    @Test
    void findsAPathAcrossLandAndBridgesTheRiver(@TempDir Path dir) {
        // Seed 1: a river runs across z = -432 at x -304..-293, with dry banks on both sides.
        MinecraftTerrainSampler sampler = new MinecraftTerrainSampler(new MinecraftServer(dir, 1).overworld());
        Point3D start = new Point3D(-334, 0, -432), end = new Point3D(-262, 0, -432);

        PathResult result = AStarPathfinder.findPath(start, end, sampler, PathfindingParameters.defaultParams());

        assertTrue(result.success());
        List<Point3D> path = result.waypoints();
        // Start and end were given with y 0 and come back with y set to the sampled ground height.
        assertEquals(new Point3D(-334, sampler.getHeight(-334, -432), -432), path.get(0));
        assertEquals(new Point3D(-262, sampler.getHeight(-262, -432), -432), path.get(path.size() - 1));
        int deck = 63 + RotaConfig.get().waterBridgeHeightAboveWater;
        List<Point3D> overWater = path.stream().filter(p -> sampler.isWater(p.x(), p.z())).toList();
        assertTrue(overWater.size() >= 5);
        for (Point3D p : overWater) assertEquals(deck, p.y(), p::toString);
        for (int i = 1; i < path.size(); i++) {
            Point3D a = path.get(i - 1), b = path.get(i);
            // Chebyshev distance 1 between neighbours: each step moves one block, straight or
            // diagonal, with no repeats or jumps.
            assertEquals(1, Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z())), b::toString);
        }
    }

    @Test
    void fallbackAfterTheIterationCapFlagsATunnelOnlyFromItsOwnRoute() {
        // Flat ground with a cliff to the west that the search queues but never takes; the goal
        // lies inside an area to avoid, so the search runs out of iterations.
        TerrainSampler flat = new TerrainSampler() {
            public int getHeight(int x, int z) { return x < -40 ? 100 : 70; }
            public boolean isWater(int x, int z) { return false; }
            // The goal (80, 0) is the centre of this radius-40 avoid disk.
            public boolean isAvoidArea(int x, int z) { return Math.hypot(x - 80, z) < 40; }
        };

        PathResult result = AStarPathfinder.findPath(new Point3D(0, 70, 0), new Point3D(80, 70, 0), flat,
                PathfindingParameters.defaultParams());

        assertFalse(result.success());
        assertFalse(result.isTunnel());
    }
}
