package com.quameto.math;

/**
 * Ponto inteiro no plano XZ (coordenadas de bloco).
 */
public record Point2D(int x, int z) {

    /**
     * Euclidean distance in blocks, squared in double. From (0,0) to (3,4) this is 5.0.
     */
    public double distanceTo(Point2D other) {
        double dx = x - other.x;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
