// Stand-in for Minecraft 1.21.1's Structure: plain, villages and single buildings placed from the seed.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A structure kind: where it may start (a spread placement over regions of the world and the
 * biomes of its start chunk) and what it builds there: a village of 6-15 pieces (two streets and
 * houses along them) or one building of the given size.
 */
public class Structure {
    /**
     * One candidate start chunk per region of spacing x spacing chunks, chosen from the seed, the
     * region and the salt, at least separation chunks from the region's far edges; a region is used
     * with the given chance. Structures sharing a placement compete for the same candidates.
     */
    public record Placement(int spacing, int separation, int salt, float frequency) {
        /**
         * This returns null when the frequency roll fails, using the same random as the offsets;
         * Minecraft rolls the frequency separately.
         */
        public ChunkPos candidate(long seed, int regionX, int regionZ) {
            Random r = new Random(seed + regionX * 341873128712L + regionZ * 132897987541L + salt);
            int x = regionX * spacing + r.nextInt(spacing - separation);
            int z = regionZ * spacing + r.nextInt(spacing - separation);
            return r.nextFloat() < frequency ? new ChunkPos(x, z) : null;
        }
    }

    private final Placement placement;
    private final Set<ResourceKey<Biome>> biomes;
    private final boolean village;
    private final Block wall;
    private final Block street;
    private final int sizeX, height, sizeZ;

    public Structure(Placement placement, Set<ResourceKey<Biome>> biomes, boolean village, Block wall, Block street,
                     int sizeX, int height, int sizeZ) {
        this.placement = placement;
        this.biomes = biomes;
        this.village = village;
        this.wall = wall;
        this.street = street;
        this.sizeX = sizeX;
        this.height = height;
        this.sizeZ = sizeZ;
    }

    public Placement placement() { return placement; }

    public boolean canStartIn(ResourceKey<Biome> biome) { return biomes.contains(biome); }

    /** The start in the given chunk, built around the chunk's middle on the noise terrain. */
    public StructureStart generate(RandomState noise, long seed, ChunkPos chunk) {
        Random r = new Random(seed ^ chunk.toLong() * 0x9E3779B97F4A7C15L ^ placement.salt());
        int cx = chunk.getMinBlockX() + 8, cz = chunk.getMinBlockZ() + 8;
        List<StructurePiece> pieces = new ArrayList<>();
        if (!village) {
            int y = noise.groundHeight(cx, cz) - 1;
            BoundingBox b = new BoundingBox(cx - sizeX / 2, y, cz - sizeZ / 2, cx - sizeX / 2 + sizeX - 1, y + height - 1, cz - sizeZ / 2 + sizeZ - 1);
            pieces.add(new StructurePiece(b, false, wall, r.nextInt(4)));
            return new StructureStart(this, chunk, pieces);
        }
        int[] arm = {16 + r.nextInt(17), 16 + r.nextInt(17), 16 + r.nextInt(17), 16 + r.nextInt(17)};
        List<BoundingBox> taken = new ArrayList<>();
        pieces.add(street(noise, cx - arm[0], cz - 1, cx + arm[1], cz + 1));
        pieces.add(street(noise, cx - 1, cz - arm[2], cx + 1, cz + arm[3]));
        for (StructurePiece p : pieces) taken.add(p.getBoundingBox());
        int wanted = 4 + r.nextInt(10);
        for (int tries = 0; tries < 60 && pieces.size() < wanted + 2; tries++) {
            boolean alongX = r.nextBoolean();
            int side = r.nextBoolean() ? 1 : -1;
            int lo = alongX ? -arm[0] : -arm[2], hi = alongX ? arm[1] : arm[3];
            int t = lo + 3 + r.nextInt(Math.max(1, hi - lo - 6));
            int w = 5 + r.nextInt(3), d = 5 + r.nextInt(3);
            int a0 = t - w / 2, b0 = side > 0 ? 3 : -2 - d;
            int x0 = alongX ? cx + a0 : cx + b0, z0 = alongX ? cz + b0 : cz + a0;
            int x1 = x0 + (alongX ? w : d) - 1, z1 = z0 + (alongX ? d : w) - 1;
            int y = noise.groundHeight((x0 + x1) / 2, (z0 + z1) / 2) - 1;
            if (y < RandomState.SEA_LEVEL) continue;
            BoundingBox b = new BoundingBox(x0, y, z0, x1, y + 4, z1);
            if (taken.stream().anyMatch(o -> o.inflatedXZ(1).intersectsXZ(b))) continue;
            int door = alongX ? (side > 0 ? 0 : 2) : (side > 0 ? 3 : 1);
            pieces.add(new StructurePiece(b, false, wall, door));
            taken.add(b);
        }
        return new StructureStart(this, chunk, pieces);
    }

    private StructurePiece street(RandomState noise, int x0, int z0, int x1, int z1) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int y = Math.max(62, noise.groundHeight(x, z) - 1);
                lo = Math.min(lo, y);
                hi = Math.max(hi, y);
            }
        }
        return new StructurePiece(new BoundingBox(x0, lo, z0, x1, hi, z1), true, street, 0);
    }

    /** The position the locate search reports: the start chunk's middle on the ground. */
    public static BlockPos locatePos(RandomState noise, ChunkPos chunk) {
        int x = chunk.getMinBlockX() + 8, z = chunk.getMinBlockZ() + 8;
        return new BlockPos(x, noise.groundHeight(x, z), z);
    }
}
