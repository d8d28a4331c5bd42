/*
 * Road edge record between two points; the five-argument constructor fills distance from
 * pointA.distanceTo(pointB) rather than taking it.
 */
package com.quameto.math;

import com.quameto.world.RoadTier;

public record GraphEdge(
        String id,
        Point2D pointA,
        Point2D pointB,
        RoadTier tier,
        boolean isSpur,
        double distance
) {
    public GraphEdge(String id, Point2D pointA, Point2D pointB, RoadTier tier, boolean isSpur) {
        this(id, pointA, pointB, tier, isSpur, pointA.distanceTo(pointB));
    }
}
