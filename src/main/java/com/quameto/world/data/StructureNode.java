package com.quameto.world.data;

import com.rotacore.world.zoning.SettlementBounds;
import com.rotacore.world.zoning.SettlementZone;
import com.quameto.math.GraphNode;
import com.quameto.math.Point2D;
import com.quameto.world.RoadTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Represents a structure in the road network graph.
 * Contains information about the structure's location, type, and tier.
 */
public class StructureNode {

    /** Unique ID of the node */
    private final String id;

    /** Position of the structure */
    private final BlockPos center;

    /** ID of the structure (e.g. "minecraft:village_plains") */
    private final ResourceLocation structureId;
    
    /**
     * Geometric outline box of a single structure piece.
     */
    public static record PieceBox(int minX, int minY, int maxX, int maxY, int minZ, int maxZ) {
        public PieceBox(int minX, int maxX, int minZ, int maxZ) {
            // Horizontal-only boxes span the whole vertical range -64 to 320, so contains3D
            // reduces to a 2D test for them.
            this(minX, -64, maxX, 320, minZ, maxZ);
        }
        
        public net.minecraft.nbt.CompoundTag save() {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.putInt("min_x", minX);
            tag.putInt("min_y", minY);
            tag.putInt("max_x", maxX);
            tag.putInt("max_y", maxY);
            tag.putInt("min_z", minZ);
            tag.putInt("max_z", maxZ);
            return tag;
        }
        
        public static PieceBox load(net.minecraft.nbt.CompoundTag tag) {
            // Snake-case keys are read first and camelCase keys second. A missing X or Z bound
            // becomes 0, while a missing Y bound falls back to the full height.
            int x1 = tag.contains("min_x") ? tag.getInt("min_x") : (tag.contains("minX") ? tag.getInt("minX") : 0);
            int y1 = tag.contains("min_y") ? tag.getInt("min_y") : (tag.contains("minY") ? tag.getInt("minY") : -64);
            int x2 = tag.contains("max_x") ? tag.getInt("max_x") : (tag.contains("maxX") ? tag.getInt("maxX") : 0);
            int y2 = tag.contains("max_y") ? tag.getInt("max_y") : (tag.contains("maxY") ? tag.getInt("maxY") : 320);
            int z1 = tag.contains("min_z") ? tag.getInt("min_z") : (tag.contains("minZ") ? tag.getInt("minZ") : 0);
            int z2 = tag.contains("max_z") ? tag.getInt("max_z") : (tag.contains("maxZ") ? tag.getInt("maxZ") : 0);
            return new PieceBox(x1, y1, x2, y2, z1, z2);
        }
        
        public boolean contains2D(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
        
        public boolean contains3D(int x, int y, int z) {
            return x >= minX && x <= maxX &&
                   y >= minY && y <= maxY &&
                   z >= minZ && z <= maxZ;
        }
        
        public boolean contains3D(BlockPos pos) {
            return pos != null && contains3D(pos.getX(), pos.getY(), pos.getZ());
        }
        
        public boolean intersectsChunk(int chunkX, int chunkZ) {
            // Chunk coordinates become block coordinates by shifting 4 bits, so a chunk covers 16
            // blocks: chunk 2 covers x 32..47, and chunk -1 covers x -16..-1. Box edges are
            // inclusive.
            int cMinX = chunkX << 4;
            int cMaxX = cMinX + 15;
            int cMinZ = chunkZ << 4;
            int cMaxZ = cMinZ + 15;
            return this.maxX >= cMinX && this.minX <= cMaxX && this.maxZ >= cMinZ && this.minZ <= cMaxZ;
        }
    }
    
    /**
     * Concurrent sets let readers iterate without locking while synchronized writers add or
     * remove. Iteration sees a weakly consistent view.
     */
    private final java.util.Set<PieceBox> pieces = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Set<BlockPos> streetEndpoints = java.util.concurrent.ConcurrentHashMap.newKeySet();
    
    /**
     * Cached zone built lazily. Every change to pieces, bounds or endpoints resets it to null so
     * the next read rebuilds it.
     */
    private volatile SettlementZone settlementZone = null;

    /** Number of pieces in the structure */
    private int pieceCount;

    /** Calculated "Road Tier" for the village */
    private RoadTier tier;
    
    /** Is this the primary node of the village */
    private final boolean isPrimary;
    
    /** Geographic bounding box of the structure */
    private int minX, maxX, minZ, maxZ;
    private final String marker;
    private final String category;

    // ==================== Calculated Tier Logic ====================

    /**
     * Calculates the Road Tier for a village based on dimensions and piece count.
     * Delegates to {@link RoadTier#calculateVillageTier}.
     */
    public static RoadTier calculateVillageTier(int minX, int maxX, int minZ, int maxZ, int pieceCount) {
        return RoadTier.calculateVillageTier(minX, maxX, minZ, maxZ, pieceCount);
    }

    /**
     * Largest horizontal extent of the bounding box.
     */
    public int getSpan() {
        // Returns the extent as a coordinate difference, one less than the block count: x 0..64
        // gives 64.
        return Math.max(Math.abs(maxX - minX), Math.abs(maxZ - minZ));
    }

    // ==================== Constructor ====================

    public StructureNode(String id, BlockPos center, ResourceLocation structureId,
                         int pieceCount, RoadTier tier, boolean isPrimary) {
        // Without explicit bounds the box is a 65 x 65 square centered on the node, for example
        // center x 100 gives minX 68 and maxX 132.
        this(id, center, structureId, pieceCount, tier, isPrimary,
             center.getX() - 32, center.getX() + 32,
             center.getZ() - 32, center.getZ() + 32);
    }

