package com.quameto.world.gen;

import com.quameto.config.RotaConfig;
import com.quameto.math.PerlinNoise2D;
import com.quameto.world.RoadTheme;
import com.quameto.world.RoadTier;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gestor de paletas de bloques para estructuras de carreteras elegantes y naturales.
 * Selecciona materiales adecuados (cemento, adoquines, arena, grava, tierra, madera, etc.)
 * en base al bioma local utilizando el muestreo espacial intra-chunk.
 */
public class RoadBlockPalette {

    /**
     * Keyed by the raw configured id string, so ids differing only in case or whitespace are
     * cached separately. Holds the fallback too, so an id that first failed keeps its fallback
     * until clearCache runs.
     */
    private static final Map<String, BlockState> BLOCK_CACHE = new ConcurrentHashMap<>();

    /**
     * Obtiene la clave de categoría (Ej: "desert", "plains", "taiga", "badlands", "savanna", "jungle", "swamp")
     * asociada a un holder de bioma específico.
     *
     * @param biomeHolder El holder del bioma de muestreo.
     * @return La clave simplificada del bioma.
     */
    public static String getBiomeCategoryKey(Holder<Biome> biomeHolder) {
        if (biomeHolder == null) return "plains";
        
        // 1. Evaluar vía BiomeTags para compatibilidad masiva con modpacks
        if (biomeHolder.is(BiomeTags.IS_BADLANDS)) return "badlands";
        // Tags are checked before the id path, so a biome tagged savanna whose path also contains
        // "desert" still maps to "savanna".
        if (biomeHolder.is(BiomeTags.IS_SAVANNA)) return "savanna";
        if (biomeHolder.is(BiomeTags.IS_JUNGLE)) return "jungle";
        if (biomeHolder.is(BiomeTags.IS_TAIGA)) return "taiga";
        
        // 2. Evaluar vía coincidencia de ID de recurso (fallback) para biomas especiales
        ResourceLocation loc = biomeHolder.unwrapKey().map(ResourceKey::location).orElse(null);
        if (loc != null) {
            String path = loc.getPath().toLowerCase(Locale.ROOT);
            // Only the id path is matched, never the namespace; "desert" is checked first, so a
            // path holding both "desert" and "jungle" gives "desert".
            if (path.contains("desert")) return "desert";
            if (path.contains("badlands") || path.contains("mesa")) return "badlands";
            if (path.contains("savanna")) return "savanna";
            if (path.contains("jungle") || path.contains("bamboo")) return "jungle";
            if (path.contains("swamp") || path.contains("mangrove")) return "swamp";
            // Broad substrings such as "ice" or "grove" also match unrelated ids that contain
            // them; any match sends the biome to "taiga".
            if (path.contains("taiga") || path.contains("snow") || path.contains("frozen") || 
                path.contains("ice") || path.contains("tundra") || path.contains("grove") || 
                path.contains("peaks") || path.contains("slopes")) return "taiga";
        }
        
        // Reached for a null holder's sibling cases too: unkeyed holders and unmatched paths all
        // fall back to "plains".
        return "plains";
    }

