package com.quameto.pathfinding;

/**
 * Ponto inteiro de um caminho (coordenadas de bloco); a igualdade é por valor.
 */
public record Point3D(int x, int y, int z) {

    /**
     * Ignores y. From (0,64,0) to (3,10,4) this is 5.0.
     */
    public double horizontalDistanceTo(Point3D other) {
        double dx = x - other.x;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
