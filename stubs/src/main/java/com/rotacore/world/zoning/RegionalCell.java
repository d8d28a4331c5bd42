// Replacement for RotaCore's RegionalCell, written from its callers in this mod.
package com.rotacore.world.zoning;

/** One cell of the regional grid and the block column chosen for its village. */
public final class RegionalCell {
    private final int villageBlockX;
    private final int villageBlockZ;

    RegionalCell(int villageBlockX, int villageBlockZ) {
        this.villageBlockX = villageBlockX;
        this.villageBlockZ = villageBlockZ;
    }

    public int getVillageBlockX() {
        return villageBlockX;
    }

    public int getVillageBlockZ() {
        return villageBlockZ;
    }
}