    public StructureNode(String id, BlockPos center, ResourceLocation structureId,
                         int pieceCount, RoadTier tier, boolean isPrimary,
                         int minX, int maxX, int minZ, int maxZ) {
        this(id, center, structureId, pieceCount, tier, isPrimary,
            minX, maxX, minZ, maxZ,
            determineMarker(structureId, isPrimary),
            determineCategory(structureId, isPrimary));
    }

    public StructureNode(String id, BlockPos center, ResourceLocation structureId,
                         int pieceCount, RoadTier tier, boolean isPrimary,
                         int minX, int maxX, int minZ, int maxZ,
                         String marker, String category) {
        this.id = id;
        this.center = center;
        this.structureId = structureId;
        this.pieceCount = pieceCount;
        this.isPrimary = isPrimary;
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        // A null marker or category is derived from the structure id, so the fields are never null
        // after construction.
        this.marker = marker != null ? marker : determineMarker(structureId, isPrimary);
        this.category = category != null ? category : determineCategory(structureId, isPrimary);

        // Primary villages (other than world spawn) never fall below their calculated tier;
        // everything else keeps the passed tier, defaulting to RURAL.
        if (isPrimary && (structureId == null || !structureId.getPath().contains("world_spawn"))) {
            RoadTier calculated = calculateVillageTier(minX, maxX, minZ, maxZ, pieceCount);
            if (tier != null) {
                this.tier = RoadTier.selectHighest(tier, calculated);
            } else {
                this.tier = calculated;
            }
        } else {
            this.tier = tier != null ? tier : RoadTier.RURAL;
        }
    }

    public static String determineMarker(ResourceLocation structureId, boolean isPrimary) {
        if (structureId != null && structureId.getPath().contains("world_spawn")) {
            return "SPAWN";
        }
        return isPrimary ? "X" : "XX";
    }

    public static String determineCategory(ResourceLocation structureId, boolean isPrimary) {
        if (structureId != null && structureId.getPath().contains("world_spawn")) {
            return "WORLD_SPAWN";
        }
        return isPrimary ? "VILLAGE" : "SECONDARY_STRUCTURE";
    }

    // ==================== Getters ====================

    public String getId() { return id; }
    public BlockPos getCenter() { return center; }
    public ResourceLocation getStructureId() { return structureId; }
    public int getPieceCount() { return pieceCount; }
    public RoadTier getTier() { return tier; }
    public boolean isPrimary() { return isPrimary; }
    public int getMinX() { return minX; }
    public int getMaxX() { return maxX; }
    public int getMinZ() { return minZ; }
    public int getMaxZ() { return maxZ; }
    public String getMarker() { return marker; }
    public String getCategory() { return category; }
    /**
     * Returns a snapshot copy; changing the list does not affect the node.
     */
    public List<PieceBox> getPieces() { return new ArrayList<>(pieces); }
    
    /**
     * Unlike the PieceBox overload, this one neither clears the cached zone nor raises pieceCount.
     */
    public void addPiece(int minX, int maxX, int minZ, int maxZ) {
        this.pieces.add(new PieceBox(minX, maxX, minZ, maxZ));
    }
    
    public void addPiece(int minX, int minY, int maxX, int maxY, int minZ, int maxZ) {
        this.pieces.add(new PieceBox(minX, minY, maxX, maxY, minZ, maxZ));
    }
    
    /** Checks if a 3D coordinate point lies inside any registered bounding box. */
    public boolean isInsideAnyPiece(int x, int y, int z) {
        for (PieceBox p : pieces) {
            if (p.contains3D(x, y, z)) return true;
        }
        return false;
    }

