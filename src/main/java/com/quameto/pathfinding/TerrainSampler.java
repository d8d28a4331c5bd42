package com.quameto.pathfinding;

/**
 * Interface for sampling terrain data during pathfinding.
 */
public interface TerrainSampler {

    /**
     * Get the terrain height at the given X,Z position.
     * @param x The X coordinate
     * @param z The Z coordinate
     * @return The Y coordinate of the terrain surface
     */
    int getHeight(int x, int z);

    /**
     * Check if the given X,Z position is over water.
     * @param x The X coordinate
     * @param z The Z coordinate
     * @return true if the position is over water
     */
    boolean isWater(int x, int z);

    /**
     * Get the water depth at the given position.
     * @param x The X coordinate
     * @param z The Z coordinate
     * @return The water depth (0 if not water)
     */
    default int getWaterDepth(int x, int z) {
        // The fixed 2 is a placeholder depth for any water column. Implementations that can
        // measure real depth should override this.
        return isWater(x, z) ? 2 : 0;
    }

    /**
     * Check if the position is in a zone that should be avoided
     * (e.g., inside a village).
     * @param x The X coordinate
     * @param z The Z coordinate
     * @return true if this is an avoid zone
     */
    default boolean isAvoidArea(int x, int z) {
        return false;
    }

    /**
     * Returns true when the (x, z) column is near an existing road.
     */
    default boolean isNearExistingRoad(int x, int z) {
        return false;
    }

    /**
     * Returns the distance (in blocks) from this cell to the nearest
     * existing road point. The default implementation falls back to
     * {@link #isNearExistingRoad(int, int)}: 0 when near a road,
     * {@link Double#MAX_VALUE} otherwise.
     */
    default double getExistingRoadDistance(int x, int z, double maxRange) {
        // Binary fallback: maxRange is ignored, and callers get either 0 or Double.MAX_VALUE,
        // never a distance in between.
        return isNearExistingRoad(x, z) ? 0.0 : Double.MAX_VALUE;
    }
}
