/*
 * Builds the shared test network, records waypoints on its first segment and exports it with
 * RoadVectorMapExporter. The written JSON must list every node id and every segment id. Its first
 * route must match that segment, with its waypoint count and coordinates.
 */
package com.quameto.world.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoadVectorMapExporterTest {

    /**
     * Collects each object's "id" string into a set, so the comparisons ignore order.
     */
    private static Set<String> ids(JsonArray array) {
        return array.asList().stream().map(e -> e.getAsJsonObject().get("id").getAsString()).collect(Collectors.toSet());
    }

    @Test
    void vectorMapListsNodesAndRoutes(@TempDir Path dir) throws Exception {
        MinecraftServer server = new MinecraftServer(dir, 1);
        RoadNetworkData data = RoadNetworkDataTest.network(server);
        RoadSegment trunk = data.getAllSegments().get(0);
        // The three waypoints, with (200, 71, 0) in the middle, give the count 3 and the x 200
        // checked at the end.
        data.recordCalculatedSegment(trunk.getId(), trunk.getStart(), trunk.getEnd(),
                List.of(trunk.getStart(), new BlockPos(200, 71, 0), trunk.getEnd()), false);

        assertTrue(RoadVectorMapExporter.exportToFile(server.overworld(), data));
        // The test reads the file from the data folder under the world directory.
        JsonObject map = JsonParser.parseString(Files.readString(dir.resolve("data/rota_roads_vector_map.json"))).getAsJsonObject();

        assertEquals(data.getNodes().values().stream().map(StructureNode::getId).collect(Collectors.toSet()),
                ids(map.getAsJsonArray("nodes")));
        JsonArray routes = map.getAsJsonArray("routes");
        assertEquals(data.getAllSegments().stream().map(RoadSegment::getId).collect(Collectors.toSet()), ids(routes));
        JsonObject route = routes.get(0).getAsJsonObject();
        assertEquals(trunk.getId(), route.get("id").getAsString());
        assertEquals(3, route.get("waypoint_count").getAsInt());
        assertEquals(200, route.getAsJsonArray("waypoints").get(1).getAsJsonObject().get("x").getAsInt());
    }
}
