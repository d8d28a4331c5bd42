package com.quameto.pathfinding;

/**
 * Pathfinding configuration parameters.
 */
public record PathfindingParameters(
    double elevationPenalty,
    double curvePenalty,
    double tunnelCostThreshold,
    boolean bridgePreference,
    int minBlocksPerElevationStep
) {
    /**
     * minBlocksPerElevationStep 2 means at least two blocks of horizontal run for each block of
     * rise; bridges are preferred by default.
     */
    public static PathfindingParameters defaultParams() {
        return new PathfindingParameters(
            1.5,    // elevation penalty
            0.8,    // curve penalty
            25.0,   // tunnel cost threshold
            true,   // prefer bridges
            2       // min blocks per elevation step
        );
    }
}
