package com.quameto.api;

import com.google.gson.JsonObject;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.data.RoadVectorMapExporter;
import com.quameto.world.data.StructureNode;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * API principal do Rota Roads para desenvolvedores de outros mods.
 *
 * Exemplos de uso:
 * 1. Acessar a rede de rodovias de um servidor:
 *    RoadNetworkData network = QuameToApi.getNetwork(serverLevel);
 * 2. Buscar todas as rotas:
 *    List<RoadSegment> rotas = QuameToApi.getAllRoutes(serverLevel);
 */
public final class QuameToApi {

    private QuameToApi() {}

    /**
     * Obtém o SavedData de rede de estradas para o ServerLevel.
     */
    public static RoadNetworkData getNetwork(ServerLevel level) {
        // A null level gives null here; the list helpers below turn that into empty results
        // instead of failing.
        if (level == null) return null;
        return RoadNetworkData.get(level);
    }

    /**
     * Obtém uma lista completa de todos os segmentos de estrada dessa dimensão.
     */
    public static List<RoadSegment> getAllRoutes(ServerLevel level) {
        RoadNetworkData network = getNetwork(level);
        return network != null ? network.getAllSegments() : Collections.emptyList();
    }

    /**
     * Obtém todos os vértices/vilas registrados na rede dessa dimensão.
     */
    public static List<StructureNode> getAllNodes(ServerLevel level) {
        RoadNetworkData network = getNetwork(level);
        // Returns a copy of the node values, so callers cannot change the network's map through
        // it.
        return network != null ? List.copyOf(network.getNodes().values()) : Collections.emptyList();
    }

    /**
     * Obtém todas as vilas (vértices tipo primário).
     */
    public static List<StructureNode> getAllVillages(ServerLevel level) {
        RoadNetworkData network = getNetwork(level);
        if (network == null) return Collections.emptyList();
        return network.getNodes().values().stream()
                .filter(StructureNode::isPrimary)
                .collect(Collectors.toList());
    }

    /**
     * Procura a rota conectando dois vértices específicos (se existirem).
     */
    public static Optional<RoadSegment> getRouteBetween(ServerLevel level, BlockPos posA, BlockPos posB) {
        RoadNetworkData network = getNetwork(level);
        if (network == null) return Optional.empty();

        // When several segments fit, only the first in the network's list order is returned.
        return network.getAllSegments().stream()
                .filter(seg -> {
                    // 1600 is a squared distance, so an endpoint counts as matching within 40
                    // blocks (40 * 40 = 1600).
                    boolean matchDirect = seg.getStart().distSqr(posA) <= 1600.0 && seg.getEnd().distSqr(posB) <= 1600.0;
                    // Segments are matched in either direction, so argument order does not matter.
                    boolean matchReverse = seg.getStart().distSqr(posB) <= 1600.0 && seg.getEnd().distSqr(posA) <= 1600.0;
                    return matchDirect || matchReverse;
                })
                .findFirst();
    }

    /**
     * Retorna todas as vias conectadas a um nó/vila específica.
     */
    public static List<RoadSegment> getRoutesConnectedTo(ServerLevel level, BlockPos pos) {
        RoadNetworkData network = getNetwork(level);
        if (network == null) return Collections.emptyList();

        // Uses the same 40-block radius at either end; a short segment with both ends near the
        // point appears once.
        return network.getAllSegments().stream()
                .filter(seg -> seg.getStart().distSqr(pos) <= 1600.0 || seg.getEnd().distSqr(pos) <= 1600.0)
                .collect(Collectors.toList());
    }

    /**
     * Exporta imediatamente o mapa de rodovias para arquivo JSON.
     */
    public static boolean exportVectorMapJson(ServerLevel level) {
        RoadNetworkData network = getNetwork(level);
        if (network == null) return false;
        // Gives false when there is no level, otherwise whatever the exporter reports.
        return RoadVectorMapExporter.exportToFile(level, network);
    }

    /**
     * Obtém o mapa de rodovias completo no formato JSON vetorial.
     */
    public static JsonObject getVectorMapJson(ServerLevel level) {
        RoadNetworkData network = getNetwork(level);
        if (network == null) {
            // A missing network yields an empty JSON object, not null.
            return new JsonObject();
        }
        return RoadVectorMapExporter.generateVectorMapJson(level, network);
    }
}
