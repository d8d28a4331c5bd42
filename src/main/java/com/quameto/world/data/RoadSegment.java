/*
 * Holds one road between two block positions: its tier and per-end tiers, its spur and tunnel
 * flags, the routed waypoints and a build status. Every constructor funnels into one main
 * constructor, either with a status given or with a status derived from whether waypoints were
 * passed. setWaypoints later replaces the path, moves the endpoints onto it and advances a planned
 * road to in progress. intersectsChunk answers chunk queries from the waypoints when there are any
 * and from the endpoint box otherwise, and save and load carry every field through NBT.
 */
package com.quameto.world.data;

import com.quameto.world.RoadTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/**
 * Dados de um trecho de estrada: endpoints, waypoints e status.
 *
 * Campo status (RoadStatus) — indica se a estrada está planejada,
 * em progresso ou construída. Serializado no NBT; ao carregar, se o campo
 * estiver ausente, o status é derivado dos waypoints.
 */
public class RoadSegment {

    private final String id;
    private BlockPos start;
    private BlockPos end;
    private final RoadTier tier;
    private final boolean isSpur;
    private boolean isTunnel;
    private RoadStatus status; // status da estrada (planejada, em progresso, construída)

    /**
     * Owned copy of the path; outside code sees it only as the read-only view from getWaypoints.
     */
    private final List<BlockPos> waypoints;

    /**
     * Tiers at each end of the road; a null falls back to the main tier in the main constructor.
     */
    private final RoadTier startTier;
    private final RoadTier endTier;

    // ─── Construtores ────────────────────────────────────────────────────────

    public RoadSegment(String id, BlockPos start, BlockPos end, RoadTier tier, boolean isSpur) {
        // Compatibilidade: sem status explícito → PLANNED
        this(id, start, end, tier, tier, tier, isSpur, false, new ArrayList<>(), RoadStatus.PLANNED);
    }

    public RoadSegment(String id, BlockPos start, BlockPos end, RoadTier tier, RoadTier startTier, RoadTier endTier, boolean isSpur) {
        this(id, start, end, tier, startTier, endTier, isSpur, false, new ArrayList<>(), RoadStatus.PLANNED);
    }

    public RoadSegment(String id, BlockPos start, BlockPos end, RoadTier tier, boolean isSpur,
            boolean isTunnel, List<BlockPos> waypoints) {
        // The status is derived from the path: a non-empty path means IN_PROGRESS, and no path
        // means PLANNED.
        this(id, start, end, tier, tier, tier, isSpur, isTunnel, waypoints, deriveStatus(waypoints));
    }

    public RoadSegment(String id, BlockPos start, BlockPos end, RoadTier tier, RoadTier startTier, RoadTier endTier,
            boolean isSpur, boolean isTunnel, List<BlockPos> waypoints) {
        this(id, start, end, tier, startTier, endTier, isSpur, isTunnel, waypoints, deriveStatus(waypoints));
    }

    // Construtor com status explícito
    public RoadSegment(String id, BlockPos start, BlockPos end, RoadTier tier,
            boolean isSpur, boolean isTunnel, List<BlockPos> waypoints, RoadStatus status) {
        this(id, start, end, tier, tier, tier, isSpur, isTunnel, waypoints, status);
    }

