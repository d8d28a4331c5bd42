/*
 * Registers an operator-only command tree with its subcommands and sends each one to a static
 * handler. Handlers work on the sender's level and drive road steps in order: planning the mesh,
 * computing paths, placing roads in loaded chunks, or reporting and exporting network data. Every
 * handler returns 1, except the export handler, which returns 0 when the export fails.
 */
package com.quameto.command;

import com.mojang.brigadier.CommandDispatcher;
import com.rotacore.RotaCore;
import com.quameto.pathfinding.RoadPathfindingService;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadProgressTracker;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.data.RoadVectorMapExporter;
import com.quameto.world.gen.RoadGenerator;
import com.quameto.world.mesh.DeterministicMeshPlanner;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Comandos operacionais do Rota Roads.
 */
@EventBusSubscriber(modid = "rota_roads")
public class RotaCommands {

    /**
     * Registers /quameto and its subcommands. Every one of them needs permission level 2.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The permission check is on the root literal, so it gates every subcommand under it.
        dispatcher.register(Commands.literal("quameto")
                .requires(source -> source.hasPermission(2))

                // /quameto status
                .then(Commands.literal("status")
                        .executes(ctx -> showStatus(ctx.getSource())))

                // /quameto prospect
                .then(Commands.literal("prospect")
                        .executes(ctx -> forceProspect(ctx.getSource()))
                        .then(Commands.literal("spawn")
                                .executes(ctx -> forceProspectSpawn(ctx.getSource())))
                )

                // /quameto recalculate
                .then(Commands.literal("recalculate")
                        .executes(ctx -> forceRecalculate(ctx.getSource())))

                // /quameto generate
                .then(Commands.literal("generate")
                        .executes(ctx -> forceGenerate(ctx.getSource())))

                // /quameto exportmap
                .then(Commands.literal("exportmap")
                        .executes(ctx -> exportMap(ctx.getSource())))

                // /quameto map (redirecionamento)
                .then(Commands.literal("map")
                        .executes(ctx -> {
                            // Only sends a message. The false flag keeps it from being broadcast
                            // beyond the sender.
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "§6[Rota Roads]§a A Carta Topográfica é gerenciada pelo mod companheiro §eRota Map: Cartographer§a (tecla §e[M]§a ou §e/rotamap§a)!"
                            ), false);
                            return 1;
                        })
                )
        );
    }

    private static int showStatus(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        RoadNetworkData data = RoadNetworkData.get(level);

        List<RoadSegment> segments = data.getAllSegments();
        int totalSegments = segments.size();
        // A segment counts as calculated once its waypoint list is non-empty.
        long calculated = segments.stream()
                .filter(s -> !s.getWaypoints().isEmpty())
                .count();
        long pending = totalSegments - calculated;
        int totalNodes = data.getNodes().size();

        // Example: 8 segments with 6 calculated gives 75.0% and 2 pending, shown in red. With zero
        // segments it shows 100.0 instead of dividing by zero.
        double percent = totalSegments > 0 ? (((double) calculated / totalSegments) * 100.0) : 100.0;
        boolean calculating = RoadProgressTracker.isCalculating();

        // The false flag keeps the report to the caller alone.
        source.sendSuccess(() -> Component.literal(
                String.format(
                        "§6[Rota Roads]§r Status da Malha:\n" +
                        " - Estruturas Registradas: §e%d§r\n" +
                        " - Segmentos Totais: §e%d§r\n" +
                        " - Segmentos Calculados: §a%d§r (%.1f%%)\n" +
                        " - Segmentos Pendentes: %s%d§r\n" +
                        " - Status do Processamento: %s",
                        totalNodes,
                        totalSegments,
                        calculated, percent,
                        pending > 0 ? "§c" : "§a", pending,
                        calculating ? "§eCalculando em segundo plano...§r" : "§aConcluído / Ocioso§r"
                )
        ), false);

        return 1;
    }

    private static int forceProspect(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        BlockPos pos = BlockPos.containing(source.getPosition());

        // Resolve o tamanho da célula
        int cellSize = RotaCore.getConfig().regionalCellSizeChunks;
        // Any cell size below 16 is replaced with 38 chunks.
        if (cellSize < 16) cellSize = 38;

        // >>4 turns block coordinates into chunk coordinates, and floorDiv keeps negative chunks
        // in the lower cell. Example with size 38: x = -1 is chunk -1 and cell -1, while x = 1000
        // is chunk 62 and cell 1.
        int cx = Math.floorDiv(pos.getX() >> 4, cellSize);
        int cz = Math.floorDiv(pos.getZ() >> 4, cellSize);

        // Planeja a malha para a célula atual de forma determinística
        DeterministicMeshPlanner.planCellIfMissing(level, cx, cz);
        // Processa o pathfinding dos segmentos pendentes
        RoadPathfindingService.processPendingSegments(level);

        // The true flag also broadcasts the feedback to other operators, unlike status and map.
        source.sendSuccess(() -> Component.literal(
                "§6[Rota Roads]§a Malha determinística calculada para célula ["
                + cx + ", " + cz + "]!"
        ), true);

        return 1;
    }

    /**
     * Plans the spawn mesh, computes the paths with the synchronous variant, and then places
     * roads. The paths are finished before the placement step runs, unlike prospect, which uses
     * the other call and places nothing.
     */
    private static int forceProspectSpawn(CommandSourceStack source) {
        ServerLevel level = source.getLevel();

        // Planeja a malha da área de spawn
        DeterministicMeshPlanner.planSpawnMesh(level);

        // Calcula os caminhos pendentes de forma síncrona
        RoadPathfindingService.processPendingSegmentsSynchronous(level);

        // Insere a malha no mundo físico nos chunks carregados
        RoadGenerator.generateAllSegmentsInLoadedChunks(level);

        source.sendSuccess(() -> Component.literal(
                "§6[Rota Roads]§a Malha determinística da área de spawn e estradas geradas com sucesso!"
        ), true);

        return 1;
    }

