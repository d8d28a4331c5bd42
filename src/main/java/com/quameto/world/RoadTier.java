/*
 * Defines three road tiers with an id, a priority and width bounds, plus helpers that choose the
 * higher-priority tier and classify a village by its extent and piece count.
 */
package com.quameto.world;

public enum RoadTier {
    /**
     * Arguments are id, priority, min, max and default width; PAVED spans widths 5 to 7 and
     * defaults to 6.
     */
    PAVED("paved", 3, 5, 7, 6),
    RURAL("rural", 2, 3, 5, 4),
    TRAIL("trail", 1, 2, 3, 2);

    private final String id;
    private final int priority;
    private final int minWidth;
    private final int maxWidth;
    private final int defaultWidth;

    RoadTier(String id, int priority, int minWidth, int maxWidth, int defaultWidth) {
        this.id = id;
        this.priority = priority;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.defaultWidth = defaultWidth;
    }

    public String getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public static RoadTier selectHighest(RoadTier a, RoadTier b) {
        // Both null gives RURAL, one null gives the other, and a priority tie keeps a.
        if (a == null) return b != null ? b : RURAL;
        if (b == null) return a;
        return a.priority >= b.priority ? a : b;
    }

    public static RoadTier calculateVillageTier(int minX, int maxX, int minZ, int maxZ, int pieceCount) {
        // Span is the larger axis extent. Example: x from 0 to 80, z from 0 to 50 and 10 pieces
        // gives span 80, which is RURAL. With 30 pieces it would be PAVED whatever the span.
        int span = Math.max(Math.abs(maxX - minX), Math.abs(maxZ - minZ));
        if (span >= 120 || pieceCount >= 30) return PAVED;
        if (span >= 60 || pieceCount >= 14) return RURAL;
        return TRAIL;
    }
}