    /**
     * It copies the waypoint list, so later changes to the caller's list do not reach this
     * segment. It also replaces null end tiers with the main tier and a null status with PLANNED.
     */
    public RoadSegment(String id, BlockPos start, BlockPos end, RoadTier tier, RoadTier startTier, RoadTier endTier,
            boolean isSpur, boolean isTunnel, List<BlockPos> waypoints, RoadStatus status) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.tier = tier;
        this.startTier = startTier != null ? startTier : tier;
        this.endTier = endTier != null ? endTier : tier;
        this.isSpur = isSpur;
        this.isTunnel = isTunnel;
        this.waypoints = waypoints != null ? new ArrayList<>(waypoints) : new ArrayList<>();
        this.status = status != null ? status : RoadStatus.PLANNED;
    }

    private static RoadStatus deriveStatus(List<BlockPos> waypoints) {
        return (waypoints != null && !waypoints.isEmpty()) ? RoadStatus.IN_PROGRESS : RoadStatus.PLANNED;
    }

    // ─── Getters ─────────────────────────────────────────────────────────────

    public String getId() { return id; }
    public BlockPos getStart() { return start; }
    public BlockPos getEnd() { return end; }
    public RoadTier getTier() { return tier; }
    public RoadTier getStartTier() { return startTier != null ? startTier : tier; }
    public RoadTier getEndTier() { return endTier != null ? endTier : tier; }
    public boolean isSpur() { return isSpur; }
    public boolean isTunnel() { return isTunnel; }
    public void setTunnel(boolean tunnel) { this.isTunnel = tunnel; }
    public List<BlockPos> getWaypoints() { return Collections.unmodifiableList(waypoints); }

    /** Retorna o status atual da estrada */
    public RoadStatus getStatus() { return status; }

    /** Atualiza o status da estrada */
    public void setStatus(RoadStatus status) {
        if (status != null) this.status = status;
    }

    /** Verifica se a estrada está completamente construída */
    public boolean isConstructed() { return status == RoadStatus.CONSTRUCTED; }

    /** Verifica se a estrada está em progresso */
    public boolean isInProgress() { return status == RoadStatus.IN_PROGRESS; }

    /** Verifica se a estrada está apenas planejada */
    public boolean isPlanned() { return status == RoadStatus.PLANNED; }

    /** Atualiza endpoints da estrada */
    public void setEndpoints(BlockPos start, BlockPos end) {
        if (start != null) this.start = start;
        if (end != null) this.end = end;
    }

    /** Atualiza waypoints e os endpoints correspondentes */
    public void setWaypoints(List<BlockPos> points) {
        // Null or empty input clears the path but keeps the current endpoints and status.
        waypoints.clear();
        if (points != null && !points.isEmpty()) {
            waypoints.addAll(points);
            // Endpoints snap to the ends of the path, so the saved start and end match the path.
            this.start = points.get(0);
            this.end = points.get(points.size() - 1);
            // Actualiza status para IN_PROGRESS quando waypoints recebem caminho real
            if (this.status == RoadStatus.PLANNED) {
                this.status = RoadStatus.IN_PROGRESS;
            }
        }
    }

    // ─── Spatial check ───────────────────────────────────────────────────────

    public boolean intersectsChunk(ChunkPos chunkPos) {
        // Widens the chunk by 16 blocks on each side, giving a 48 by 48 area. Chunk (2, 3) covers
        // x 32..47 and z 48..63, so the test box is x 16..63 and z 32..79.
        int minX = chunkPos.getMinBlockX() - 16;
        int maxX = chunkPos.getMaxBlockX() + 16;
        int minZ = chunkPos.getMinBlockZ() - 16;
        int maxZ = chunkPos.getMaxBlockZ() + 16;

        // With a path, only the waypoints themselves are tested, so a chunk lying between two
        // far-apart waypoints with none inside the box returns false.
        if (!waypoints.isEmpty()) {
            for (BlockPos wp : waypoints) {
                if (wp.getX() >= minX && wp.getX() <= maxX && wp.getZ() >= minZ && wp.getZ() <= maxZ) {
                    return true;
                }
            }
            return false;
        }

        // Without a path, the start–end bounding box is tested for overlap with the widened chunk
        // box.
        int segMinX = Math.min(start.getX(), end.getX());
        int segMaxX = Math.max(start.getX(), end.getX());
        int segMinZ = Math.min(start.getZ(), end.getZ());
        int segMaxZ = Math.max(start.getZ(), end.getZ());

        return !(segMaxX < minX || segMinX > maxX || segMaxZ < minZ || segMinZ > maxZ);
    }

    // ─── Persistência NBT ────────────────────────────────────────────────────

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        // Each position is packed into one long by BlockPos.asLong, and load unpacks it with
        // BlockPos.of.
        tag.putLong("start", start.asLong());
        tag.putLong("end", end.asLong());
        tag.putString("tier", tier.name());
        tag.putString("start_tier", getStartTier().name());
        tag.putString("end_tier", getEndTier().name());
        tag.putBoolean("isSpur", isSpur);
        tag.putBoolean("isTunnel", isTunnel);
        // Serializa o status (load deriva-o dos waypoints quando ausente)
        tag.putString("status", status.name());

        ListTag waypointsTag = new ListTag();
        for (BlockPos wp : waypoints) {
            CompoundTag pt = new CompoundTag();
            // Each waypoint is wrapped in its own compound under key "p", which is the shape load
            // reads back.
            pt.putLong("p", wp.asLong());
            waypointsTag.add(pt);
        }
        tag.put("waypoints", waypointsTag);

        return tag;
    }

    public static RoadSegment load(CompoundTag tag) {
        String id = tag.getString("id");
        BlockPos start = BlockPos.of(tag.getLong("start"));
        BlockPos end = BlockPos.of(tag.getLong("end"));
        // Tier and status names go through valueOf, so a tag with an unknown name throws
        // IllegalArgumentException and no segment is built.
        RoadTier tier = RoadTier.valueOf(tag.getString("tier"));
        // Tags without per-end tiers fall back to the main tier, which matches what the short
        // constructors store.
        RoadTier startTier = tag.contains("start_tier") ? RoadTier.valueOf(tag.getString("start_tier")) : tier;
        RoadTier endTier = tag.contains("end_tier") ? RoadTier.valueOf(tag.getString("end_tier")) : tier;
        boolean isSpur = tag.getBoolean("isSpur");
        boolean isTunnel = tag.getBoolean("isTunnel");

        List<BlockPos> waypoints = new ArrayList<>();
        // Só lê os waypoints se a tag for uma lista (tipo 9) de compostos (tipo 10)
        if (tag.contains("waypoints", Tag.TAG_LIST)) {
            // Asking for compound entries makes getList return an empty list when the stored list
            // holds another element type, so no waypoints are read then.
            ListTag list = tag.getList("waypoints", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag pt = list.getCompound(i);
                waypoints.add(BlockPos.of(pt.getLong("p")));
            }
        }

        // Lê o status se disponível, senão deriva dos waypoints
        RoadStatus status;
        if (tag.contains("status")) {
            status = RoadStatus.valueOf(tag.getString("status"));
        } else {
            // Without a saved status, a saved path is read as CONSTRUCTED, while the constructors
            // that derive a status treat a path as IN_PROGRESS.
            status = waypoints.isEmpty() ? RoadStatus.PLANNED : RoadStatus.CONSTRUCTED;
        }

        // The main constructor copies the freshly built list again and applies its null fallbacks.
        return new RoadSegment(id, start, end, tier, startTier, endTier, isSpur, isTunnel, waypoints, status);
    }
}