    private static int forceRecalculate(CommandSourceStack source) {
        ServerLevel level = source.getLevel();

        // The generator's chunk cache is cleared before the network is rebuilt. Path work is then
        // queued through the same call that prospect uses.
        RoadGenerator.clearGeneratedChunkCache();
        RoadNetworkData data = RoadNetworkData.get(level);
        data.recalculateNetwork();
        RoadPathfindingService.processPendingSegments(level);

        source.sendSuccess(() -> Component.literal(
                "§6[Rota Roads]§a Malha recalculada e traçados pendentes agendados para cálculo!"
        ), true);

        return 1;
    }

    private static int forceGenerate(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        // Does no planning or path work itself and acts only on chunks that are currently loaded.
        RoadGenerator.generateAllSegmentsInLoadedChunks(level);

        source.sendSuccess(() -> Component.literal(
                "§6[Rota Roads]§a Geração física forçada nos chunks carregados."
        ), true);

        return 1;
    }

    private static int exportMap(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        RoadNetworkData data = RoadNetworkData.get(level);

        // The export result decides both the message and the return value. The node and route
        // counts are read after the export has run.
        boolean success = RoadVectorMapExporter.exportToFile(level, data);
        if (success) {
            source.sendSuccess(() -> Component.literal(
                    String.format("§6[Rota Roads]§a Mapa vetorial exportado com sucesso em §e<save>/data/rota_roads_map.json§a! (%d nós, %d rotas)",
                            data.getNodes().size(), data.getAllSegments().size())
            ), true);
        } else {
            source.sendFailure(Component.literal(
                    "§6[Rota Roads]§c Falha ao exportar o mapa vetorial de estradas. Verifique os logs do servidor."
            ));
        }

        return success ? 1 : 0;
    }
}
