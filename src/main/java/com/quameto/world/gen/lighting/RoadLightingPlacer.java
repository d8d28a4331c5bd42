package com.quameto.world.gen.lighting;

import com.quameto.config.RotaConfig;
import com.quameto.world.RoadTheme;
import com.quameto.world.RoadTier;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.gen.RoadBlockPalette;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gerencia a colocação de postes de luz e boias para manter as estradas iluminadas.
 * Usa apenas blocos decorativos vanilla.
 */
public class RoadLightingPlacer {

    /**
     * Verifica se o segmento deve ser iluminado de acordo com o tipo de estrada e conforme a configuração.
     */
    public static boolean shouldLightSegment(RoadSegment segment, RoadTier tier, RotaConfig config) {
        // With no segment there is no id to hash, so nothing is lit.
        if (segment == null) return false;

        // The switch must cover every road type; a new constant needs its own case or this will
        // not compile.
        LightingMode mode = switch (tier) {
            case PAVED -> config.pavedRoadLighting;
            case RURAL -> config.ruralRoadLighting;
            case TRAIL -> config.trailRoadLighting;
        };

        if (mode == LightingMode.ALWAYS) return true;
        if (mode == LightingMode.NEVER) return false;

        // Modo RANDOM baseado na hash do ID da estrada para garantir consistência
        // Ex: 65% de chance de ser iluminada deterministicamente por segmento
        int hash = Math.abs(segment.getId().hashCode());
        // Math.abs leaves Integer.MIN_VALUE negative; its remainder is then negative and below 65,
        // so that hash is lit. An id hashing to 1234 gives 34, which is lit; 1299 gives 99, which
        // is not.
        return (hash % 100) < 65;
    }

