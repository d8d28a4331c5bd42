// Stand-in for Minecraft 1.21.1's BoundingBox: plain, only the members the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/** An inclusive block box; value object. */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public int getXSpan() { return maxX - minX + 1; }
    public int getYSpan() { return maxY - minY + 1; }
    public int getZSpan() { return maxZ - minZ + 1; }

    public boolean isInside(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Overlap in X and Z only. */
    public boolean intersectsXZ(BoundingBox o) {
        return o.minX <= maxX && o.maxX >= minX && o.minZ <= maxZ && o.maxZ >= minZ;
    }

    public BoundingBox inflatedXZ(int n) {
        return new BoundingBox(minX - n, minY, minZ - n, maxX + n, maxY, maxZ + n);
    }

    public static BoundingBox encapsulating(List<BoundingBox> boxes) {
        // An empty list throws here, whereas the game's encapsulatingBoxes returns an empty
        // Optional.
        BoundingBox f = boxes.get(0);
        int x0 = f.minX, y0 = f.minY, z0 = f.minZ, x1 = f.maxX, y1 = f.maxY, z1 = f.maxZ;
        for (BoundingBox b : boxes) {
            x0 = Math.min(x0, b.minX); y0 = Math.min(y0, b.minY); z0 = Math.min(z0, b.minZ);
            x1 = Math.max(x1, b.maxX); y1 = Math.max(y1, b.maxY); z1 = Math.max(z1, b.maxZ);
        }
        return new BoundingBox(x0, y0, z0, x1, y1, z1);
    }
}
