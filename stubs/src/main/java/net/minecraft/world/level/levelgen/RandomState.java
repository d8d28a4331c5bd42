// Stand-in for Minecraft 1.21.1's RandomState: plain, the seeded noise of the stand-in overworld.
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

/**
 * Terrain and biomes as pure functions of the seed and the column: rolling ground around y 66
 * with hills of 30+ blocks, rivers of varied width carved below sea level, and climate regions.
 */
public final class RandomState {
    /**
     * The game keeps sea level in the noise generator settings (63 for the overworld), not on
     * RandomState.
     */
    public static final int SEA_LEVEL = 63;

    private final Noise continent, hills, detail, river, riverWidth, temperature, humidity;
    private final Climate.Sampler sampler = new Climate.Sampler(this);

    private RandomState(long seed) {
        Random r = new Random(seed);
        continent = new Noise(r.nextLong());
        hills = new Noise(r.nextLong());
        detail = new Noise(r.nextLong());
        river = new Noise(r.nextLong());
        riverWidth = new Noise(r.nextLong());
        temperature = new Noise(r.nextLong());
        humidity = new Noise(r.nextLong());
    }

    /**
     * The game's create also takes the noise generator settings and the noise parameters, while
     * this stub builds fixed terrain from the seed alone.
     */
    public static RandomState create(long seed) { return new RandomState(seed); }

    public Climate.Sampler sampler() { return sampler; }

    /** The first free Y above the natural ground (the top ground block is one below). */
    public int groundHeight(int x, int z) {
        // The game's RandomState has no ground-height or biome query, since its terrain and biomes
        // come from the noise router and the climate sampler.
        double h = 71 + 26 * continent.octaves(x / 320.0, z / 320.0, 3)
                + 24 * hills.octaves(x / 90.0, z / 90.0, 3)
                + 3 * detail.sample(x / 24.0, z / 24.0);
        double rv = Math.abs(river.octaves(x / 260.0, z / 260.0, 2));
        double w = riverWidth(x, z);
        double bank = w * 2.5;
        if (rv < bank) {
            double bed = 58 - 4 * Math.max(0, 1 - rv / w);
            if (h > bed) {
                double t = rv / bank;
                h = bed + (h - bed) * t * t * (3 - 2 * t);
            }
        }
        return (int) Math.floor(h);
    }

    private double riverWidth(int x, int z) {
        return 0.012 + 0.03 * (riverWidth.sample(x / 500.0, z / 500.0) + 1) / 2;
    }

    public ResourceKey<Biome> biome(int x, int z) {
        int h = groundHeight(x, z);
        if (h < SEA_LEVEL) {
            if (Math.abs(river.octaves(x / 260.0, z / 260.0, 2)) < riverWidth(x, z) * 1.5) return Biomes.RIVER;
            return h < 48 ? Biomes.DEEP_OCEAN : Biomes.OCEAN;
        }
        double t = temperature.octaves(x / 600.0, z / 600.0, 2);
        double m = humidity.octaves(x / 500.0, z / 500.0, 2);
        if (t > 0.15) {
            if (m < -0.25) return Biomes.BADLANDS;
            if (m < 0.0) return Biomes.DESERT;
            if (m < 0.25) return Biomes.SAVANNA;
            return Biomes.JUNGLE;
        }
        if (t > -0.15) return m > 0.25 ? Biomes.SWAMP : Biomes.PLAINS;
        if (t > -0.35) return Biomes.TAIGA;
        return Biomes.SNOWY_PLAINS;
    }

    /** Seeded 2D gradient noise, about -1..1. */
    private static final class Noise {
        private final int[] perm = new int[512];

        Noise(long seed) {
            Random r = new Random(seed);
            int[] p = new int[256];
            for (int i = 0; i < 256; i++) p[i] = i;
            for (int i = 255; i > 0; i--) {
                int j = r.nextInt(i + 1);
                int t = p[i]; p[i] = p[j]; p[j] = t;
            }
            for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
        }

        double octaves(double x, double z, int n) {
            double sum = 0, amp = 1, norm = 0;
            for (int i = 0; i < n; i++) {
                sum += amp * sample(x, z);
                norm += amp;
                amp *= 0.5;
                x *= 2;
                z *= 2;
            }
            return sum / norm;
        }

        double sample(double x, double z) {
            int xi = (int) Math.floor(x), zi = (int) Math.floor(z);
            double xf = x - xi, zf = z - zi;
            int a = xi & 255, b = zi & 255;
            double u = fade(xf), v = fade(zf);
            double n00 = grad(perm[perm[a] + b], xf, zf);
            double n10 = grad(perm[perm[a + 1] + b], xf - 1, zf);
            double n01 = grad(perm[perm[a] + b + 1], xf, zf - 1);
            double n11 = grad(perm[perm[a + 1] + b + 1], xf - 1, zf - 1);
            double nx0 = n00 + u * (n10 - n00), nx1 = n01 + u * (n11 - n01);
            return (nx0 + v * (nx1 - nx0)) * 1.4;
        }

        private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }

        private static double grad(int h, double x, double z) {
            return switch (h & 7) {
                case 0 -> x + z; case 1 -> x - z; case 2 -> -x + z; case 3 -> -x - z;
                case 4 -> x; case 5 -> -x; case 6 -> z; default -> -z;
            };
        }
    }
}
