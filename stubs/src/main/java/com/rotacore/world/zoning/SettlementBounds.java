// Replacement for RotaCore's SettlementBounds, written from its callers in this mod.
package com.rotacore.world.zoning;

/** An inclusive block box. */
public record SettlementBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** The box grown by {@code amount} blocks on each horizontal side; Y is kept. */
    public SettlementBounds expanded(int amount) {
        return new SettlementBounds(minX - amount, minY, minZ - amount, maxX + amount, maxY, maxZ + amount);
    }

    public boolean contains2D(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}
