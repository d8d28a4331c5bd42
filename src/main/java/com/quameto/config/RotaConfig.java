/*
 * Holds the mod's road-generation settings as one static instance that is read from and written to
 * a pretty-printed JSON file with Gson. Every get() first compares the file's modified time with
 * lastLoadedTime and calls load() when the file is newer, so hand edits take effect on the next
 * access. load() parses, validates and installs the file, or falls back to fresh defaults and
 * saves them. Pattern helpers sort structures into village or secondary and decide which blocks
 * may be cleared, using "#tag" entries or case-insensitive id substrings. validate() clamps
 * numbers into ranges and repairs null or empty fields, and restoreDefaultsForCategory resets one
 * group at a time and then validates.
 */
package com.quameto.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RotaConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/config");
    /**
     * Gson writes only non-static, non-transient fields, so LOGGER, GSON, instance and
     * lastLoadedTime never appear in the JSON; pretty printing puts one field per line so the file
     * can be edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "rota_roads.json";

    /**
     * Starts as a defaults object until load() replaces it, and load() swaps in a new object
     * rather than mutating this one.
     */
    private static RotaConfig instance = new RotaConfig();

    // ==========================================
    // Configurações de Tuning (Pathfinding & Construção)
    // ==========================================
    public double elevationPenalty = 1.5;
    /**
     * validate() keeps elevationPenalty within 0..10.0 and this within 0..5.0.
     */
    public double curvePenalty = 0.8;
    /**
     * Clamped to 5.0..100.0 by validate().
     */
    public double tunnelCostThreshold = 25.0;
    public boolean bridgePreference = true;
    /**
     * Clamped to 1..10; passed to the pathfinder together with the penalties.
     */
    public int minBlocksPerElevationStep = 2;
    public boolean useSlabsOnElevationChanges = true;
    /**
     * The tunnel values are clamped separately: depth 4..30, width 3..9, height 4..12.
     */
    public int tunnelDepthThreshold = 8;
    public int tunnelWidth = 5;
    public int tunnelHeight = 6;

    /**
     * Copies only five of the tuning fields into the pathfinder's parameter object; the slab flag
     * and the three tunnel sizes are read from this config directly wherever they are used.
     */
    public com.quameto.pathfinding.PathfindingParameters toPathfindingParams() {
        return new com.quameto.pathfinding.PathfindingParameters(
                elevationPenalty,
                curvePenalty,
                tunnelCostThreshold,
                bridgePreference,
                minBlocksPerElevationStep
        );
    }

    // ==========================================
    // Configurações de Estradas Principais (Vila a Vila)
    // ==========================================
    public boolean connectAtVillageBorder = true;
    /**
     * Clamped to 0..20.
     */
    public int villageBorderMargin = 3;
    /**
     * Clamped to 100..5000.
     */
    public int mainRoadMaxDistance = 900;
    /**
     * Clamped to 500..3000, so the default 800 passes unchanged.
     */
    public int initialWorldProspectingRadius = 800;
    /**
     * Of the four span and piece thresholds, validate() bounds only largeVillagePieceThreshold
     * (5..100); the others are used as loaded.
     */
    public int largeVillageSpanThreshold = 120;
    public int largeVillagePieceThreshold = 30;
    public int mediumVillageSpanThreshold = 60;
    public int mediumVillagePieceThreshold = 14;
    public boolean useHighestRelevanceForTier = true;
    /**
     * Clamped to 1..6.
     */
    public int maxRoadsPerVillage = 2;
    public boolean allowRoadLoops = false;
    public boolean mergeParallelRoads = true;
    public int roadSafetyRadius = 10;
    public int roadMergeRadius = 120;

    // ==========================================
    // Configurações de Final Game / Spawn
    // ==========================================
    public boolean connectWorldSpawn = true;
    /**
     * A null value read from JSON is reset to RURAL by validate().
     */
    public com.quameto.world.RoadTier worldSpawnRoadTier = com.quameto.world.RoadTier.RURAL;

    public boolean spawnInVillage = true;
    public boolean optimizeWorldSpawn = true;
    public int worldSpawnSearchRadius = 160;

    // ==========================================
    // Detecção de Estruturas (Filtros & Listas)
    // ==========================================
    public List<String> villageStructureTags = new ArrayList<>(List.of(
            "#minecraft:village",
            "#ctov:village",
            "#towns_and_towers:village",

            "minecraft:village_plains",
            "minecraft:village_desert",
            "minecraft:village_savanna",
            "minecraft:village_snowy",
            "minecraft:village_taiga",
            "village"
    ));

    public boolean secondaryRoadsEnabled = true;
    /**
     * Not range-checked by validate(), unlike the other chance fields.
     */
    public double secondaryRoadChance = 0.35;
    public boolean connectSecondaryToSecondary = false;
    /**
     * Clamped to 50..2000.
     */
    public int secondaryRoadMaxSearchRadius = 400;
    /**
     * A null value becomes TRAIL in validate().
     */
    public com.quameto.world.RoadTier secondaryRoadTier = com.quameto.world.RoadTier.TRAIL;

    /**
     * Plain entries are matched as substrings, so "tower" selects any structure whose id contains
     * "tower", not just one structure.
     */
    public List<String> secondaryStructureTags = new ArrayList<>(List.of(
            "minecraft:pillager_outpost",
            "minecraft:desert_pyramid",
            "minecraft:jungle_pyramid",
            "minecraft:witch_hut",
            "minecraft:swamp_hut",
            "minecraft:igloo",
            "minecraft:trail_ruins",
            "outpost",
            "tower",
            "temple",
            "mansion",
            "legendarydungeons"
    ));

    /**
     * Decides whether one pattern selects a structure. A leading "#" makes the rest a structure
     * tag that is checked on the holder; any other text is compared case-insensitively as a
     * substring of the full id or of its path. For example, "village" against
     * minecraft:village_plains finds "village" inside "minecraft:village_plains" and returns true.
     */
    public boolean matchesPattern(ResourceLocation id, Holder<Structure> holder, String pattern) {
        // Blank entries match nothing, so stray empty strings in a list are harmless.
        if (pattern == null || pattern.isBlank()) return false;
        String trimmed = pattern.trim();

        if (trimmed.startsWith("#")) {
            // Tag membership needs the holder, so with a null holder a "#" pattern can never
            // match.
            if (holder == null) return false;
            try {
                ResourceLocation tagLoc = ResourceLocation.parse(trimmed.substring(1));
                TagKey<Structure> tagKey = TagKey.create(Registries.STRUCTURE, tagLoc);
                return holder.is(tagKey);
            } catch (Exception ignored) {
                return false;
            }
        } else {
            if (id == null) return false;
            String idStr = id.toString().toLowerCase();
            String pathStr = id.getPath().toLowerCase();
            String pLower = trimmed.toLowerCase();

            // A namespaced pattern such as "minecraft:igloo" can only hit through the full id,
            // because the path "igloo" lacks the namespace; an unnamespaced pattern can hit
            // through either.
            return idStr.equals(pLower) || idStr.contains(pLower) || pathStr.contains(pLower);
        }
    }

    /**
     * Returns true at the first matching pattern, so entry order never changes the result; a null
     * list matches nothing.
     */
    public boolean isVillage(ResourceLocation id, Holder<Structure> holder) {
        if (this.villageStructureTags == null) return false;
        for (String pattern : this.villageStructureTags) {
            if (matchesPattern(id, holder, pattern)) return true;
        }
        return false;
    }

    /**
     * Same scan as isVillage, over the secondary list.
     */
    public boolean isSecondary(ResourceLocation id, Holder<Structure> holder) {
        if (this.secondaryStructureTags == null) return false;
        for (String pattern : this.secondaryStructureTags) {
            if (matchesPattern(id, holder, pattern)) return true;
        }
        return false;
    }

    /**
     * A structure matching both lists still just counts as monitored; callers that need the
     * category must call isVillage or isSecondary.
     */
    public boolean isStructureMonitored(ResourceLocation id, Holder<Structure> holder) {
        return isVillage(id, holder) || isSecondary(id, holder);
    }

    /**
     * Passes a null holder, so only plain id patterns can match here and every "#" entry is
     * skipped.
     */
    public boolean isStructureMonitored(ResourceLocation id) {
        return isStructureMonitored(id, null);
    }

    // ==========================================
    // Geração de Estradas & Construção
    // ==========================================
    public com.quameto.world.RoadTheme theme = new com.quameto.world.RoadTheme();

    /**
     * Each constant carries display text; Gson stores only the constant name, so the strings can
     * change without breaking saved files.
     */
    public enum RoadTransitionMode {
        MAJOR_HIERARCHY("Hierarquia da Maior Vila (Padrão)", "A via tronco inteira adota o nível da maior vila."),
        SMOOTH_TAPER("Afunilamento Suave (Transição Gradual)", "A via faz transição gradual e contínua de largura e materiais entre as duas vilas."),
        SPLIT_MEETING("Transição Meio a Meio (Orgânica)", "Cada vila inicia a via com seu tema e elas se encontram no meio do trajeto.");

        public final String displayName;
        public final String description;

        RoadTransitionMode(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
    }

    /**
     * A null or unrecognised value read from JSON ends up null and is reset to MAJOR_HIERARCHY by
     * validate().
     */
    public RoadTransitionMode roadTransitionMode = RoadTransitionMode.MAJOR_HIERARCHY;
    public boolean roadsideStructuresEnabled = false;
    public boolean automaticStructureSelection = true;
    /**
     * A null list is replaced with an empty one in validate().
     */
    public List<String> customStructurePools = new ArrayList<>();
    /**
     * Clamped to 50..2000.
     */
    public int minRoadLengthForClusters = 200;
    /**
     * Clamped to 0.0..1.0, like roadsideStructureDensity.
     */
    public double clusterSpawnChance = 0.4;
    /**
     * validate() clamps the minimum to 1..6 before raising the maximum to at least the minimum and
     * capping it at 8.
     */
    public int clusterMinSize = 1;
    public int clusterMaxSize = 3;
    public double roadsideStructureDensity = 0.35;

    /**
     * Width limits: paved 2..9, rural 2..7, trail 1..5.
     */
    public int pavedRoadWidth = 6;
    public int ruralRoadWidth = 4;
    public int trailWidth = 2;
    /**
     * Clamped to 1..6; bridgeElevationThreshold is clamped to 2..10 and foundationDepth to 1..15.
     */
    public int terrainModificationMargin = 2;
    public int bridgeElevationThreshold = 4;
    public int foundationDepth = 6;

    /**
     * Still serialized and still reset by the TERRAIN category even though it is marked
     * deprecated.
     */
    @Deprecated
    public boolean enableSettlementTerracing = false;
    public int settlementTerraceMargin = 3;

    /**
     * Neither this nor villageProtectionMargin is range-checked or reset by any category.
     */
    public int maxVillageBuildingElevationDelta = 8;
    public int villageProtectionMargin = 8;

    public List<String> clearableBlockTags = new ArrayList<>(List.of(
            "#minecraft:mineable/pickaxe",
            "#minecraft:mineable/shovel",
            "#minecraft:mineable/axe",
            "#minecraft:leaves",
            "#minecraft:dirt",
            "#minecraft:base_stone_overworld",
            "#minecraft:replaceable",
            "minecraft:water",
            "minecraft:snow",
            "minecraft:ice",
            "minecraft:vine",
            "minecraft:hanging_roots"
    ));

    /**
     * Each lighting mode that is null after loading is reset to RANDOM.
     */
    public com.quameto.world.gen.lighting.LightingMode pavedRoadLighting = com.quameto.world.gen.lighting.LightingMode.RANDOM;
    public com.quameto.world.gen.lighting.LightingMode ruralRoadLighting = com.quameto.world.gen.lighting.LightingMode.RANDOM;
    public com.quameto.world.gen.lighting.LightingMode trailRoadLighting = com.quameto.world.gen.lighting.LightingMode.RANDOM;
    /**
     * Clamped to 5..50.
     */
    public int lightingSpacing = 15;

    /**
     * Clamped to 1..8; the following thresholds are bounded to 1..10, 1..30, 5..100 and 10..200 in
     * the same order.
     */
    public int waterBridgeHeightAboveWater = 2;
    public int minWaterDepthForBridge = 2;
    public int minWaterWidthForBridge = 5;
    public int largeWaterBridgeThreshold = 20;
    /**
     * Reset with the LIGHTING category, not with the other water values under TERRAIN.
     */
    public int longWaterCrossingThreshold = 35;
    /**
     * Reset with the STRUCTURES category.
     */
    public boolean enableStructureProspecting = true;

    public boolean showProgressOnLoadingScreen = true;
    public InGameProgressDisplay inGameProgressDisplay = InGameProgressDisplay.OFF;

    /**
     * Checks run in a fixed order. Null and air are never clearable. Bedrock, barriers, end portal
     * frames and farm blocks (farmland, crops, composters and hay) are refused before the list is
     * read, so no pattern can allow them. After that, a block is clearable if any pattern matches.
     */
    public boolean isBlockClearable(BlockState state) {
        if (state == null || state.isAir()) return false;

        if (state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER) || state.is(Blocks.END_PORTAL_FRAME)) {
            return false;
        }

        if (state.is(Blocks.FARMLAND) || state.is(BlockTags.CROPS) || state.is(Blocks.COMPOSTER) || state.is(Blocks.HAY_BLOCK)) {
            return false;
        }

        // An empty or null list allows everything not refused above; validate() refills such a
        // list with the defaults, so this applies only to a list emptied since the last
        // validate().
        if (clearableBlockTags == null || clearableBlockTags.isEmpty()) return true;

        for (String pattern : clearableBlockTags) {
            if (matchesBlockPattern(state, pattern)) return true;
        }
        return false;
    }

    /**
     * Block version of matchesPattern: a "#" pattern is tested directly on the state, so no holder
     * is needed, and other patterns are matched against the block's registry id. For example, an
     * unnamespaced "ice" would match minecraft:packed_ice through its path "packed_ice".
     */
    public boolean matchesBlockPattern(BlockState state, String pattern) {
        if (pattern == null || pattern.isBlank()) return false;
        String trimmed = pattern.trim();

        if (trimmed.startsWith("#")) {
            try {
                ResourceLocation tagLoc = ResourceLocation.parse(trimmed.substring(1));
                TagKey<Block> tagKey = TagKey.create(Registries.BLOCK, tagLoc);
                return state.is(tagKey);
            } catch (Exception ignored) {
                return false;
            }
        } else {
            // The default block registry falls back to a default key, so the null check only
            // guards against an unexpected registry result.
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (blockId == null) return false;

            String idStr = blockId.toString().toLowerCase();
            String pathStr = blockId.getPath().toLowerCase();
            String pLower = trimmed.toLowerCase();

            return idStr.equals(pLower) || idStr.contains(pLower) || pathStr.contains(pLower);
        }
    }

    /**
     * Every call checks the file's timestamp, so reloads happen lazily on access rather than on a
     * timer.
     */
    public static RotaConfig get() {
        checkAutoReload();
        return instance;
    }

    /**
     * Stays 0 until a load succeeds or the defaults are written; while 0 the reload check never
     * fires, so a file that failed to parse is not reread in a loop.
     */
    private static long lastLoadedTime = 0;

    /**
     * Reloads only after a previous load or save set lastLoadedTime and the file is strictly
     * newer; for example, a load at mtime 1000 followed by an edit at 2000 triggers load(). Any
     * I/O error leaves the current instance in use.
     */
    private static void checkAutoReload() {
        try {
            Path path = getConfigPath();
            if (Files.exists(path)) {
                long modified = Files.getLastModifiedTime(path).toMillis();
                if (lastLoadedTime > 0 && modified > lastLoadedTime) {
                    LOGGER.info("Alteração manual detectada em {}. Recarregando configurações automaticamente...", path);
                    load();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Uses the loader's config directory when it is available; the Throwable catch also covers the
     * loader not being initialised, and the fallback is a "config" folder relative to the working
     * directory.
     */
    private static Path getConfigPath() {
        try {
            var configDir = FMLPaths.CONFIGDIR.get();
            if (configDir != null) {
                return configDir.resolve(FILE_NAME);
            }
        } catch (Throwable ignored) {
        }
        return Path.of("config", FILE_NAME);
    }

    /**
     * Installs the file's settings, or fresh defaults when the file is missing, empty or
     * unparsable; in that case the defaults are saved to the same path.
     */
    public static void load() {
        Path path = getConfigPath();
        if (Files.exists(path)) {
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                // Gson builds the object through the no-argument constructor, so keys missing from
                // the file keep their initializer values, while explicit JSON nulls become null
                // and are repaired by validate().
                RotaConfig loaded = GSON.fromJson(reader, RotaConfig.class);
                if (loaded != null) {
                    // validate() runs on the object after it is published, so another thread
                    // reading instance in between could see values that have not been clamped yet.
                    instance = loaded;
                    instance.validate();
                    // Stores the file's own modified time rather than the current time, so
                    // checkAutoReload compares two timestamps from the same source.
                    lastLoadedTime = Files.getLastModifiedTime(path).toMillis();
                    LOGGER.info("Configuração do Rota Roads carregada com sucesso a partir de {}", path);
                    return;
                }
            } catch (Exception e) {
                // Falls through to the defaults path below, which replaces instance and rewrites
                // the file.
                LOGGER.error("Falha ao ler o arquivo de configuração {}. Usando padrões.", path, e);
            }
        }

        instance = new RotaConfig();
        save();
        // The file just written holds good values, so the reload check starts from it and a
        // manual edit is picked up in this same run.
        try {
            // If save() failed and the file is still missing, this throws and lastLoadedTime keeps
            // its previous value.
            lastLoadedTime = Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the current instance in full; failures are logged and not rethrown, so callers cannot
     * tell whether the write succeeded.
     */
    public static void save() {
        Path path = getConfigPath();
        try {
            // getParent() is null for a bare file name, and in that case no directory is created.
            if (path.getParent() != null && !Files.exists(path.getParent())) {
                Files.createDirectories(path.getParent());
            }
            try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                GSON.toJson(instance, writer);
            }
            LOGGER.info("Configuração do Rota Roads salva em {}", path);
        } catch (IOException e) {
            LOGGER.error("Erro ao salvar o arquivo de configuração {}", path, e);
        }
    }

    /**
     * Clamps each bounded number into its range and replaces null enums, null objects and null or
     * empty lists with defaults. Fields without a check here are kept as loaded.
     */
    public void validate() {
        if (elevationPenalty < 0) elevationPenalty = 0;
        if (elevationPenalty > 10.0) elevationPenalty = 10.0;
        if (curvePenalty < 0) curvePenalty = 0;
        if (curvePenalty > 5.0) curvePenalty = 5.0;
        if (tunnelCostThreshold < 5.0) tunnelCostThreshold = 5.0;
        if (tunnelCostThreshold > 100.0) tunnelCostThreshold = 100.0;
        if (mainRoadMaxDistance < 100) mainRoadMaxDistance = 100;
        if (mainRoadMaxDistance > 5000) mainRoadMaxDistance = 5000;
        if (initialWorldProspectingRadius < 500) initialWorldProspectingRadius = 500;
        if (initialWorldProspectingRadius > 3000) initialWorldProspectingRadius = 3000;
        if (largeVillagePieceThreshold < 5) largeVillagePieceThreshold = 5;
        if (largeVillagePieceThreshold > 100) largeVillagePieceThreshold = 100;
        if (secondaryRoadMaxSearchRadius < 50) secondaryRoadMaxSearchRadius = 50;
        if (secondaryRoadMaxSearchRadius > 2000) secondaryRoadMaxSearchRadius = 2000;
        if (secondaryRoadTier == null) secondaryRoadTier = com.quameto.world.RoadTier.TRAIL;
        if (maxRoadsPerVillage < 1) maxRoadsPerVillage = 1;
        if (maxRoadsPerVillage > 6) maxRoadsPerVillage = 6;
        if (minRoadLengthForClusters < 50) minRoadLengthForClusters = 50;
        if (minRoadLengthForClusters > 2000) minRoadLengthForClusters = 2000;
        if (clusterSpawnChance < 0.0) clusterSpawnChance = 0.0;
        if (clusterSpawnChance > 1.0) clusterSpawnChance = 1.0;
        if (clusterMinSize < 1) clusterMinSize = 1;
        if (clusterMinSize > 6) clusterMinSize = 6;
        // Runs after clusterMinSize has been clamped; for example, a minimum of 6 and a maximum of
        // 2 give a maximum of 6, and the cap of 8 can never fall below a minimum of at most 6.
        if (clusterMaxSize < clusterMinSize) clusterMaxSize = clusterMinSize;
        if (clusterMaxSize > 8) clusterMaxSize = 8;
        if (customStructurePools == null) customStructurePools = new ArrayList<>();
        if (villageStructureTags == null || villageStructureTags.isEmpty()) {
            // Repeats the field initializer's entries, so changes to the defaults must be made in
            // both places.
            villageStructureTags = new ArrayList<>(List.of("#minecraft:village", "#ctov:village", "#towns_and_towers:village", "minecraft:village_plains", "minecraft:village_desert", "minecraft:village_savanna", "minecraft:village_snowy", "minecraft:village_taiga", "village"));
        }
        if (secondaryStructureTags == null || secondaryStructureTags.isEmpty()) {
            secondaryStructureTags = new ArrayList<>(List.of("minecraft:pillager_outpost", "minecraft:desert_pyramid", "minecraft:jungle_pyramid", "minecraft:witch_hut", "minecraft:swamp_hut", "minecraft:igloo", "minecraft:trail_ruins", "outpost", "tower", "temple", "mansion", "legendarydungeons"));
        }
        if (roadsideStructureDensity < 0.0) roadsideStructureDensity = 0.0;
        if (roadsideStructureDensity > 1.0) roadsideStructureDensity = 1.0;
        if (minBlocksPerElevationStep < 1) minBlocksPerElevationStep = 1;
        if (minBlocksPerElevationStep > 10) minBlocksPerElevationStep = 10;
        if (tunnelDepthThreshold < 4) tunnelDepthThreshold = 4;
        if (tunnelDepthThreshold > 30) tunnelDepthThreshold = 30;
        if (tunnelWidth < 3) tunnelWidth = 3;
        if (tunnelWidth > 9) tunnelWidth = 9;
        if (tunnelHeight < 4) tunnelHeight = 4;
        if (tunnelHeight > 12) tunnelHeight = 12;
        if (villageBorderMargin < 0) villageBorderMargin = 0;
        if (villageBorderMargin > 20) villageBorderMargin = 20;
        if (pavedRoadWidth < 2) pavedRoadWidth = 2;
        if (pavedRoadWidth > 9) pavedRoadWidth = 9;
        if (ruralRoadWidth < 2) ruralRoadWidth = 2;
        if (ruralRoadWidth > 7) ruralRoadWidth = 7;
        if (trailWidth < 1) trailWidth = 1;
        if (trailWidth > 5) trailWidth = 5;
        if (terrainModificationMargin < 1) terrainModificationMargin = 1;
        if (terrainModificationMargin > 6) terrainModificationMargin = 6;
        if (bridgeElevationThreshold < 2) bridgeElevationThreshold = 2;
        if (bridgeElevationThreshold > 10) bridgeElevationThreshold = 10;
        if (foundationDepth < 1) foundationDepth = 1;
        if (foundationDepth > 15) foundationDepth = 15;
        if (clearableBlockTags == null || clearableBlockTags.isEmpty()) {
            // Same entries as the clearableBlockTags initializer; refilling here also means
            // isBlockClearable's empty-list shortcut does not apply after validation.
            clearableBlockTags = new ArrayList<>(List.of(
                    "#minecraft:mineable/pickaxe",
                    "#minecraft:mineable/shovel",
                    "#minecraft:mineable/axe",
                    "#minecraft:leaves",
                    "#minecraft:dirt",
                    "#minecraft:base_stone_overworld",
                    "#minecraft:replaceable",
                    "minecraft:water",
                    "minecraft:snow",
                    "minecraft:ice",
                    "minecraft:vine",
                    "minecraft:hanging_roots"
            ));
        }

        if (worldSpawnRoadTier == null) worldSpawnRoadTier = com.quameto.world.RoadTier.RURAL;

        if (pavedRoadLighting == null) pavedRoadLighting = com.quameto.world.gen.lighting.LightingMode.RANDOM;
        if (ruralRoadLighting == null) ruralRoadLighting = com.quameto.world.gen.lighting.LightingMode.RANDOM;
        if (trailRoadLighting == null) trailRoadLighting = com.quameto.world.gen.lighting.LightingMode.RANDOM;
        if (lightingSpacing < 5) lightingSpacing = 5;
        if (lightingSpacing > 50) lightingSpacing = 50;

        if (waterBridgeHeightAboveWater < 1) waterBridgeHeightAboveWater = 1;
        if (waterBridgeHeightAboveWater > 8) waterBridgeHeightAboveWater = 8;

        if (minWaterDepthForBridge < 1) minWaterDepthForBridge = 1;
        if (minWaterDepthForBridge > 10) minWaterDepthForBridge = 10;

        if (minWaterWidthForBridge < 1) minWaterWidthForBridge = 1;
        if (minWaterWidthForBridge > 30) minWaterWidthForBridge = 30;

        if (largeWaterBridgeThreshold < 5) largeWaterBridgeThreshold = 5;
        if (largeWaterBridgeThreshold > 100) largeWaterBridgeThreshold = 100;
        if (longWaterCrossingThreshold < 10) longWaterCrossingThreshold = 10;
        if (longWaterCrossingThreshold > 200) longWaterCrossingThreshold = 200;

        if (inGameProgressDisplay == null) inGameProgressDisplay = InGameProgressDisplay.OFF;
        if (roadTransitionMode == null) roadTransitionMode = RoadTransitionMode.MAJOR_HIERARCHY;

        if (theme == null) theme = new com.quameto.world.RoadTheme();
    }

    /**
     * Copies one group of fields from a fresh defaults object; the name is compared
     * case-insensitively, and an unknown name changes nothing, though validate() still runs. The
     * pattern lists, customStructurePools, roadTransitionMode, roadsideStructureDensity and the
     * village protection values belong to no group and are never reset here.
     */
    public void restoreDefaultsForCategory(String categoryName) {
        if (categoryName == null) return;
        RotaConfig def = new RotaConfig();
        switch (categoryName.toUpperCase()) {
            case "PATHFINDING" -> {
                elevationPenalty = def.elevationPenalty;
                curvePenalty = def.curvePenalty;
                tunnelCostThreshold = def.tunnelCostThreshold;
                bridgePreference = def.bridgePreference;
                minBlocksPerElevationStep = def.minBlocksPerElevationStep;
                useSlabsOnElevationChanges = def.useSlabsOnElevationChanges;
                tunnelDepthThreshold = def.tunnelDepthThreshold;
                tunnelWidth = def.tunnelWidth;
                tunnelHeight = def.tunnelHeight;
            }
            case "MAIN_ROADS" -> {
                connectAtVillageBorder = def.connectAtVillageBorder;
                villageBorderMargin = def.villageBorderMargin;
                mainRoadMaxDistance = def.mainRoadMaxDistance;
                initialWorldProspectingRadius = def.initialWorldProspectingRadius;
                largeVillageSpanThreshold = def.largeVillageSpanThreshold;
                largeVillagePieceThreshold = def.largeVillagePieceThreshold;
                mediumVillageSpanThreshold = def.mediumVillageSpanThreshold;
                mediumVillagePieceThreshold = def.mediumVillagePieceThreshold;
                useHighestRelevanceForTier = def.useHighestRelevanceForTier;
                maxRoadsPerVillage = def.maxRoadsPerVillage;
                allowRoadLoops = def.allowRoadLoops;
                mergeParallelRoads = def.mergeParallelRoads;
                roadSafetyRadius = def.roadSafetyRadius;
                roadMergeRadius = def.roadMergeRadius;
                connectWorldSpawn = def.connectWorldSpawn;
                worldSpawnRoadTier = def.worldSpawnRoadTier;
                spawnInVillage = def.spawnInVillage;
                optimizeWorldSpawn = def.optimizeWorldSpawn;
                worldSpawnSearchRadius = def.worldSpawnSearchRadius;
            }
            case "SECONDARY_ROADS" -> {
                secondaryRoadsEnabled = def.secondaryRoadsEnabled;
                secondaryRoadChance = def.secondaryRoadChance;
                connectSecondaryToSecondary = def.connectSecondaryToSecondary;
                secondaryRoadMaxSearchRadius = def.secondaryRoadMaxSearchRadius;
                secondaryRoadTier = def.secondaryRoadTier;
            }
            case "THEMES" -> {
                // Builds a new theme instead of taking def.theme, which would be an equivalent
                // fresh object.
                theme = new com.quameto.world.RoadTheme();
            }
            case "STRUCTURES" -> {
                enableStructureProspecting = def.enableStructureProspecting;
                roadsideStructuresEnabled = def.roadsideStructuresEnabled;
                automaticStructureSelection = def.automaticStructureSelection;
                minRoadLengthForClusters = def.minRoadLengthForClusters;
                clusterSpawnChance = def.clusterSpawnChance;
                clusterMinSize = def.clusterMinSize;
                clusterMaxSize = def.clusterMaxSize;
            }
            case "TERRAIN" -> {
                pavedRoadWidth = def.pavedRoadWidth;
                ruralRoadWidth = def.ruralRoadWidth;
                trailWidth = def.trailWidth;
                terrainModificationMargin = def.terrainModificationMargin;
                bridgeElevationThreshold = def.bridgeElevationThreshold;
                foundationDepth = def.foundationDepth;
                waterBridgeHeightAboveWater = def.waterBridgeHeightAboveWater;
                minWaterDepthForBridge = def.minWaterDepthForBridge;
                minWaterWidthForBridge = def.minWaterWidthForBridge;
                largeWaterBridgeThreshold = def.largeWaterBridgeThreshold;
                enableSettlementTerracing = def.enableSettlementTerracing;
                settlementTerraceMargin = def.settlementTerraceMargin;
            }
            case "LIGHTING" -> {
                pavedRoadLighting = def.pavedRoadLighting;
                ruralRoadLighting = def.ruralRoadLighting;
                trailRoadLighting = def.trailRoadLighting;
                lightingSpacing = def.lightingSpacing;
                // The long-crossing threshold is grouped with lighting, not with the other water
                // values under TERRAIN.
                longWaterCrossingThreshold = def.longWaterCrossingThreshold;
            }
            case "UI" -> {
                showProgressOnLoadingScreen = def.showProgressOnLoadingScreen;
                inGameProgressDisplay = def.inGameProgressDisplay;
            }
        }
        // Re-runs the clamps over every field, not only the group that was reset; nothing is
        // saved, so callers must call save() to keep the change.
        validate();
    }
}
