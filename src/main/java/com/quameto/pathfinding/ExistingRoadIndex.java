/*
 * Keeps the waypoints of known roads bucketed by the 16×16 chunk column that holds them, so a
 * proximity query only scans the chunks around the query point instead of every waypoint. Points
 * arrive through addPoint, either one at a time, from a plain list via fromPoints, or from a road
 * network where one segment is left out. getDistanceToExistingRoad does the search, and
 * isNearExistingRoad turns its result into a yes-or-no answer.
 */
package com.quameto.pathfinding;

import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Spatial index for existing road segments.
 * Uses a chunk-keyed hash map for proximity lookup.
 */
public class ExistingRoadIndex {

    // Road waypoints grouped by the chunk they lie in
    private final Map<Long, List<Point3D>> chunkWaypoints = new HashMap<>();

    public ExistingRoadIndex() {}

    /**
     * Leaves out the segment whose id equals currentSegmentId; a null networkData gives an empty
     * index.
     */
    public ExistingRoadIndex(RoadNetworkData networkData, String currentSegmentId) {
        if (networkData == null) return;
        for (RoadSegment seg : networkData.getAllSegments()) {
            if (seg.getId().equals(currentSegmentId)) continue;
            if (seg.getWaypoints().isEmpty()) continue;
            for (BlockPos wp : seg.getWaypoints()) {
                addPoint(wp.getX(), wp.getY(), wp.getZ());
            }
        }
    }

    /**
     * A null list gives an empty index, whose queries then report Double.MAX_VALUE.
     */
    public static ExistingRoadIndex fromPoints(List<Point3D> points) {
        ExistingRoadIndex index = new ExistingRoadIndex();
        if (points != null) {
            for (var pt : points) {
                index.addPoint(pt.x(), pt.y(), pt.z());
            }
        }
        return index;
    }

    public void addPoint(int x, int y, int z) {
        // The arithmetic shift floors, so x = -1 lands in chunk -1 and x = 17 in chunk 1.
        long key = packChunk(x >> 4, z >> 4);
        chunkWaypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(new Point3D(x, y, z));
    }

    private static long packChunk(int cx, int cz) {
        // Chunk x fills the high 32 bits and chunk z the low 32; the mask keeps a negative cz from
        // sign-extending over cx, so cx = -1, cz = 2 packs to 0xFFFFFFFF00000002.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * Measures horizontal distance only, since y is ignored, and returns Double.MAX_VALUE when no
     * waypoint lies within maxDist.
     */
    public double getDistanceToExistingRoad(int x, int z, double maxDist) {
        if (chunkWaypoints.isEmpty()) return Double.MAX_VALUE;
        
        int cx = x >> 4;
        int cz = z >> 4;
        double maxDistSq = maxDist * maxDist;
        double bestDistSq = Double.MAX_VALUE;

        // Search radius of chunks
        int r = (int) Math.ceil(maxDist / 16.0);
        // With maxDist 16, r = 1 and a 3×3 block of chunks around the query chunk is scanned.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                long key = packChunk(cx + dx, cz + dz);
                List<Point3D> list = chunkWaypoints.get(key);
                if (list != null) {
                    for (var wp : list) {
                        int diffX = wp.x() - x;
                        int diffZ = wp.z() - z;
                        double dSq = diffX * diffX + diffZ * diffZ;
                        // Only consider road points that are within the threshold and better than current best
                        if (dSq <= maxDistSq && dSq < bestDistSq) {
                            bestDistSq = dSq;
                        }
                    }
                }
            }
        }
        // bestDistSq only changes when a point is within range, so MAX_VALUE here means nothing
        // was found.
        return bestDistSq < Double.MAX_VALUE ? Math.sqrt(bestDistSq) : Double.MAX_VALUE;
    }

    public boolean isNearExistingRoad(int x, int z, double maxDist) {
        // A miss returns MAX_VALUE, so this is true only when some waypoint lies within maxDist.
        return getDistanceToExistingRoad(x, z, maxDist) <= maxDist;
    }
}