    /**
     * Obtiene la categoría de bioma sampleando un desplazamiento basado en ruido de Perlin 
     * dentro de un rango de 8 bloques en todas las direcciones para suavizar las fronteras
     * de biomas. Si el punto cae en río u océano, busca el bioma terrestre más cercano.
     *
     * @param level El nivel de mundo de generación.
     * @param x Coordenada X del bloque.
     * @param z Coordenada Z del bloque.
     * @return Clave de bioma.
     */
    public static String getSampledBiomeCategory(WorldGenLevel level, int x, int z) {
        if (level == null) return "plains";
        try {
            // Sampleo ruídico suave con un radio máximo de 8 bloques
            double pNoise = PerlinNoise2D.noise(x, z, 0.05);
            // Assuming noise in [0,1], (n - 0.5) * 16 spans -8..8; for example n = 0.81 gives
            // round(4.96) = 5 blocks of offset.
            int offsetX = (int) Math.round((pNoise - 0.5) * 16.0);
            // The +523 shift decorrelates the Z offset from the X offset so the sample point does
            // not drift along a diagonal only.
            int offsetZ = (int) Math.round((PerlinNoise2D.noise(x + 523, z + 523, 0.05) - 0.5) * 16.0);

            // Y is fixed at 64, so the biome is read at that height regardless of the road's real
            // elevation.
            BlockPos samplePos = new BlockPos(x + offsetX, 64, z + offsetZ);
            Holder<Biome> biomeHolder = level.getBiome(samplePos);
            
            // Fallback local si el coordinado propuesto cae justo en el mar/río
            if (biomeHolder.is(BiomeTags.IS_RIVER) || biomeHolder.is(BiomeTags.IS_OCEAN)) {
                // Probes rings at 16, 32 and 48 blocks in the four axis directions (12 lookups at
                // most); the first land hit wins, in +X, -X, +Z, -Z order.
                for (int radius = 16; radius <= 48; radius += 16) {
                    int[][] dirs = {{radius, 0}, {-radius, 0}, {0, radius}, {0, -radius}};
                    for (int[] d : dirs) {
                        // Probes are measured from the original point, not from the jittered
                        // sample position.
                        Holder<Biome> neighbor = level.getBiome(new BlockPos(x + d[0], 64, z + d[1]));
                        if (!neighbor.is(BiomeTags.IS_RIVER) && !neighbor.is(BiomeTags.IS_OCEAN)) {
                            return getBiomeCategoryKey(neighbor);
                        }
                    }
                }
            }
            // If every probe is also water, the river or ocean holder itself is classified,
            // usually ending as "plains".
            return getBiomeCategoryKey(biomeHolder);
        } catch (Exception ignored) {}
        // Any exception during sampling is swallowed and the road falls back to the plains
        // palette.
        return "plains";
    }

    /**
     * Obtiene el bloque apropiado para colocar en una posición específica dentro del bounding box,
     * tomando en consideración el nivel del mundo para el muestreo de bioma, tier de calidad,
     * distancia radial desde el eje central y ruido suave para la variación.
     *
     * @param level El nivel de generación del mundo.
     * @param tier  El tier de calidad de la carretera.
     * @param x     Coordenada X del bloque.
     * @param z     Coordenada Z del bloque.
     * @param distFromCenter Distancia desde el eje de la carretera (0 es el centro).
     * @param halfWidth      La mitad del ancho actual del segmento de carretera.
     * @return El BlockState seleccionado, o null si se debe conservar el terreno natural en el borde.
     */
    public static BlockState getBlockFor(WorldGenLevel level, RoadTier tier, int x, int z, double distFromCenter, double halfWidth) {
        double noise = PerlinNoise2D.noise(x, z, 0.18);
        String biomeKey = getSampledBiomeCategory(level, x, z);

        // --- 1. Bordes y Borde exterior (Curb) ---
        if (distFromCenter > halfWidth - 0.7) {
            if (tier == RoadTier.PAVED) {
                // Bordillo sólido de tono gris oscuro / piedra para carreteras asfaltadas
                RoadTheme.BiomePalette bp = RotaConfig.get().theme.getBiomePalette(biomeKey);
                String curbId = (bp != null && bp.curbBlock != null && !bp.curbBlock.isBlank()) ? bp.curbBlock : "minecraft:stone_bricks";
                BlockState curbState = resolveBlockState(curbId, Blocks.STONE_BRICKS.defaultBlockState());
                return ensureSolidBlock(curbState, curbId, Blocks.STONE_BRICKS.defaultBlockState());
            } else {
                // Transición orgánica ruidosa hacia el diámetro extremo (evita carreteras pixeladas abruptas)
                if (noise < 0.35) {
                    // Returning null tells the caller to leave the existing block; only non-paved
                    // tiers do this, so paved curbs are always solid.
                    return null; // Respetar la vegetación/tierra original del bioma
                }
                return noise > 0.65 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.DIRT_PATH.defaultBlockState();
            }
        }

        // --- 2. Superficie Central ---
        // Obtener el bioma exacto en este punto para compararlo con el bioma muestreado
        String directKey = null;
        if (level != null) {
            directKey = getBiomeCategoryKey(level.getBiome(new BlockPos(x, 64, z)));
        }

        // Mezcla ruidosa entre el bioma muestreado y el bioma exacto en las fronteras
        if (directKey != null && !directKey.equals(biomeKey)) {
            double blendNoise = PerlinNoise2D.noise(x, z, 0.12);
            if (blendNoise > 0.5) {
                biomeKey = directKey; // Rompemos la frontera de muestreo si el bloque está fuera del bioma base
            }
        }

        List<String> palette = RotaConfig.get().theme.getBlocksForBiomeAndTier(biomeKey, tier);
        if (palette == null || palette.isEmpty()) {
            // Sin paleta específica del bioma: usar la paleta general del tier
            palette = RotaConfig.get().theme.getBlocksForTier(tier);
        }
        // Assumes getBlocksForTier never returns null; a null here would throw.
        if (palette.isEmpty()) {
            return getDefaultFallback(tier);
        }

        // Noise maps linearly onto palette slots; with 3 entries, noise 0.5 picks index 1. The
        // clamp covers noise of exactly 1.0.
        int index = (int) (noise * palette.size());
        if (index >= palette.size()) index = palette.size() - 1;

        String blockId = palette.get(index);
        BlockState state = resolveBlockState(blockId, getDefaultFallback(tier));
        // Palette entries may name slabs; these are promoted to full blocks so the surface has no
        // half-height holes.
        return ensureSolidBlock(state, blockId, getDefaultFallback(tier));
    }

