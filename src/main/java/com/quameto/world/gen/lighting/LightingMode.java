package com.quameto.world.gen.lighting;

/**
 * Controle de iluminação das estradas Rota Roads.
 */
public enum LightingMode {
    /**
     * Lights every segment of the road type.
     */
    ALWAYS,
    /**
     * Lights a fixed share of segments, chosen from the segment id hash.
     */
    RANDOM,
    NEVER
}
