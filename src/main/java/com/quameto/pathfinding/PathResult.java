/*
 * Carries a run's waypoints, tunnel flag, total cost, success flag and failure reason.
 */
package com.quameto.pathfinding;

import java.util.Collections;
import java.util.List;

/**
 * Result of a pathfinding run.
 */
public record PathResult(
    List<Point3D> waypoints,
    boolean isTunnel,
    double totalCost,
    boolean success,
    String failureReason
) {
    /**
     * Failure has no waypoints, a cost of Double.MAX_VALUE and no tunnel.
     */
    public static PathResult failed(String reason) {
        return new PathResult(Collections.emptyList(), false, Double.MAX_VALUE, false, reason);
    }
}
