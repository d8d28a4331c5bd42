// Replacement for RotaCore's SettlementZone, written from its callers in this mod.
package com.rotacore.world.zoning;

import java.util.Collection;
import net.minecraft.core.BlockPos;

/**
 * The zones of a settlement: its structural bounds, the urban core (the box around its pieces) and
 * the approach perimeter (the core grown by a margin, then grown to take in the street endpoints).
 * Membership tests are horizontal.
 */
public final class SettlementZone {
    private final SettlementBounds structural;
    private final SettlementBounds urbanCore;
    private final SettlementBounds approach;

    private SettlementZone(SettlementBounds structural, SettlementBounds urbanCore, SettlementBounds approach) {
        this.structural = structural;
        this.urbanCore = urbanCore;
        this.approach = approach;
    }

    /** With no pieces the urban core is the structural bounds. */
    public static SettlementZone computeFromPieces(SettlementBounds structBounds, Collection<SettlementBounds> pieceBounds,
                                                   Collection<BlockPos> streetEndpoints, int margin) {
        SettlementBounds core = structBounds;
        if (pieceBounds != null && !pieceBounds.isEmpty()) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (SettlementBounds b : pieceBounds) {
                minX = Math.min(minX, b.minX());
                minY = Math.min(minY, b.minY());
                minZ = Math.min(minZ, b.minZ());
                maxX = Math.max(maxX, b.maxX());
                maxY = Math.max(maxY, b.maxY());
                maxZ = Math.max(maxZ, b.maxZ());
            }
            core = new SettlementBounds(minX, minY, minZ, maxX, maxY, maxZ);
        }
        SettlementBounds a = core.expanded(margin);
        if (streetEndpoints != null) {
            for (BlockPos p : streetEndpoints) {
                a = new SettlementBounds(Math.min(a.minX(), p.getX()), a.minY(), Math.min(a.minZ(), p.getZ()),
                        Math.max(a.maxX(), p.getX()), a.maxY(), Math.max(a.maxZ(), p.getZ()));
            }
        }
        return new SettlementZone(structBounds, core, a);
    }

    public SettlementBounds getStructuralBounds() {
        return structural;
    }

    public SettlementBounds getUrbanCoreBounds() {
        return urbanCore;
    }

    public SettlementBounds getApproachPerimeterBounds() {
        return approach;
    }

    public boolean isInsideUrbanCore(BlockPos pos) {
        return urbanCore.contains2D(pos.getX(), pos.getZ());
    }

    public boolean isInsideApproachPerimeter(BlockPos pos) {
        return approach.contains2D(pos.getX(), pos.getZ());
    }
}