    /**
     * Tenta posicionar um poste de luz no curso da via.
     */
    public static void tryPlaceStreetlamp(WorldGenLevel level, BlockPos roadPos, RoadTier tier, int waypointIndex, int dirX, int dirZ, double halfWidth, int minX, int maxX, int minZ, int maxZ) {
        // Calcula a direção perpendicular (normal) à reta central da via
        double dist = Math.hypot(dirX, dirZ);
        // A zero direction vector would divide by zero, so the +X direction is used instead.
        if (dist < 0.0001) {
            dirX = 1;
            dist = 1.0;
        }
        // Rotating (dirX, dirZ) a quarter turn gives the unit normal; for direction (3, 4) the
        // normal is (-0.8, 0.6).
        double perpX = -dirZ / dist;
        double perpZ = dirX / dist;

        // Alterna o lado do poste a cada cinco waypoints
        int side = (waypointIndex / 5) % 2 == 0 ? 1 : -1;
        // The lamp stands one block outside the road edge. With halfWidth 2 it is 3 blocks from
        // the centre line.
        double offsetDist = halfWidth + 1.0;

        // Rounding to the nearest block keeps diagonal offsets from always being truncated toward
        // zero.
        int lx = (int) Math.round(roadPos.getX() + side * perpX * offsetDist);
        int lz = (int) Math.round(roadPos.getZ() + side * perpZ * offsetDist);

        // Garante que a coordenada do poste reside dentro dos limites do chunk sendo gerado
        if (lx < minX || lx > maxX || lz < minZ || lz > maxZ) return;

        // The lamp shares the road's Y, so its base stands at the road surface level.
        int groundY = roadPos.getY();
        BlockPos basePos = new BlockPos(lx, groundY, lz);

        // Verifica se o local não está no ar/água e assenta uma base de pedra ou terra se necessário
        BlockState belowState = level.getBlockState(basePos.below());
        // Air or water under the lamp is replaced first so the post has a solid block beneath it.
        if (belowState.isAir() || belowState.is(Blocks.WATER)) {
            level.setBlock(basePos.below(), tier == RoadTier.PAVED ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.DIRT.defaultBlockState(), 2);
        }

        // Limpa o espaço ocupado pelo poste
        for (int dy = 0; dy <= 4; dy++) {
            // Clears five blocks (dy 0 to 4), enough for the tallest post: the paved one is five
            // blocks including the detector.
            level.setBlock(basePos.above(dy), Blocks.AIR.defaultBlockState(), 2);
        }

        // Obtém o estilo do poste conforme a paleta do bioma
        String biomeKey = RoadBlockPalette.getSampledBiomeCategory(level, lx, lz);
        RoadTheme.BiomePalette bp = RotaConfig.get().theme.getBiomePalette(biomeKey);

        // A configured bridge railing replaces the oak fence. If it cannot be resolved, oak fence
        // is used.
        BlockState fenceBlock = bp != null && bp.bridgeRailing != null ? RoadBlockPalette.resolveBlockState(bp.bridgeRailing, Blocks.OAK_FENCE.defaultBlockState()) : Blocks.OAK_FENCE.defaultBlockState();
        BlockState wallBlock = tier == RoadTier.PAVED ? Blocks.STONE_BRICK_WALL.defaultBlockState() : Blocks.COBBLESTONE_WALL.defaultBlockState();

        // Monta o poste vertical conforme o tipo da estrada (Pavimentada, Rural ou Trilha)
        if (tier == RoadTier.PAVED) {
            // Poste urbano de muro
            level.setBlock(basePos, wallBlock, 2);
            level.setBlock(basePos.above(1), fenceBlock, 2);
            level.setBlock(basePos.above(2), fenceBlock, 2);
            level.setBlock(basePos.above(3), Blocks.REDSTONE_LAMP.defaultBlockState(), 2);
            // Detector de luz invertido sobre a lâmpada
            BlockState detector = Blocks.DAYLIGHT_DETECTOR.defaultBlockState().setValue(DaylightDetectorBlock.INVERTED, true);
            // The inverted detector outputs power in darkness into the lamp below, so the lamp
            // lights at night.
            level.setBlock(basePos.above(4), detector, 2);
        } else if (tier == RoadTier.RURAL) {
            // Poste rural simples de muro e cerca
            level.setBlock(basePos, Blocks.COBBLESTONE_WALL.defaultBlockState(), 2);
            level.setBlock(basePos.above(1), fenceBlock, 2);
            level.setBlock(basePos.above(2), fenceBlock, 2);
            level.setBlock(basePos.above(3), Blocks.LANTERN.defaultBlockState(), 2);
        } else {
            // Poste leve de trilha
            level.setBlock(basePos, fenceBlock, 2);
            level.setBlock(basePos.above(1), fenceBlock, 2);
            level.setBlock(basePos.above(2), Blocks.LANTERN.defaultBlockState(), 2);
        }
    }

    /**
     * Posiciona uma boia náutica (barril cercado por slabs, com cerca e lanterna) na posição de água.
     */
    public static void placeNauticalBuoy(WorldGenLevel level, BlockPos waterPos, RoadTier tier, int minX, int maxX, int minZ, int maxZ) {
        // The buoy sits at the given water block itself, not on top of it.
        int bx = waterPos.getX();
        int bz = waterPos.getZ();
        int wy = waterPos.getY();

        // Só posiciona dentro dos limites do chunk sendo gerado
        if (bx < minX || bx > maxX || bz < minZ || bz > maxZ) return;

        BlockPos buoyCenter = new BlockPos(bx, wy, bz);

        // Base flutuante
        level.setBlock(buoyCenter, Blocks.BARREL.defaultBlockState(), 2);

        // Borda nos 4 lados cardeais
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Each rim slab gets its own bounds check, so at a chunk edge the buoy can end up with
        // only some of its slabs.
        for (int[] dir : directions) {
            int fx = bx + dir[0];
            int fz = bz + dir[1];
            if (fx >= minX && fx <= maxX && fz >= minZ && fz <= maxZ) {
                level.setBlock(new BlockPos(fx, wy, fz), Blocks.DARK_OAK_SLAB.defaultBlockState(), 2);
            }
        }

        // Poste com lanterna de sinalização
        level.setBlock(buoyCenter.above(1), Blocks.OAK_FENCE.defaultBlockState(), 2);
        level.setBlock(buoyCenter.above(2), Blocks.LANTERN.defaultBlockState(), 2);
    }
}