    /** Checks if a 3D coordinate point lies inside any registered bounding box. */
    public boolean isInsideAnyPiece(BlockPos pos) {
        return pos != null && isInsideAnyPiece(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Checks if a 2D coordinate lies within margin distance of any piece border / area. */
    public boolean isNearAnyPiece(int x, int z, int margin) {
        for (PieceBox p : pieces) {
            if (x >= p.minX() - margin && x <= p.maxX() + margin &&
                z >= p.minZ() - margin && z <= p.maxZ() + margin) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Thread-safe addition of a single piece.
     */
    public synchronized void addPiece(PieceBox piece) {
        if (piece == null) return;
        this.pieces.add(piece);
        // Cleared on every add, because the zone is computed from the piece boxes.
        this.settlementZone = null; // Invalidate zone
        // Update pieceCount if it's lower than the number of registered pieces
        if (this.pieces.size() > this.pieceCount) {
            this.pieceCount = this.pieces.size();
            recheckTier();
        }
    }

    /**
     * Thread-safe addition of multiple pieces.
     * Automatically updates pieceCount and recalculates tier if the set grows beyond current pieceCount.
     */
    public synchronized boolean addPieces(java.util.Collection<PieceBox> newPieces) {
        boolean tierChanged = false;
        if (newPieces == null || newPieces.isEmpty()) return false;
        this.pieces.addAll(newPieces);
        this.settlementZone = null; // Invalidate zone
        // If we have more pieces than the previously stored pieceCount, update it
        if (this.pieces.size() > this.pieceCount) {
            this.pieceCount = this.pieces.size();
            tierChanged = recheckTier();
        }
        
        // New pieces can now cover endpoints that were valid before, so these are pruned again.
        cleanupStreetEndpoints();
        return tierChanged;
    }
    
    public java.util.Set<BlockPos> getStreetEndpoints() {
        // Pruned on every read because the zone, and with it the valid border, may have changed
        // since the points were added.
        cleanupStreetEndpoints();
        return java.util.Collections.unmodifiableSet(streetEndpoints);
    }

    public void addStreetEndpoint(BlockPos pos) {
        if (pos == null) return;

        // Primary structures: verify the endpoint is on the perimeter but NOT inside any piece or near one.
        if (isPrimary) {
            // Building the zone here reads the current endpoints, since the zone is computed from
            // them.
            SettlementZone zone = getSettlementZone();
            if (zone != null) {
                // An endpoint inside the core or within 4 blocks of a piece is dropped silently;
                // no error is reported.
                if (isInsideUrbanCore(pos) || isNearAnyPiece(pos.getX(), pos.getZ(), 4)) {
                    return; // Veto: Inside the urban core or too close to a piece
                }
                
                SettlementBounds approach = zone.getApproachPerimeterBounds();
                if (approach != null) {
                    // Must be close to the boundary (within 3 horizontal units) and within the 6-block expanded bounds
                    int dMinX = Math.abs(pos.getX() - approach.minX());
                    int dMaxX = Math.abs(pos.getX() - approach.maxX());
                    int dMinZ = Math.abs(pos.getZ() - approach.minZ());
                    int dMaxZ = Math.abs(pos.getZ() - approach.maxZ());
                    // Distance to the nearest of the four border lines: x 103 against maxX 100
                    // gives 3, which is accepted, while 104 is rejected.
                    int minD = Math.min(Math.min(dMinX, dMaxX), Math.min(dMinZ, dMaxZ));
                    
                    if (minD > 3 || !approach.expanded(6).contains2D(pos.getX(), pos.getZ())) {
                        return; // Veto: Too far from the structure boundaries
                    }
                    
                    // Snap exactly to the lines of the boundaries
                    pos = snapToApproachBorder(pos);
                }
            }
        }
        
        // Stored as an immutable copy, so a mutable position passed by the caller cannot change
        // later.
        this.streetEndpoints.add(pos.immutable());
        cleanupStreetEndpoints(); // Ensure the newly added point doesn't violate rules
        // Endpoints feed computeFromPieces, so the cached zone has to be rebuilt.
        this.settlementZone = null; // Invalidate zone if street changes
    }
    
    /**
     * Retrieves or computes the robust SettlementZone for this structure.
     */
    public SettlementZone getSettlementZone() {
        // Double-checked locking on a local copy of the volatile field: a concurrent reset to
        // null just causes a recompute on the next call, never a null result.
        SettlementZone zone = settlementZone;
        if (zone == null) {
            synchronized (this) {
                zone = settlementZone;
                if (zone == null) {
                    // Vertical range -64 to 320 matches the default PieceBox height.
                    SettlementBounds structBounds = new SettlementBounds(
                        minX, -64, minZ, maxX, 320, maxZ
                    );
                    
                    List<SettlementBounds> pieceBounds = new ArrayList<>();
                    for (PieceBox pb : pieces) {
                        pieceBounds.add(new SettlementBounds(pb.minX(), pb.minY(), pb.minZ(), pb.maxX(), pb.maxY(), pb.maxZ()));
                    }
                    
                    // If a primary structure has no pieces registered, fall back to a small marker bounds around the center
                    if (pieceBounds.isEmpty() && isPrimary) {
                        pieceBounds.add(new SettlementBounds(
                            center.getX() - 24, center.getY() - 4, center.getZ() - 24,
                            center.getX() + 24, center.getY() + 16, center.getZ() + 24
                        ));
                    }
                    
                    zone = SettlementZone.computeFromPieces(
                        structBounds, pieceBounds, streetEndpoints, 8 // 8 horizontal margin layer
                    );
                    settlementZone = zone;
                }
            }
        }
        return zone;
    }

    private boolean recheckTier() {
        // World Spawn keeps its tier; only primary villages are recalculated.
        if (isPrimary && (structureId == null || !structureId.getPath().contains("world_spawn"))) {
            RoadTier calculated = calculateVillageTier(minX, maxX, minZ, maxZ, pieceCount);
            // Only upgrade when the calculated tier has a higher priority.
            if (calculated.getPriority() > this.tier.getPriority()) {
                this.tier = calculated;
                return true;
            }
        }
        return false;
    }

    public synchronized boolean updateBounds(int newMinX, int newMaxX, int newMinZ, int newMaxZ) {
        // Bounds only ever widen; passing a smaller box changes nothing.
        this.minX = Math.min(this.minX, newMinX);
        this.maxX = Math.max(this.maxX, newMaxX);
        this.minZ = Math.min(this.minZ, newMinZ);
        this.maxZ = Math.max(this.maxZ, newMaxZ);
        this.settlementZone = null; // Invalidate zone
        return recheckTier();
    }

    /**
     * Simplified bounds update that also raises the piece count if needed.
     */
    public synchronized StructureNode withUpdatedBounds(int newMinX, int newMaxX, int newMinZ, int newMaxZ, int newPieceCount) {
        // Raises pieceCount before the bounds update so that the tier recheck inside it sees both
        // new values.
        if (newPieceCount > this.pieceCount) {
            this.pieceCount = newPieceCount;
        }
        updateBounds(newMinX, newMaxX, newMinZ, newMaxZ);
        return this;
    }
    
    /**
     * Removes all pieces matching the given box and recalculates metrics.
     */
    public synchronized void removePiece(int minX, int minY, int maxX, int maxY, int minZ, int maxZ) {
        // Matches on X and Z only; minY and maxY are ignored, so boxes stacked at different
        // heights are removed together.
        this.pieces.removeIf(p -> p.minX() == minX && p.maxX() == maxX && p.minZ() == minZ && p.maxZ() == maxZ);
        // Unlike adding, removal sets the count to the actual box count, which can lower it. The
        // tier still stays as it was.
        this.pieceCount = this.pieces.size();
        this.settlementZone = null;
        recheckTier();
    }
    
    public synchronized void removePiece(PieceBox piece) {
        if (piece == null) return;
        this.pieces.remove(piece);
        this.pieceCount = this.pieces.size();
        this.settlementZone = null;
        recheckTier();
    }
    
    /**
     * Determines if a point lies inside the urban core of the settlement
     * or within 4 blocks of any registered piece.
     */
    public boolean isInsideUrbanCore(BlockPos pos) {
        if (pos == null) return false;
        SettlementZone zone = getSettlementZone();
        // Assumes the zone is non-null, as getSettlementZone always builds one. With no pieces
        // only the zone core counts.
        return zone.isInsideUrbanCore(pos) || (!pieces.isEmpty() && isNearAnyPiece(pos.getX(), pos.getZ(), 4));
    }
    
    /**
     * Determines if a point lies inside the Approach Perimeter.
     */
    public boolean isInsideApproachPerimeter(BlockPos pos) {
        if (pos == null) return false;
        SettlementZone zone = getSettlementZone();
        return zone.isInsideApproachPerimeter(pos);
    }

    /**
     * Checks if a point lies within the Soft Approach Buffer OR the Urban Core.
     */
    public boolean isInsideApproachOrCore(BlockPos pos) {
        if (pos == null) return false;
        SettlementZone zone = getSettlementZone();
        return zone.isInsideApproachPerimeter(pos) || isInsideUrbanCore(pos);
    }

    /**
     * Evaluates if the given point lies strictly inside the outer bounds of the approach perimeter.
     */
    public boolean isStrictlyInsideApproach(BlockPos pos) {
        if (pos == null) return false;
        SettlementZone zone = getSettlementZone();
        if (zone == null) return false;
        SettlementBounds approach = zone.getApproachPerimeterBounds();
        if (approach == null) return false;
        // Strict comparisons: a point exactly on a border line is not inside.
        return pos.getX() > approach.minX() && pos.getX() < approach.maxX() &&
               pos.getZ() > approach.minZ() && pos.getZ() < approach.maxZ();
    }

    /**
     * Evaluates if a given 2D point lies ON the outer perimeter border of the structure.
     * Allows specified tolerance against exact border edge coords.
     */
    public boolean isOnApproachBorder(BlockPos pos, int tolerance) {
        if (pos == null) return false;
        SettlementZone zone = getSettlementZone();
        if (zone == null) return false;
        SettlementBounds approach = zone.getApproachPerimeterBounds();
        if (approach == null) return false;

        // Rejects points more than the tolerance outside the box before measuring, so a point far
        // along an edge line but outside the box does not count.
        if (!approach.expanded(tolerance).contains2D(pos.getX(), pos.getZ())) return false;

        int dMinX = Math.abs(pos.getX() - approach.minX());
        int dMaxX = Math.abs(pos.getX() - approach.maxX());
        int dMinZ = Math.abs(pos.getZ() - approach.minZ());
        int dMaxZ = Math.abs(pos.getZ() - approach.maxZ());
        int minD = Math.min(Math.min(dMinX, dMaxX), Math.min(dMinZ, dMaxZ));

        // Points deep inside the box fail too, since only distance to the nearest line is
        // accepted.
        return minD <= tolerance;
    }

    /**
     * Snaps a given point outward onto the nearest border of the approach perimeter.
     */
    public BlockPos snapToApproachBorder(BlockPos pos) {
        if (pos == null) return null;
        SettlementZone zone = getSettlementZone();
        if (zone == null) return pos;
        SettlementBounds approach = zone.getApproachPerimeterBounds();
        if (approach == null) return pos;

        int x = pos.getX();
        int z = pos.getZ();
        
        // Cap inside bounds
        x = Math.max(approach.minX(), Math.min(approach.maxX(), x));
        z = Math.max(approach.minZ(), Math.min(approach.maxZ(), z));

        int dMinX = Math.abs(x - approach.minX());
        int dMaxX = Math.abs(x - approach.maxX());
        int dMinZ = Math.abs(z - approach.minZ());
        int dMaxZ = Math.abs(z - approach.maxZ());

        int minD = Math.min(Math.min(dMinX, dMaxX), Math.min(dMinZ, dMaxZ));
        
        // Ties resolve in the order minX, maxX, minZ, maxZ, so a corner point snaps along X first.
        // Example: approach x 0..100, z 0..100, point (2, 5) gives dMinX 2 and dMinZ 5, so x
        // becomes 0 and the result is (0, 5).
        if (minD == dMinX) x = approach.minX();
        else if (minD == dMaxX) x = approach.maxX();
        else if (minD == dMinZ) z = approach.minZ();
        else z = approach.maxZ();

        return new BlockPos(x, pos.getY(), z);
    }

    /**
     * Removes street endpoints of primary structures that lie in the urban core, near a piece,
     * or too far from the approach perimeter border.
     */
    public void cleanupStreetEndpoints() {
        if (!isPrimary) return;
        SettlementZone zone = getSettlementZone();
        if (zone == null) return;
        SettlementBounds approach = zone.getApproachPerimeterBounds();
        SettlementBounds urbanCore = zone.getUrbanCoreBounds();
        if (approach == null) return;

        // Same acceptance rule as addStreetEndpoint: outside the urban core, at least 5 blocks
        // from pieces, within 3 of a border line and inside the 6-expanded box.
        streetEndpoints.removeIf(ep -> {
            if (ep == null) return true;
            if (urbanCore != null && urbanCore.contains2D(ep.getX(), ep.getZ())) return true;
            if (isNearAnyPiece(ep.getX(), ep.getZ(), 4)) return true;

            int dMinX = Math.abs(ep.getX() - approach.minX());
            int dMaxX = Math.abs(ep.getX() - approach.maxX());
            int dMinZ = Math.abs(ep.getZ() - approach.minZ());
            int dMaxZ = Math.abs(ep.getZ() - approach.maxZ());
            int minD = Math.min(Math.min(dMinX, dMaxX), Math.min(dMinZ, dMaxZ));

            return minD > 3 || !approach.expanded(6).contains2D(ep.getX(), ep.getZ());
        });
    }

    /**
     * Retrieves the 3D center of the settlement's ground layer,
     * centered on the approach perimeter at the village floor height.
     * 
     * @return The settlement center, or falls back to the absolute structure center.
     */
    public BlockPos getSettlementCenter() {
        SettlementZone zone = getSettlementZone();
        if (zone != null) {
            SettlementBounds approach = zone.getApproachPerimeterBounds();
            if (approach != null) {
                // Integer midpoint rounds toward zero: minX -5 and maxX 0 give -2.
                int cx = (approach.minX() + approach.maxX()) / 2;
                int cz = (approach.minZ() + approach.maxZ()) / 2;
                return new BlockPos(cx, getVillageFloorY(), cz);
            }
        }
        return this.center;
    }

    /**
     * Computes the average floor elevation of the village's building pieces,
     * falling back to the center height.
     */
    public int getVillageFloorY() {
        if (!pieces.isEmpty()) {
            int sumY = 0;
            int count = 0;
            for (PieceBox pb : pieces) {
                // Only count pieces at least 3 blocks tall with a floor above the world bottom
                if (pb.maxY() - pb.minY() >= 3 && pb.minY() > -64) {
                    sumY += pb.minY();
                    count++;
                }
            }
            if (count > 0) {
                // Example: floors 64, 65 and 67 average 65.33 and round to 65. The int sum would
                // overflow only with an extremely large number of pieces.
                return (int) Math.round((double) sumY / count);
            }
        }
        return center.getY();
    }

    /**
     * Point on the approach perimeter border in the direction of the target,
     * at the village floor height. Delegates to the sampler overload without a sampler.
     * @param target Target point to head towards.
     * @param borderMargin border margin in blocks (not used by the geometry).
     * @return Perimeter border point towards the target.
     */
    public BlockPos getPerimeterPointTowards(BlockPos target, int borderMargin) {
        return getPerimeterPointTowards(target, borderMargin, null);
    }

    /**
     * Point on the approach perimeter border towards the target. With a sampler,
     * candidates in a cone around the target direction are scored for distance,
     * angle, elevation matching and water avoidance.
     * 
     * @param target Target trajectory point (e.g. line-of-sight waypoint or corner skip point).
     * @param borderMargin border margin in blocks (not used by the geometry).
     * @param sampler Optional TerrainSampler to evaluate elevation/water constraints (can be null).
     * @return Best approach border point; its Y is sampled when a sampler is given, otherwise the village floor.
     */
    public BlockPos getPerimeterPointTowards(BlockPos target, int borderMargin, com.quameto.pathfinding.TerrainSampler sampler) {
        SettlementZone zone = getSettlementZone();
        // Assumes the zone always has approach bounds; a null here throws.
        SettlementBounds approach = zone.getApproachPerimeterBounds();
        
        int refX = (approach.minX() + approach.maxX()) / 2;
        int refZ = (approach.minZ() + approach.maxZ()) / 2;
        int villageFloorY = getVillageFloorY();
        
        // Without pieces, use the sampled terrain height at the perimeter center as floor
        if (sampler != null && pieces.isEmpty()) {
            int sampledRefY = sampler.getHeight(refX, refZ);
            // A height of -64 or lower counts as no data, and the piece floor is kept.
            if (sampledRefY > -64) villageFloorY = sampledRefY;
        }
        
        double dx = target.getX() - refX;
        double dz = target.getZ() - refZ;
        double dist = Math.hypot(dx, dz);
        
        // When the target is at the reference point there is no direction, so the east border
        // (maxX) at the center Z is used.
        if (dist < 1.0) {
            return new BlockPos(approach.maxX(), villageFloorY, refZ);
        }
        
        // Sample outward points in an angle cone of +/- 75 degrees around the primary trajectory vector.
        double targetAngle = Math.atan2(dz, dx);
        double angleSpread = sampler != null ? Math.toRadians(75.0) : 0.0;
        // 31 steps over 150 degrees is exactly 5 degrees apart. Without a sampler there is only
        // one ray, straight at the target.
        int angleSteps = sampler != null ? 31 : 1; // Evaluate around ~5-degree angles if sampler exists
        double angleStepSize = angleSteps > 1 ? (angleSpread * 2) / (angleSteps - 1) : 0.0;
        
        BlockPos bestPos = null;
        double bestScore = Double.MAX_VALUE;
        
        for (int stepIdx = 0; stepIdx < angleSteps; stepIdx++) {
            double angle = angleSteps > 1 ? targetAngle - angleSpread + (stepIdx * angleStepSize) : targetAngle;
            double dirX = Math.cos(angle);
            double dirZ = Math.sin(angle);
            
            // Distance along the ray to each border line. MAX_VALUE marks a ray parallel to that
            // axis, so it never wins the comparison.
            double tX = Double.MAX_VALUE;
            if (dirX > 0.0001) tX = (approach.maxX() - refX) / dirX;
            else if (dirX < -0.0001) tX = (approach.minX() - refX) / dirX;
            
            double tZ = Double.MAX_VALUE;
            if (dirZ > 0.0001) tZ = (approach.maxZ() - refZ) / dirZ;
            else if (dirZ < -0.0001) tZ = (approach.minZ() - refZ) / dirZ;
            
            double exitDist = 0;
            int px = refX, pz = refZ;
            
            // The nearer positive hit is the first border the ray crosses. The other coordinate is
            // clamped against rounding pushing it past a corner.
            if (tX > 0 && tZ > 0) {
                if (tX <= tZ) {
                    exitDist = tX;
                    px = dirX > 0 ? approach.maxX() : approach.minX();
                    pz = (int) Math.round(refZ + dirZ * exitDist);
                    pz = Math.max(approach.minZ(), Math.min(approach.maxZ(), pz));
                } else {
                    exitDist = tZ;
                    pz = dirZ > 0 ? approach.maxZ() : approach.minZ();
                    px = (int) Math.round(refX + dirX * exitDist);
                    px = Math.max(approach.minX(), Math.min(approach.maxX(), px));
                }
            } else if (tX > 0) {
                exitDist = tX;
                px = dirX > 0 ? approach.maxX() : approach.minX();
                pz = (int) Math.round(refZ + dirZ * exitDist);
                pz = Math.max(approach.minZ(), Math.min(approach.maxZ(), pz));
            } else if (tZ > 0) {
                exitDist = tZ;
                pz = dirZ > 0 ? approach.maxZ() : approach.minZ();
                px = (int) Math.round(refX + dirX * exitDist);
                px = Math.max(approach.minX(), Math.min(approach.maxX(), px));
            }
            
            int py = villageFloorY;
            double elevationPenalty = 0.0;
            double waterPenalty = 0.0;
            
            if (sampler != null) {
                py = sampler.getHeight(px, pz);
                int deltaY = py - villageFloorY;
                
                // Heavy elevation matching penalties
                if (deltaY > 0) {
                    // Upward slopes are heavily penalized (quadratically increases for steep walls)
                    elevationPenalty = deltaY * 40.0 + (deltaY * deltaY) * 4.0;
                } else if (deltaY < -4) {
                    // Drops of more than 4 blocks are strongly penalized
                    elevationPenalty = Math.abs(deltaY) * 25.0;
                } else {
                    // Gentle downward slopes get a light penalty
                    elevationPenalty = Math.abs(deltaY) * 5.0;
                }
                
                // Water at least 2 blocks deep is heavily penalized; shallow water is not
                if (sampler.isWater(px, pz) && sampler.getWaterDepth(px, pz) >= 2) {
                    waterPenalty = 90.0;
                }
            }
            
            // Angular penalty to favor vectors closest to the target center direction
            double angleDiff = Math.abs(angle - targetAngle);
            // Wraps the angle difference into 0..pi, since atan2 plus the spread can go past
            // +/-pi.
            if (angleDiff > Math.PI) angleDiff = 2 * Math.PI - angleDiff;
            // Ranges from 0 straight ahead to about 33 at the 75-degree edge.
            double angularPenalty = (1.0 - Math.cos(angleDiff)) * 45.0;
            
            // Secondary metric: minimize distance to the target
            double distToTarget = Math.hypot(px - target.getX(), pz - target.getZ());
            
            double score = distToTarget + angularPenalty + elevationPenalty + waterPenalty;
            if (score < bestScore) {
                bestScore = score;
                bestPos = new BlockPos(px, py, pz);
            }
        }
        
        // Reached only when every score is NaN or infinite. The ray test is repeated for the exact
        // target direction only.
        if (bestPos == null) {
            // Safe fallback
            double dirX = Math.cos(targetAngle);
            double dirZ = Math.sin(targetAngle);
            double tX = dirX > 0.0001 ? (approach.maxX() - refX) / dirX : (dirX < -0.0001 ? (approach.minX() - refX) / dirX : Double.MAX_VALUE);
            double tZ = dirZ > 0.0001 ? (approach.maxZ() - refZ) / dirZ : (dirZ < -0.0001 ? (approach.minZ() - refZ) / dirZ : Double.MAX_VALUE);
            int px = refX, pz = refZ;
            if (tX > 0 && tZ > 0) {
                if (tX <= tZ) {
                    px = dirX > 0 ? approach.maxX() : approach.minX();
                    pz = (int)Math.round(refZ + dirZ * tX);
                    pz = Math.max(approach.minZ(), Math.min(approach.maxZ(), pz));
                } else {
                    pz = dirZ > 0 ? approach.maxZ() : approach.minZ();
                    px = (int)Math.round(refX + dirX * tZ);
                    px = Math.max(approach.minX(), Math.min(approach.maxX(), px));
                }
            } else if (tX > 0) {
                px = dirX > 0 ? approach.maxX() : approach.minX();
                pz = (int)Math.round(refZ + dirZ * tX);
                pz = Math.max(approach.minZ(), Math.min(approach.maxZ(), pz));
            } else if (tZ > 0) {
                pz = dirZ > 0 ? approach.maxZ() : approach.minZ();
                px = (int)Math.round(refX + dirX * tZ);
                px = Math.max(approach.minX(), Math.min(approach.maxX(), px));
            }
            int py = sampler != null ? sampler.getHeight(px, pz) : villageFloorY;
            bestPos = new BlockPos(px, py, pz);
        }
        
        return bestPos;
    }

    /** Street block found at the village border, if any has been sampled. */
    private volatile net.minecraft.world.level.block.state.BlockState nativeStreetBlock = null;

    /**
     * Determines the street/path block type used within the settlement.
     * Returns the sampled street block if known, otherwise a default based on the structure type.
     */
    public net.minecraft.world.level.block.state.BlockState getNativeStreetBlock() {
        if (nativeStreetBlock != null) return nativeStreetBlock;
        
        if (structureId != null) {
            String path = structureId.getPath().toLowerCase(java.util.Locale.ROOT);
            if (path.contains("desert")) return net.minecraft.world.level.block.Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            if (path.contains("taiga") || path.contains("snowy")) return net.minecraft.world.level.block.Blocks.GRAVEL.defaultBlockState();
            if (path.contains("savanna")) return net.minecraft.world.level.block.Blocks.DIRT_PATH.defaultBlockState();
            if (path.contains("plains")) return net.minecraft.world.level.block.Blocks.DIRT_PATH.defaultBlockState();
        }

        return net.minecraft.world.level.block.Blocks.DIRT_PATH.defaultBlockState();
    }

    /**
     * Checks if a block state belongs to the village street and road palette blocks.
     */
    public static boolean isVillageStreetBlock(net.minecraft.world.level.block.state.BlockState s) {
        if (s == null || s.isAir()) return false;
        return s.is(net.minecraft.world.level.block.Blocks.DIRT_PATH) ||
               s.is(net.minecraft.world.level.block.Blocks.GRAVEL) ||
               s.is(net.minecraft.world.level.block.Blocks.COBBLESTONE) ||
               s.is(net.minecraft.world.level.block.Blocks.MOSSY_COBBLESTONE) ||
               s.is(net.minecraft.world.level.block.Blocks.SANDSTONE) ||
               s.is(net.minecraft.world.level.block.Blocks.SMOOTH_SANDSTONE) ||
               s.is(net.minecraft.world.level.block.Blocks.CUT_SANDSTONE) ||
               s.is(net.minecraft.world.level.block.Blocks.RED_SANDSTONE) ||
               s.is(net.minecraft.world.level.block.Blocks.SMOOTH_RED_SANDSTONE) ||
               s.is(net.minecraft.world.level.block.Blocks.PACKED_MUD) ||
               s.is(net.minecraft.world.level.block.Blocks.MUD_BRICKS) ||
               s.is(net.minecraft.world.level.block.Blocks.STONE_BRICKS) ||
               s.is(net.minecraft.world.level.block.Blocks.STONE) ||
               s.is(net.minecraft.world.level.block.Blocks.COARSE_DIRT) ||
           s.is(net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE) ||
           s.is(net.minecraft.world.level.block.Blocks.POLISHED_DIORITE) ||
           s.is(net.minecraft.world.level.block.Blocks.POLISHED_GRANITE) ||
           s.is(net.minecraft.world.level.block.Blocks.TERRACOTTA);
    }

    /**
     * Detects if a coordinate is part of a paved street.
     * If the chunk is not loaded (getChunkNow(x >> 4, z >> 4) == null), it returns false
     * without loading or generating the chunk.
     */
    private static boolean isStreetAt(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.chunk.ChunkAccess chunk, int x, int z) {
        net.minecraft.world.level.chunk.ChunkAccess targetChunk = chunk;
        // Reuses the given chunk only when x and z fall inside it; otherwise only an already
        // loaded chunk is looked up.
        if (targetChunk == null || (x >> 4) != targetChunk.getPos().x || (z >> 4) != targetChunk.getPos().z) {
            targetChunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        }
        
        if (targetChunk == null) return false;
        
        int y = targetChunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z);
        
        // Checks the block below the surface height first, then the block at the surface height.
        net.minecraft.world.level.block.state.BlockState s1 = targetChunk.getBlockState(new BlockPos(x, y - 1, z));
        if (isVillageStreetBlock(s1)) return true;
        
        net.minecraft.world.level.block.state.BlockState s2 = targetChunk.getBlockState(new BlockPos(x, y, z));
        return isVillageStreetBlock(s2);
    }

    /**
     * Yellow Point (Street Endpoint) Logic:
     * 1. Prefer an already registered endpoint on the approach border that faces the target.
     * 2. Otherwise snap the perimeter point towards the target onto the approach border,
     *    register it as a street endpoint and return it.
     */
    public BlockPos getVillageStreetEndpoint(net.minecraft.server.level.ServerLevel level, BlockPos target, int borderMargin) {
        return getVillageStreetEndpoint(level, target, borderMargin, null);
    }

    public BlockPos getVillageStreetEndpoint(net.minecraft.server.level.ServerLevel level, BlockPos target, int borderMargin, com.quameto.pathfinding.TerrainSampler sampler) {
        // Computed first so every early return, including the exception path, has a border point.
        BlockPos perimeterFallback = getPerimeterPointTowards(target, borderMargin, sampler);
        if (level == null || target == null) return perimeterFallback;

        try {
            int fy = Integer.MIN_VALUE;
            net.minecraft.world.level.chunk.LevelChunk fallbackChunk = level.getChunkSource().getChunkNow(
                perimeterFallback.getX() >> 4,
                perimeterFallback.getZ() >> 4);
            if (fallbackChunk != null) {
                fy = fallbackChunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, perimeterFallback.getX(), perimeterFallback.getZ());
            } else if (sampler != null) {
                fy = sampler.getHeight(perimeterFallback.getX(), perimeterFallback.getZ());
            }
            
            // Surface heights within 10 blocks of the build floor are treated as unloaded or empty
            // columns and ignored.
            if (fy > level.getMinBuildHeight() + 10) {
                perimeterFallback = new BlockPos(perimeterFallback.getX(), fy, perimeterFallback.getZ());
            }

            SettlementZone zone = getSettlementZone();
            SettlementBounds approach = zone.getApproachPerimeterBounds();
            
            int refX = (approach.minX() + approach.maxX()) / 2;
            int refZ = (approach.minZ() + approach.maxZ()) / 2;
            int flatRefY = getVillageFloorY();

            // ── Usar PRIMERO los puntos amarillos ya registrados (entrada de caminos) ──
            if (!streetEndpoints.isEmpty()) {
                BlockPos bestRegistered = null;
                double bestRegScore = Double.MAX_VALUE;
                
                double rdirX = target.getX() - refX;
                double rdirZ = target.getZ() - refZ;
                double rdist = Math.hypot(rdirX, rdirZ);
                // A target at the center defaults to the +X direction.
                double normRdirX = rdist > 1.0 ? rdirX / rdist : 1.0;
                double normRdirZ = rdist > 1.0 ? rdirZ / rdist : 0.0;

                for (BlockPos ep : streetEndpoints) {
                    if (!isOnApproachBorder(ep, 2) || isNearAnyPiece(ep.getX(), ep.getZ(), 4) || isInsideUrbanCore(ep)) continue;
                    
                    double vx = ep.getX() - refX;
                    double vz = ep.getZ() - refZ;
                    double r = Math.hypot(vx, vz);
                    if (r < 1.0) continue;
                    double dot = (vx * normRdirX + vz * normRdirZ) / r;
                    // Skips endpoints facing more than about 78 degrees away from the target
                    // (cosine below 0.2).
                    if (dot < 0.2) continue;

                    double dTarget = Math.hypot(ep.getX() - target.getX(), ep.getZ() - target.getZ());
                    // Alignment is worth up to 30 blocks of distance, so a well-aligned point can
                    // beat a slightly closer one.
                    double score = dTarget - (dot * 30.0);
                    if (score < bestRegScore) {
                        bestRegScore = score;
                        bestRegistered = ep;
                    }
                }
                
                if (bestRegistered != null) {
                    return snapToApproachBorder(bestRegistered);
                }
            }

            // ── Fallback: Cache NativeStreetBlock ligero (sin bloquear el hilo) ──
            if (nativeStreetBlock == null) {
                // Only a block already recognized as street is cached. A miss leaves the field
                // null so a later call samples again.
                int scanX = perimeterFallback.getX(), scanZ = perimeterFallback.getZ();
                net.minecraft.world.level.chunk.ChunkAccess chunk = level.getChunkSource().getChunkNow(scanX >> 4, scanZ >> 4);
                if (chunk != null) {
                    int y = chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, scanX, scanZ);
                    net.minecraft.world.level.block.state.BlockState s = chunk.getBlockState(new BlockPos(scanX, y - 1, scanZ));
                    if (isVillageStreetBlock(s)) {
                        nativeStreetBlock = s;
                    }
                }
            }

            // Snap to perimeter, register as street endpoint and return
            BlockPos streetEndpoint = snapToApproachBorder(perimeterFallback);
            // Primary nodes may veto and drop this point, but it is still returned to the caller.
            addStreetEndpoint(streetEndpoint);
            return streetEndpoint;

        } catch (Exception e) {
            return snapToApproachBorder(perimeterFallback);
        }
    }
    
    /**
     * Converts this structure node into a generic graph node.
     */
    public GraphNode toGraphNode() {
        return new GraphNode(id, new Point2D(center.getX(), center.getZ()), tier, isPrimary, pieceCount);
    }
    
    // ==================== NBT Serialization ====================

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("id", id);
        tag.putInt("x", center.getX());
        tag.putInt("y", center.getY());
        tag.putInt("z", center.getZ());
        // Throws if structureId or tier is null; load relies on the same keys being present.
        tag.putString("structure", structureId.toString());
        tag.putInt("pieceCount", pieceCount);
        tag.putString("tier", tier.name());
        tag.putBoolean("isPrimary", isPrimary);
        tag.putInt("minX", minX);
        tag.putInt("maxX", maxX);
        tag.putInt("minZ", minZ);
        tag.putInt("maxZ", maxZ);
        tag.putString("marker", marker);
        tag.putString("category", category);
        
        net.minecraft.nbt.ListTag piecesTag = new net.minecraft.nbt.ListTag();
        for (PieceBox box : pieces) {
            piecesTag.add(box.save());
        }
        tag.put("pieces", piecesTag);
        
        net.minecraft.nbt.ListTag endpointsTag = new net.minecraft.nbt.ListTag();
        for (BlockPos ep : streetEndpoints) {
            net.minecraft.nbt.CompoundTag epTag = new net.minecraft.nbt.CompoundTag();
            epTag.putInt("x", ep.getX());
            epTag.putInt("y", ep.getY());
            epTag.putInt("z", ep.getZ());
            endpointsTag.add(epTag);
        }
        tag.put("street_endpoints", endpointsTag);
        
        return tag;
    }