    /**
     * Firma alternativa para compatibilidad con las llamadas antiguas que no incluyen level.
     */
    public static BlockState getBlockFor(RoadTier tier, int x, int z, double distFromCenter, double halfWidth) {
        return getBlockFor(null, tier, x, z, distFromCenter, halfWidth);
    }

    /**
     * Obtiene y resuelve el tipo de losa / media carretera respetando la configuración
     * del bioma en el tema visual. Garantiza consistencia en modpacks utilizando resolveBlockState.
     *
     * @param level El nivel de generación del mundo.
     * @param tier  El tier de calidad de la carretera.
     * @param x     Coordenada X del bloque.
     * @param z     Coordenada Z del bloque.
     * @return El BlockState del slab a colocar.
     */
    public static BlockState getSlabFor(WorldGenLevel level, RoadTier tier, int x, int z) {
        String biomeKey = getSampledBiomeCategory(level, x, z);
        String slabId = RotaConfig.get().theme.getSlabForBiomeAndTier(biomeKey, tier);
        // Unlike getBlockFor, the result is deliberately not passed through ensureSolidBlock,
        // since a slab is wanted here.
        return resolveBlockState(slabId, getDefaultSlabFallback(tier));
    }

    /**
     * Asegura que un BlockState de losa o bloque sea un bloque sólido válido y completo.
     * Si el estado resultante o el identificador de configuración termina en "_slab", lo convierte
     * automáticamente a su contraparte de bloque completo (ej. "minecraft:oak_slab" -> "minecraft:oak_planks").
     * Si no se puede convertir, retorna el fallback si es sólido, o ladrillos de piedra por defecto.
     */
    public static BlockState ensureSolidBlock(BlockState state, String blockId, BlockState fallback) {
        // A block counts as a slab either by its configured id or by its resolved class, so modded
        // slabs with other names are still caught.
        boolean isSlab = (blockId != null && blockId.toLowerCase(Locale.ROOT).endsWith("_slab")) ||
                         (state != null && state.getBlock() instanceof SlabBlock);
        
        if (!isSlab && state != null && !state.isAir()) {
            return state; // Bloque ya sólido
        }

        if (blockId != null && !blockId.isBlank()) {
            String solidId = convertSlabToSolidId(blockId);
            // Only a changed id is resolved, which avoids looking up the same slab again.
            if (!solidId.equalsIgnoreCase(blockId)) {
                BlockState converted = resolveBlockState(solidId, null);
                if (converted != null && !converted.isAir() && !(converted.getBlock() instanceof SlabBlock)) {
                    return converted;
                }
            }
        }

        // Second attempt uses the registry name of the resolved block, which can differ from the
        // configured id, for example when the id fell back.
        if (state != null && state.getBlock() instanceof SlabBlock) {
            try {
                ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                if (key != null) {
                    String solidKey = convertSlabToSolidId(key.toString());
                    if (!solidKey.equalsIgnoreCase(key.toString())) {
                        BlockState converted = resolveBlockState(solidKey, null);
                        if (converted != null && !converted.isAir() && !(converted.getBlock() instanceof SlabBlock)) {
                            return converted;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        if (fallback != null && !fallback.isAir() && !(fallback.getBlock() instanceof SlabBlock)) {
            return fallback;
        }

        // Last resort when even the fallback is a slab or air, so the method never returns null or
        // air.
        return Blocks.STONE_BRICKS.defaultBlockState();
    }

    /**
     * Convierte inteligentemente cualquier identificador de Slab (ej: "minecraft:oak_slab")
     * a su contraparte sólida completa más cercana (ej: "minecraft:oak_planks").
     */
    public static String convertSlabToSolidId(String slabId) {
        if (slabId == null) return "minecraft:stone_bricks";
        String clean = slabId.toLowerCase(Locale.ROOT).trim();
        if (!clean.endsWith("_slab")) return clean;

        // Eliminar el sufijo _slab
        if (clean.endsWith("brick_slab")) {
            // Vanilla naming pairs "stone_brick_slab" with "stone_bricks" and "brick_slab" with
            // "bricks", so the singular "brick" must become plural.
            return clean.replace("brick_slab", "bricks");
        }
        if (clean.endsWith("_tile_slab")) {
            return clean.replace("_tile_slab", "_tiles");
        }
        // Wood slabs map to planks: "minecraft:oak_slab" becomes "minecraft:oak_planks".
        if (clean.matches(".*(oak|spruce|birch|jungle|acacia|dark_oak|mangrove|cherry|bamboo|crimson|warped)_slab")) {
            return clean.replace("_slab", "_planks");
        }
        if (clean.endsWith("purpur_slab")) {
            return clean.replace("purpur_slab", "purpur_block");
        }
        // Smooth quartz is excluded because its full block is "smooth_quartz", which the generic
        // suffix strip below produces.
        if (clean.endsWith("quartz_slab") && !clean.endsWith("smooth_quartz_slab")) {
            return clean.replace("quartz_slab", "quartz_block");
        }
        // Generic rule just drops the suffix: "cobblestone_slab" becomes "cobblestone". Ids with
        // no such block resolve to air later and are rejected by the caller.
        return clean.substring(0, clean.length() - "_slab".length());
    }

    /**
     * Resuelve un identificador de bloque de forma segura y con caché.
     * Esto asegura compatibilidad transparente con modpacks grandes y no cuelga la generación por id no registrado.
     */
    public static BlockState resolveBlockState(String blockId, BlockState fallback) {
        if (blockId == null || blockId.isBlank()) {
            // Air is returned when no fallback is given, so callers passing null must check isAir.
            return fallback != null ? fallback : Blocks.AIR.defaultBlockState();
        }
        BlockState safeFallback = (fallback != null) ? fallback : Blocks.AIR.defaultBlockState();
        // The fallback is cached with the id, so a later call for the same id with a different
        // fallback still gets the first one.
        return BLOCK_CACHE.computeIfAbsent(blockId, id -> {
            try {
                ResourceLocation loc = ResourceLocation.parse(id);
                Block block = BuiltInRegistries.BLOCK.get(loc);
                // An unknown id resolves to air in the block registry, which is why air is treated
                // as "not found".
                if (block == null || block == Blocks.AIR) {
                    return safeFallback;
                }
                return block.defaultBlockState();
            } catch (Exception e) {
                return safeFallback;
            }
        });
    }

    private static BlockState getDefaultFallback(RoadTier tier) {
        return switch (tier) {
            case PAVED -> Blocks.STONE_BRICKS.defaultBlockState();
            case RURAL -> Blocks.DIRT_PATH.defaultBlockState();
            case TRAIL -> Blocks.COARSE_DIRT.defaultBlockState();
        };
    }

    private static BlockState getDefaultSlabFallback(RoadTier tier) {
        return switch (tier) {
            case PAVED -> Blocks.STONE_BRICK_SLAB.defaultBlockState();
            case RURAL -> Blocks.COBBLESTONE_SLAB.defaultBlockState();
            case TRAIL -> Blocks.OAK_SLAB.defaultBlockState();
        };
    }

    /**
     * Must be called when the config or registries change, or stale states and stored fallbacks
     * stay in use.
     */
    public static void clearCache() {
        BLOCK_CACHE.clear();
    }
}
