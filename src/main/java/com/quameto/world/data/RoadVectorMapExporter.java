/*
 * Builds a JSON description of one dimension's road network and writes it into the world's data
 * folder. generateVectorMapJson walks the network's nodes and then its segments. It emits per-node
 * geometry, settlement zone boxes and filtered street endpoints, followed by per-route waypoints
 * and lengths. A statistics object is filled across both passes and attached last. exportToFile
 * calls it, pretty-prints the result with the shared Gson instance, writes a temporary file,
 * atomically moves it over the main map file and then copies that file to a second name.
 */
package com.quameto.world.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rotacore.world.zoning.SettlementBounds;
import com.rotacore.world.zoning.SettlementZone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoadVectorMapExporter {
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/vector_map");
    /**
     * Gson instances are thread-safe, so this one pretty-printing instance can be reused by every
     * export call.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Generates the vector map JSON object
     */
    public static JsonObject generateVectorMapJson(ServerLevel level, RoadNetworkData networkData) {
        JsonObject root = new JsonObject();
        root.addProperty("format_version", 1);
        root.addProperty("mod_id", "rota_roads");
        root.addProperty("dimension", level.dimension().location().toString());
        // The wall-clock timestamp means two exports of an unchanged network still produce
        // different file contents.
        root.addProperty("timestamp", System.currentTimeMillis());

        // Statistics
        List<RoadSegment> segments = networkData.getAllSegments();
        Map<BlockPos, StructureNode> nodes = networkData.getNodes();

        // Each count is a separate stream pass over the segment list.
        long plannedCount = segments.stream().filter(RoadSegment::isPlanned).count();
        long inProgressCount = segments.stream().filter(RoadSegment::isInProgress).count();
        long constructedCount = segments.stream().filter(RoadSegment::isConstructed).count();

        double totalLength = 0.0;

        // The statistics object is created here but gets total_road_length_blocks only after the
        // route loop, and it is attached to root after nodes and routes, so it appears last in the
        // output.
        JsonObject stats = new JsonObject();
        stats.addProperty("total_nodes", nodes.size());
        // total_nodes counts every node, while total_villages counts only the nodes whose
        // isPrimary is true.
        stats.addProperty("total_villages", nodes.values().stream().filter(StructureNode::isPrimary).count());
        stats.addProperty("total_routes", segments.size());
        stats.addProperty("planned_routes", plannedCount);
        stats.addProperty("in_progress_routes", inProgressCount);
        stats.addProperty("constructed_routes", constructedCount);

        // Exporting Nodes
        JsonArray nodesArray = new JsonArray();
        for (StructureNode node : nodes.values()) {
            JsonObject nObj = new JsonObject();
            nObj.addProperty("id", node.getId());
            nObj.addProperty("marker", node.getMarker());
            nObj.addProperty("category", node.getCategory());
            nObj.addProperty("structure_id", node.getStructureId().toString());
            nObj.addProperty("tier", node.getTier().name());
            nObj.addProperty("is_primary", node.isPrimary());
            nObj.addProperty("piece_count", node.getPieceCount());

            // Center Position
            JsonObject center = new JsonObject();
            center.addProperty("x", node.getCenter().getX());
            center.addProperty("y", node.getCenter().getY());
            center.addProperty("z", node.getCenter().getZ());
            nObj.add("center", center);

            // Bounding Box
            JsonObject bb = new JsonObject();
            bb.addProperty("min_x", node.getMinX());
            bb.addProperty("max_x", node.getMaxX());
            bb.addProperty("min_z", node.getMinZ());
            bb.addProperty("max_z", node.getMaxZ());
            nObj.add("bounding_box", bb);

            // Settlement Zone
            SettlementZone sZone = node.getSettlementZone();
            JsonObject szObj = new JsonObject();
            
            // Every zone box is written in the same shape: min and max for x and z only, with no
            // y.
            JsonObject structB = new JsonObject();
            structB.addProperty("min_x", sZone.getStructuralBounds().minX());
            structB.addProperty("max_x", sZone.getStructuralBounds().maxX());
            structB.addProperty("min_z", sZone.getStructuralBounds().minZ());
            structB.addProperty("max_z", sZone.getStructuralBounds().maxZ());
            szObj.add("structural_bounds", structB);

            JsonObject urbanB = new JsonObject();
            urbanB.addProperty("min_x", sZone.getUrbanCoreBounds().minX());
            urbanB.addProperty("max_x", sZone.getUrbanCoreBounds().maxX());
            urbanB.addProperty("min_z", sZone.getUrbanCoreBounds().minZ());
            urbanB.addProperty("max_z", sZone.getUrbanCoreBounds().maxZ());
            szObj.add("urban_core_bounds", urbanB);

            JsonObject appB = new JsonObject();
            appB.addProperty("min_x", sZone.getApproachPerimeterBounds().minX());
            appB.addProperty("max_x", sZone.getApproachPerimeterBounds().maxX());
            appB.addProperty("min_z", sZone.getApproachPerimeterBounds().minZ());
            appB.addProperty("max_z", sZone.getApproachPerimeterBounds().maxZ());
            szObj.add("approach_bounds", appB);
            nObj.add("settlement_zone", szObj);

            // Structure Pieces
            JsonArray piecesArray = new JsonArray();
            for (StructureNode.PieceBox piece : node.getPieces()) {
                JsonObject pObj = new JsonObject();
                pObj.addProperty("min_x", piece.minX());
                pObj.addProperty("max_x", piece.maxX());
                pObj.addProperty("min_z", piece.minZ());
                pObj.addProperty("max_z", piece.maxZ());
                piecesArray.add(pObj);
            }
            nObj.add("pieces", piecesArray);

            // Street Endpoints / Connections (filtered to the 2D approach perimeter)
            JsonArray endpointsArray = new JsonArray();
            SettlementBounds approachB = sZone.getApproachPerimeterBounds();
            SettlementBounds urbanCoreB = sZone.getUrbanCoreBounds();
            // The set is fresh for each node and is shared by both endpoint loops below. Because
            // BlockPos compares by coordinates, a position produced by a street endpoint and again
            // by a segment end is emitted once.
            Set<BlockPos> exportedEndpoints = new HashSet<>();

            // The filters run in order and the first one that rejects a point skips it. A point
            // must get past the urban core test, the four-block piece test and, when approach
            // bounds exist, the perimeter tests.
            for (BlockPos ep : node.getStreetEndpoints()) {
                if (ep == null) continue;
                // 1. Inner block filter: input points inside the inner city should be discarded
                if (urbanCoreB != null && urbanCoreB.contains2D(ep.getX(), ep.getZ())) continue;
                // 2. Piece filter: input points within 4 blocks of any building piece should be discarded
                if (node.isNearAnyPiece(ep.getX(), ep.getZ(), 4)) continue;
                // 3. Strict perimeter filter: input points must lie on the 2D outer perimeter of the city
                if (approachB != null) {
                    // The distances are taken to each of the four edge lines. With approach bounds
                    // x 100..140 and z 200..260, point (101, 230) gives 1, 39, 30, 30, so minD is
                    // 1 and it passes. Point (120, 500) gives 20, 20, 300, 240, so minD is 20 and
                    // it is discarded.
                    int dMinX = Math.abs(ep.getX() - approachB.minX());
                    int dMaxX = Math.abs(ep.getX() - approachB.maxX());
                    int dMinZ = Math.abs(ep.getZ() - approachB.minZ());
                    int dMaxZ = Math.abs(ep.getZ() - approachB.maxZ());
                    int minD = Math.min(Math.min(dMinX, dMaxX), Math.min(dMinZ, dMaxZ));
                    // If the endpoint does not lie on the perimeter lines (within tolerance of 2 blocks), discard it
                    if (minD > 2) continue;
                    // minD only measures distance to the infinite edge lines, so a point like
                    // (101, 900) also scores 1. The containment test against approachB.expanded(4)
                    // is what also rejects points far outside the box.
                    if (!approachB.expanded(4).contains2D(ep.getX(), ep.getZ())) continue;
                    // Snap the endpoint to the exact perimeter outer boundary line
                    ep = node.snapToApproachBorder(ep);
                }
                // ep has been replaced by its snapped position only when approachB is non-null.
                // Deduplication happens after snapping, so two raw points that snap to the same
                // block yield one entry.
                if (exportedEndpoints.add(ep)) {
                    JsonObject epObj = new JsonObject();
                    epObj.addProperty("x", ep.getX());
                    epObj.addProperty("y", ep.getY());
                    epObj.addProperty("z", ep.getZ());
                    endpointsArray.add(epObj);
                }
            }

            // Add road segment ends that fall on this node's approach perimeter
            for (RoadSegment seg : segments) {
                // Every segment in the whole network is checked against this node, so the work
                // grows with nodes times segments. Only the first and last waypoints are
                // considered, and unlike street endpoints they skip the urban core and piece
                // filters.
                List<BlockPos> wps = seg.getWaypoints();
                if (wps == null || wps.isEmpty()) continue;
                BlockPos p0 = wps.get(0);
                // A null approachB skips both ends of every segment, so such a node only gets the
                // unsnapped street endpoints that passed the first two filters.
                if (approachB != null && node.isOnApproachBorder(p0, 2)) {
                    BlockPos snapped = node.snapToApproachBorder(p0);
                    if (exportedEndpoints.add(snapped)) {
                        JsonObject epObj = new JsonObject();
                        epObj.addProperty("x", snapped.getX());
                        epObj.addProperty("y", snapped.getY());
                        epObj.addProperty("z", snapped.getZ());
                        endpointsArray.add(epObj);
                    }
                }
                BlockPos pN = wps.get(wps.size() - 1);
                if (approachB != null && node.isOnApproachBorder(pN, 2)) {
                    BlockPos snapped = node.snapToApproachBorder(pN);
                    if (exportedEndpoints.add(snapped)) {
                        JsonObject epObj = new JsonObject();
                        epObj.addProperty("x", snapped.getX());
                        epObj.addProperty("y", snapped.getY());
                        epObj.addProperty("z", snapped.getZ());
                        endpointsArray.add(epObj);
                    }
                }
            }
            nObj.add("street_endpoints", endpointsArray);

            nodesArray.add(nObj);
        }
        root.add("nodes", nodesArray);

        // Exporting Routes
        JsonArray routesArray = new JsonArray();
        for (RoadSegment seg : segments) {
            JsonObject rObj = new JsonObject();
            rObj.addProperty("id", seg.getId());
            rObj.addProperty("status", seg.getStatus().name());
            rObj.addProperty("status_label", seg.getStatus().getDisplayName());
            rObj.addProperty("tier", seg.getTier().name());
            rObj.addProperty("is_tunnel", seg.isTunnel());
            rObj.addProperty("is_spur", seg.isSpur());

            // Start and End coordinates
            List<BlockPos> waypoints = seg.getWaypoints();
            // getStart and getEnd are used only when there are no waypoints. Otherwise the first
            // and last waypoints replace them, so start_pos and end_pos match the drawn polyline.
            BlockPos actualStart = seg.getStart();
            BlockPos actualEnd = seg.getEnd();
            if (!waypoints.isEmpty()) {
                actualStart = waypoints.get(0);
                actualEnd = waypoints.get(waypoints.size() - 1);
            }

            JsonObject startObj = new JsonObject();
            startObj.addProperty("x", actualStart.getX());
            startObj.addProperty("y", actualStart.getY());
            startObj.addProperty("z", actualStart.getZ());
            rObj.add("start_pos", startObj);

            JsonObject endObj = new JsonObject();
            endObj.addProperty("x", actualEnd.getX());
            endObj.addProperty("y", actualEnd.getY());
            endObj.addProperty("z", actualEnd.getZ());
            rObj.add("end_pos", endObj);

            rObj.addProperty("waypoint_count", waypoints.size());

            // Segment length calculation
            double segLength = 0.0;
            JsonArray wpArray = new JsonArray();
            // Length is the sum of 3D straight-line distances between consecutive waypoints, taken
            // from BlockPos squared distance. For example, (0,64,0), (3,64,4), (3,64,10) gives 5 +
            // 6 = 11.0.
            for (int i = 0; i < waypoints.size(); i++) {
                BlockPos wp = waypoints.get(i);
                JsonObject pt = new JsonObject();
                pt.addProperty("x", wp.getX());
                pt.addProperty("y", wp.getY());
                pt.addProperty("z", wp.getZ());
                wpArray.add(pt);

                if (i > 0) {
                    BlockPos prev = waypoints.get(i - 1);
                    segLength += Math.sqrt(wp.distSqr(prev));
                }
            }

            // Without waypoints the route length falls back to the straight distance from start to
            // end. A single waypoint gives 0.0 and does not fall back.
            if (waypoints.isEmpty()) {
                segLength = Math.sqrt(seg.getStart().distSqr(seg.getEnd()));
            }

            totalLength += segLength;
            // Rounding keeps one decimal. For 12.345, times 10 is 123.45, which Math.round turns
            // into 123, and dividing by 10.0 gives 12.3.
            rObj.addProperty("length_blocks", Math.round(segLength * 10.0) / 10.0);
            rObj.add("waypoints", wpArray);

            routesArray.add(rObj);
        }
        root.add("routes", routesArray);

        // The total sums the unrounded route lengths and is rounded once. It can therefore differ
        // slightly from adding up the rounded length_blocks values.
        stats.addProperty("total_road_length_blocks", Math.round(totalLength * 10.0) / 10.0);
        root.add("statistics", stats);

        return root;
    }

    /**
     * Serializes RoadNetworkData into the JSON file.
     * Uses atomic writing to prevent file corruption.
     * @return true if exported successfully
     */
    public static boolean exportToFile(ServerLevel level, RoadNetworkData networkData) {
        // Returns false before touching the disk when there is no level or server.
        if (level == null || level.getServer() == null) return false;
        try {
            // The target directory is the world root's data folder, created along with any missing
            // parents.
            Path dataDir = level.getServer().getWorldPath(LevelResource.ROOT).resolve("data");
            if (!Files.exists(dataDir)) {
                Files.createDirectories(dataDir);
            }

            Path targetFile = dataDir.resolve("rota_roads_map.json");
            Path vectorMapFile = dataDir.resolve("rota_roads_vector_map.json");
            // The temporary file sits in the same directory as the target, so the move below stays
            // within one file system.
            Path tempFile = dataDir.resolve("rota_roads_map.json.tmp");

            // The JSON is built fully in memory before anything is written, so generation itself
            // cannot leave a partial file.
            JsonObject json = generateVectorMapJson(level, networkData);
            String content = GSON.toJson(json);

            // Write to temp file first
            Files.writeString(tempFile, content);

            // Atomic move to maintain integrity
            Files.move(tempFile, targetFile, 
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);

            // Duplicate copy to standardized vector map name
            Files.copy(targetFile, vectorMapFile, StandardCopyOption.REPLACE_EXISTING);

            // The counts in the log are read again from networkData, not taken from the JSON that
            // was written.
            LOGGER.info("Mapa vetorial de estradas exportado com sucesso: {} n\u00f3s, {} rotas -> {} & {}",
                networkData.getNodes().size(), networkData.getAllSegments().size(),
                targetFile.getFileName(), vectorMapFile.getFileName());
            return true;
        } catch (IOException e) {
            // Any IOException from creating the directory, writing, moving or copying ends up
            // here. If only the copy fails, the main map file has already been replaced even
            // though false is returned.
            LOGGER.error("Falha ao salvar mapa vetorial de estradas em JSON", e);
            return false;
        }
    }
}
