/*
 * Maps a scaled point to smooth noise: each of the four surrounding lattice corners gets a unit
 * gradient hashed from its coordinates, the corner dot products are blended with a quintic fade,
 * and the sum is shifted around 0.5.
 */
package com.quameto.math;

/**
 * Ruído de gradiente 2D determinístico (sem semente), com resultado em [0, 1] em torno de 0.5.
 */
public final class PerlinNoise2D {

    private PerlinNoise2D() {}

    public static double noise(double x, double z, double frequency) {
        double fx = x * frequency;
        double fz = z * frequency;
        // Floor rather than a cast keeps negative points in the right cell: fx -0.3 gives x0 -1
        // and tx 0.7.
        int x0 = (int) Math.floor(fx);
        int z0 = (int) Math.floor(fz);
        double tx = fx - x0;
        double tz = fz - z0;
        double u = fade(tx);
        double v = fade(tz);
        double a = lerp(u, grad(x0, z0, tx, tz), grad(x0 + 1, z0, tx - 1, tz));
        double b = lerp(u, grad(x0, z0 + 1, tx, tz - 1), grad(x0 + 1, z0 + 1, tx - 1, tz - 1));
        // Com gradientes unitários o valor fica em [-sqrt(0.5), sqrt(0.5)].
        double n = lerp(v, a, b) / Math.sqrt(2.0) + 0.5;
        return Math.clamp(n, 0.0, 1.0);
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static double grad(int ix, int iz, double dx, double dz) {
        long h = ix * 0x27D4EB2DL + iz * 0x165667B1L;
        h = (h ^ (h >>> 15)) * 0x85EBCA6BL;
        h ^= h >>> 13;
        // The low 16 bits of the hash become a fraction in [0, 1), which is turned into the
        // gradient's angle.
        double angle = (h & 0xFFFF) / 65536.0 * Math.PI * 2;
        return Math.cos(angle) * dx + Math.sin(angle) * dz;
    }
}