    public static StructureNode load(net.minecraft.nbt.CompoundTag tag) {
        String id = tag.getString("id");
        BlockPos center = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        // Missing "tier" or an unknown name makes valueOf throw, so the node cannot load.
        ResourceLocation structureId = ResourceLocation.parse(tag.getString("structure"));
        int pieceCount = tag.getInt("pieceCount");
        RoadTier tier = RoadTier.valueOf(tag.getString("tier"));
        boolean isPrimary = tag.getBoolean("isPrimary");
        
        int minX = tag.contains("minX") ? tag.getInt("minX") : center.getX() - 32;
        int maxX = tag.contains("maxX") ? tag.getInt("maxX") : center.getX() + 32;
        int minZ = tag.contains("minZ") ? tag.getInt("minZ") : center.getZ() - 32;
        int maxZ = tag.contains("maxZ") ? tag.getInt("maxZ") : center.getZ() + 32;
        String marker = tag.contains("marker") ? tag.getString("marker") : determineMarker(structureId, isPrimary);
        String category = tag.contains("category") ? tag.getString("category") : determineCategory(structureId, isPrimary);
        
        // The constructor may raise the stored tier of a primary village from its bounds and
        // count.
        StructureNode node = new StructureNode(id, center, structureId, pieceCount, tier, isPrimary,
                                              minX, maxX, minZ, maxZ, marker, category);
        
        // Mismatched lists are skipped.
        if (tag.contains("pieces", Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag list = tag.getList("pieces", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // addPiece can raise pieceCount and the tier above the saved values when more
                // boxes load than were counted.
                node.addPiece(PieceBox.load(list.getCompound(i)));
            }
        }
        
        if (tag.contains("street_endpoints", Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag list = tag.getList("street_endpoints", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                net.minecraft.nbt.CompoundTag epTag = list.getCompound(i);
                // Endpoints of primary nodes go through the border checks again against the
                // rebuilt zone, so saved points can be dropped.
                node.addStreetEndpoint(new BlockPos(epTag.getInt("x"), epTag.getInt("y"), epTag.getInt("z")));
            }
        }
        node.cleanupStreetEndpoints();
        
        return node;
    }
}
