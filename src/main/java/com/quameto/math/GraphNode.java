/*
 * Graph vertex record holding an id, position, tier, primary flag and piece count; x, z and
 * distanceTo delegate to its position.
 */
package com.quameto.math;

import com.quameto.world.RoadTier;

public record GraphNode(
        String id,
        Point2D pos,
        RoadTier tier,
        boolean isPrimary,
        int pieceCount
) {
    public int x() {
        return pos.x();
    }

    public int z() {
        return pos.z();
    }

    public double distanceTo(GraphNode other) {
        return pos.distanceTo(other.pos);
    }
}
