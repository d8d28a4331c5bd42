package com.quameto.world.gen.structures;

import com.quameto.config.RotaConfig;
import com.quameto.world.data.RoadSegment;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerador procedural de aglomerados (clusters) de pequenas estruturas
 * colocados ao longo das bordas de estradas de superfície (roadside),
 * usando peças sorteadas de pools de estruturas.
 */
public class RoadsideStructurePlacer {

    /**
     * Shares the mod's logger-name prefix so its output can be filtered separately.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/structures");

    // Pools de casas de vilarejos vanilla por bioma
    private static final List<String> VANILLA_VILLAGE_POOLS = List.of(
            "minecraft:village/plains/houses",
            "minecraft:village/desert/houses",
            "minecraft:village/taiga/houses",
            "minecraft:village/savanna/houses",
            "minecraft:village/snowy/houses"
    );

    /**
     * Tenta gerar um aglomerado de estruturas ao longo da linha da estrada.
     */
    public static void tryPlaceRoadsideStructures(WorldGenLevel level, ChunkPos chunkPos, RoadSegment segment) {
        RotaConfig config = RotaConfig.get();
        if (!config.roadsideStructuresEnabled) return;

        List<BlockPos> waypoints = segment.getWaypoints();
        // Integer division: with minRoadLengthForClusters 100 the road needs at least 25
        // waypoints.
        if (waypoints.size() < config.minRoadLengthForClusters / 4) return; // Estradas curtas sem povoados

        ServerLevel serverLevel = level.getLevel();
        // Mixing world seed and road id gives every chunk of this road the same roll, independent
        // of generation order.
        long seed = serverLevel.getSeed() ^ ((long) segment.getId().hashCode() << 16);
        RandomSource random = RandomSource.create(seed);

        // Sorteio de spawn determinístico por estrada
        if (random.nextDouble() > config.clusterSpawnChance) return;

        // Escolhe um ponto na estrada (no terço central da estrada, para a cidade não correr pelos finais da pista)
        int minIdx = (int) (waypoints.size() * 0.3);
        int maxIdx = (int) (waypoints.size() * 0.7);
        // This fails for fewer than about 3 waypoints. For example, 2 waypoints give 0 and 1 but 4
        // give 1 and 2.
        if (maxIdx <= minIdx) return;

        // Every chunk of this road draws the same index from the same seed, so only the chunk
        // holding the centre continues below.
        int clusterCenterIdx = minIdx + random.nextInt(maxIdx - minIdx);
        BlockPos centerWp = waypoints.get(clusterCenterIdx);

        // Apenas um chunk orquestra a aldeia para evitar clusters duplicados
        if (!chunkPos.equals(new ChunkPos(centerWp))) return;

        int clusterSize = config.clusterMinSize;
        // A max not above the min leaves the size fixed at clusterMinSize.
        if (config.clusterMaxSize > config.clusterMinSize) {
            clusterSize += random.nextInt(config.clusterMaxSize - config.clusterMinSize + 1);
        }

        LOGGER.info("Assentando aglomerado de {} estruturas à beira da estrada {} em {}",
                clusterSize, segment.getId(), centerWp);

        // Escolhe a pool adequada ao bioma da estrada
        ResourceLocation poolLocation = resolveStructurePool(serverLevel, centerWp, config, random);
        if (poolLocation == null) return;

        StructureTemplateManager templateManager = serverLevel.getStructureManager();

        for (int i = 0; i < clusterSize; i++) {
            // Caminha ao longo da estrada com leve offset aleatório lateral
            int side = (i % 2 == 0) ? 1 : -1; // Alterna de lado para não ficar tudo na mesma face da rua
            // Pairs share a position on opposite sides. For i = 4, offset 24 moves 12 waypoints
            // forward.
            int offsetAlongRoad = (i / 2) * 12; // Avança ao longo da estrada a cada par de estruturas

            // Clamping keeps indexes near the road's end within the list.
            int targetIdx = Math.clamp(clusterCenterIdx + (offsetAlongRoad / 2), 0, waypoints.size() - 1);
            BlockPos roadPos = waypoints.get(targetIdx);

            // Projeta a posição perpendicular ao vetor direcional da pista
            int nextIdx = Math.min(targetIdx + 1, waypoints.size() - 1);
            int dirX = waypoints.get(nextIdx).getX() - roadPos.getX();
            int dirZ = waypoints.get(nextIdx).getZ() - roadPos.getZ();
            
            // Direction components collapse to a sign, so offsets follow 8 compass steps. A road
            // along Z gets perp (±1, 0); a zero direction falls back to perp (0, 1).
            int perpX = -(dirZ != 0 ? (dirZ > 0 ? 1 : -1) : 0);
            int perpZ = (dirX != 0 ? (dirX > 0 ? 1 : -1) : (dirZ != 0 ? 0 : 1));

            int distFromRoad = 5 + random.nextInt(3); // Deslocamento lateral de 5 a 7 blocos
            int posX = roadPos.getX() + (perpX * distFromRoad * side);
            int posZ = roadPos.getZ() + (perpZ * distFromRoad * side);

            // Obtém a altura do terreno onde a estrutura será colocada
            int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, posX, posZ);

            BlockPos placePos = new BlockPos(posX, surfaceY, posZ);

            // Posiciona uma peça sorteada da pool
            placeStructurePiece(serverLevel, level, poolLocation, placePos, templateManager, random);
        }
    }

    /**
     * Decide a {@link StructureTemplatePool} base ideal para a localidade.
     */
    private static ResourceLocation resolveStructurePool(ServerLevel serverLevel, BlockPos pos, RotaConfig config, RandomSource random) {
        // Biome-based selection is also the fallback when no custom pools are configured, so the
        // custom list is never read empty.
        if (config.automaticStructureSelection || config.customStructurePools.isEmpty()) {
            // Pega o bioma do terreno
            Holder<Biome> biomeHolder = serverLevel.getBiome(pos);
            // A biome without a registry key is treated as plains.
            String biomePath = biomeHolder.unwrapKey().map(k -> k.location().getPath()).orElse("plains");

            // Localiza a pool equivalente às builds vanilla
            if (biomePath.contains("desert")) return ResourceLocation.parse("minecraft:village/desert/houses");
            if (biomePath.contains("taiga")) return ResourceLocation.parse("minecraft:village/taiga/houses");
            if (biomePath.contains("savanna")) return ResourceLocation.parse("minecraft:village/savanna/houses");
            if (biomePath.contains("snowy")) return ResourceLocation.parse("minecraft:village/snowy/houses");

            return ResourceLocation.parse("minecraft:village/plains/houses"); // fallback gramado temperado
        } else {
            String chosen = config.customStructurePools.get(random.nextInt(config.customStructurePools.size()));
            // tryParse returns null for a malformed entry, and then no cluster is placed.
            return ResourceLocation.tryParse(chosen);
        }
    }

    /**
     * Posiciona uma peça da pool diretamente no mundo e preenche com cobblestone
     * os vãos abaixo dela.
     */
    private static void placeStructurePiece(ServerLevel serverLevel, WorldGenLevel level, ResourceLocation poolId, BlockPos targetPos, StructureTemplateManager templateManager, RandomSource random) {
        // Any exception skips only this piece and is logged at debug level, so one bad pool does
        // not stop the rest of the cluster.
        try {
            // Obtém a pool no registro do Minecraft
            Registry<StructureTemplatePool> poolRegistry = serverLevel.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
            StructureTemplatePool pool = poolRegistry.get(poolId);
            // An unknown pool id or an empty pool places nothing.
            if (pool == null || pool.size() == 0) return;

            // Sorteia um modelo qualquer dentro da pool
            StructurePoolElement element = pool.getRandomTemplate(random);
            if (element == null) return;

            Rotation rotation = Rotation.getRandom(random);

            // Calcula o bounding box da peça
            BoundingBox box = element.getBoundingBox(templateManager, targetPos, rotation);

            // Gera os blocos no mundo
            element.place(templateManager, level, serverLevel.structureManager(), serverLevel.getChunkSource().getGenerator(),
                    targetPos, targetPos, rotation, box, random, LiquidSettings.IGNORE_WATERLOGGING, false);

            // Preenche os vãos sob a estrutura
            levelFoundation(level, box);

        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            LOGGER.debug("Não foi possível posicionar peça de estrutura da pool {} em {}: {}", poolId, targetPos, e.getMessage());
        }
    }

    /**
     * Preenche com cobblestone até 4 blocos de ar, água ou grama abaixo da estrutura.
     */
    private static void levelFoundation(WorldGenLevel level, BoundingBox box) {
        // The fill starts just under the piece's lowest layer.
        int minY = box.minY();
        BlockState foundationBlock = Blocks.COBBLESTONE.defaultBlockState();

        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Columns are filled from the top down and stop at the first solid block, so at
                // most 4 blocks are filled per column.
                for (int dy = 1; dy <= 4; dy++) {
                    BlockPos p = new BlockPos(x, minY - dy, z);
                    BlockState current = level.getBlockState(p);

                    if (current.isAir() || current.is(Blocks.WATER) || current.is(Blocks.SHORT_GRASS) || current.is(Blocks.TALL_GRASS)) {
                        level.setBlock(p, foundationBlock, 2);
                    } else {
                        break; // Terreno firme, encerra o aterramento vertical nesta coluna!
                    }
                }
            }
        }
    }
}
