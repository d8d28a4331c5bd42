/*
 * Holds the configurable block choices for village roads: global block lists and slabs per road
 * tier, canteiro lists per tier, custom variants, and a map of per-biome palettes. The constructor
 * seeds seven default palettes. Lookups by biome go through getBiomePalette, which restores
 * missing defaults and otherwise falls back to the "plains" entry. The biome-and-tier getters then
 * prefer the palette's list or slab and fall back to the global per-tier values when those are
 * empty or blank. Setters copy incoming lists, while getMutableBlocksForTier, the canteiro getters
 * and the biome-and-tier getters return live lists.
 */
package com.quameto.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Representa o tema de blocos de estrada para aldeias.
 * Suporta paletas por bioma, tiers, canteiros, variantes customizadas e materiais de pontes.
 */
public class RoadTheme {

    /**
     * Global paved list, used only when a biome palette's paved list is empty. restoreDefaults
     * repeats these literal values, so a change here must be mirrored there.
     */
    public List<String> pavedBlocks = new ArrayList<>(List.of(
            "minecraft:stone_bricks", "minecraft:mossy_stone_bricks",
            "minecraft:cobblestone", "minecraft:cracked_stone_bricks"
    ));
    public List<String> ruralBlocks = new ArrayList<>(List.of(
            "minecraft:dirt_path", "minecraft:gravel", "minecraft:coarse_dirt"
    ));
    public List<String> trailBlocks = new ArrayList<>(List.of(
            "minecraft:dirt_path", "minecraft:coarse_dirt", "minecraft:podzol"
    ));

    /**
     * Global slabs per tier; getSlabForTier substitutes these same literals whenever a field is
     * null or blank.
     */
    public String pavedSlab = "minecraft:stone_brick_slab";
    public String ruralSlab = "minecraft:cobblestone_slab";
    public String trailSlab = "minecraft:oak_slab";

    /**
     * Canteiro lists start empty and have no fallback in this class, so an empty list is returned
     * as is.
     */
    public List<String> pavedCanteiroGround = new ArrayList<>();
    public List<String> pavedCanteiroElevated = new ArrayList<>();
    public List<String> ruralCanteiroGround = new ArrayList<>();
    public List<String> ruralCanteiroElevated = new ArrayList<>();
    public List<String> trailCanteiroGround = new ArrayList<>();
    public List<String> trailCanteiroElevated = new ArrayList<>();

    /**
     * Searched by id in getCustomVariant. With duplicate ids the first match wins there, but
     * removeCustomVariant drops every match.
     */
    public List<CustomThemeVariant> customVariants = new ArrayList<>();

    // Paletas por bioma
    public Map<String, BiomePalette> biomePalettes = new LinkedHashMap<>();

    /**
     * Every instance starts with the seven default palettes; getBiomePalette relies on this by
     * building a throwaway RoadTheme to read the defaults.
     */
    public RoadTheme() {
        initDefaultBiomePalettes();
    }

    /**
     * The map is created if null, then each default is written with put, so calling this on a
     * populated map overwrites edits to these seven keys and keeps any other keys. LinkedHashMap
     * keeps the insertion order plains, savanna, desert, badlands, taiga, swamp, jungle.
     * Constructor arguments run id, display name, paved, rural and trail lists, the three tier
     * slabs, then curb, bridge deck, bridge slab, border, railing and pillar.
     */
    public void initDefaultBiomePalettes() {
        if (biomePalettes == null) {
            biomePalettes = new LinkedHashMap<>();
        }

        // Planícies / Florestas / Prado
        biomePalettes.put("plains", new BiomePalette(
                "plains", "Plan\u00edcies / Florestas / Prado",
                List.of("minecraft:stone_bricks", "minecraft:stone", "minecraft:andesite", "minecraft:cobblestone"),
                List.of("minecraft:dirt_path", "minecraft:cobblestone", "minecraft:gravel", "minecraft:andesite"),
                List.of("minecraft:dirt_path", "minecraft:coarse_dirt", "minecraft:podzol"),
                "minecraft:stone_brick_slab", "minecraft:cobblestone_slab", "minecraft:oak_slab",
                "minecraft:stone_bricks", "minecraft:oak_planks", "minecraft:oak_slab", "minecraft:oak_log", "minecraft:oak_fence", "minecraft:oak_log"
        ));

        // Savana
        biomePalettes.put("savanna", new BiomePalette(
                "savanna", "Savana",
                List.of("minecraft:terracotta", "minecraft:cobblestone", "minecraft:stone", "minecraft:dirt_path"),
                List.of("minecraft:dirt_path", "minecraft:terracotta", "minecraft:cobblestone", "minecraft:coarse_dirt"),
                List.of("minecraft:dirt_path", "minecraft:coarse_dirt", "minecraft:terracotta"),
                "minecraft:cobblestone_slab", "minecraft:cobblestone_slab", "minecraft:acacia_slab",
                "minecraft:terracotta", "minecraft:acacia_planks", "minecraft:acacia_slab", "minecraft:acacia_log", "minecraft:acacia_fence", "minecraft:acacia_log"
        ));

        // Deserto / Badlands
        biomePalettes.put("desert", new BiomePalette(
                "desert", "Deserto",
                List.of("minecraft:smooth_sandstone", "minecraft:cut_sandstone", "minecraft:sandstone", "minecraft:packed_mud"),
                List.of("minecraft:smooth_sandstone", "minecraft:sandstone", "minecraft:cut_sandstone", "minecraft:packed_mud"),
                List.of("minecraft:sandstone", "minecraft:smooth_sandstone", "minecraft:coarse_dirt"),
                "minecraft:smooth_sandstone_slab", "minecraft:sandstone_slab", "minecraft:birch_slab",
                "minecraft:cut_sandstone", "minecraft:cut_sandstone", "minecraft:cut_sandstone_slab", "minecraft:smooth_sandstone", "minecraft:sandstone_wall", "minecraft:smooth_sandstone"
        ));
        // Badlands has its own key, so a "badlands" lookup resolves here and not to the desert
        // entry.
        biomePalettes.put("badlands", new BiomePalette(
                "badlands", "Badlands / Mesa",
                List.of("minecraft:red_terracotta", "minecraft:orange_terracotta", "minecraft:red_sandstone", "minecraft:red_sand"),
                List.of("minecraft:red_terracotta", "minecraft:red_sandstone", "minecraft:orange_terracotta", "minecraft:dirt_path"),
                List.of("minecraft:red_sandstone", "minecraft:red_terracotta", "minecraft:coarse_dirt"),
                "minecraft:red_sandstone_slab", "minecraft:red_sandstone_slab", "minecraft:dark_oak_slab",
                "minecraft:red_sandstone", "minecraft:dark_oak_planks", "minecraft:dark_oak_slab", "minecraft:dark_oak_log", "minecraft:dark_oak_fence", "minecraft:dark_oak_log"
        ));

        // Taiga / Neve / Tundra
        biomePalettes.put("taiga", new BiomePalette(
                "taiga", "Taiga / Neve / Tundra",
                List.of("minecraft:deepslate_bricks", "minecraft:cobbled_deepslate", "minecraft:mossy_cobblestone", "minecraft:cobblestone", "minecraft:stone_bricks"),
                List.of("minecraft:cobblestone", "minecraft:mossy_cobblestone", "minecraft:gravel", "minecraft:dirt_path"),
                List.of("minecraft:dirt_path", "minecraft:podzol", "minecraft:coarse_dirt", "minecraft:gravel"),
                "minecraft:deepslate_brick_slab", "minecraft:cobblestone_slab", "minecraft:spruce_slab",
                "minecraft:deepslate_bricks", "minecraft:spruce_planks", "minecraft:spruce_slab", "minecraft:spruce_log", "minecraft:spruce_fence", "minecraft:spruce_log"
        ));

        // Pântano / Mangue
        biomePalettes.put("swamp", new BiomePalette(
                "swamp", "P\u00e2ntano / Mangue",
                List.of("minecraft:mud_bricks", "minecraft:mossy_stone_bricks", "minecraft:mossy_cobblestone", "minecraft:packed_mud"),
                List.of("minecraft:packed_mud", "minecraft:mud_bricks", "minecraft:mossy_cobblestone", "minecraft:dirt_path"),
                List.of("minecraft:dirt_path", "minecraft:packed_mud", "minecraft:coarse_dirt"),
                "minecraft:mud_brick_slab", "minecraft:mud_brick_slab", "minecraft:mangrove_slab",
                "minecraft:mud_bricks", "minecraft:mangrove_planks", "minecraft:mangrove_slab", "minecraft:mangrove_log", "minecraft:mangrove_fence", "minecraft:mangrove_log"
        ));

        // Selva
        biomePalettes.put("jungle", new BiomePalette(
                "jungle", "Selva",
                List.of("minecraft:mossy_stone_bricks", "minecraft:mossy_cobblestone", "minecraft:stone_bricks", "minecraft:cobblestone"),
                List.of("minecraft:mossy_cobblestone", "minecraft:dirt_path", "minecraft:cobblestone", "minecraft:coarse_dirt"),
                List.of("minecraft:dirt_path", "minecraft:podzol", "minecraft:coarse_dirt", "minecraft:mossy_cobblestone"),
                "minecraft:mossy_stone_brick_slab", "minecraft:mossy_cobblestone_slab", "minecraft:jungle_slab",
                "minecraft:mossy_stone_bricks", "minecraft:jungle_planks", "minecraft:jungle_slab", "minecraft:jungle_log", "minecraft:jungle_fence", "minecraft:jungle_log"
        ));
    }

    /**
     * Retorna a paleta de um bioma específico, com fallback para "plains".
     */
    public BiomePalette getBiomePalette(String biomeKey) {
        // A null or emptied map is reseeded in full before any lookup, so the get below never runs
        // on null.
        if (biomePalettes == null || biomePalettes.isEmpty()) {
            initDefaultBiomePalettes();
        }
        // A miss is filled in with putIfAbsent from a freshly built default set. Deleted defaults
        // come back, and edited entries stay untouched. Example: after removing "desert", a lookup
        // of "desert" puts the default back and returns it. An unknown key such as "ocean" is
        // still absent after the refill, and it builds a new RoadTheme on every such call.
        BiomePalette bp = biomePalettes.get(biomeKey);
        if (bp == null) {
            // Repõe só as paletas padrão que faltam no mapa, sem sobrescrever as editadas.
            new RoadTheme().biomePalettes.forEach(biomePalettes::putIfAbsent);
            bp = biomePalettes.get(biomeKey);
        }
        // An unknown key yields the "plains" palette. Because the refill above restores "plains"
        // if it was removed, this is non-null unless a null value was stored under that key.
        return (bp != null) ? bp : biomePalettes.get("plains");
    }

    /**
     * Retorna os blocos de pavimento para um bioma + tier específico.
     * Se o bioma não tiver blocos para esse tier, faz fallback para os blocos globais.
     */
    public List<String> getBlocksForBiomeAndTier(String biomeKey, RoadTier tier) {
        // getBiomePalette already falls back to "plains", so this null check only matters if that
        // entry itself maps to null.
        BiomePalette bp = getBiomePalette(biomeKey);
        if (bp != null) {
            // A switch on a null enum throws NullPointerException, so tier must not be null here
            // or in any other tier switch in this class.
            List<String> biomeBlocks = switch (tier) {
                case PAVED -> bp.pavedBlocks;
                case RURAL -> bp.ruralBlocks;
                case TRAIL -> bp.trailBlocks;
            };
            // An empty or null biome list defers to the global tier list. Example: a swamp palette
            // with its trailBlocks cleared returns an unmodifiable view of the global trailBlocks.
            if (biomeBlocks != null && !biomeBlocks.isEmpty()) {
                // The palette's own list is returned live and modifiable, unlike the fallback,
                // which is an unmodifiable view.
                return biomeBlocks;
            }
        }
        // Fallback para blocos globais
        return getBlocksForTier(tier);
    }

    /**
     * Retorna a slab para um bioma + tier específico.
     * Se o bioma não tiver slab definida, faz fallback para a slab global.
     */
    public String getSlabForBiomeAndTier(String biomeKey, RoadTier tier) {
        BiomePalette bp = getBiomePalette(biomeKey);
        if (bp != null) {
            String biomeSlab = switch (tier) {
                case PAVED -> bp.pavedSlab;
                case RURAL -> bp.ruralSlab;
                case TRAIL -> bp.trailSlab;
            };
            // A blank slab such as "  " counts as missing and falls back just like null.
            if (biomeSlab != null && !biomeSlab.isBlank()) {
                return biomeSlab;
            }
        }
        // Fallback para slab global
        return getSlabForTier(tier);
    }

    /**
     * Views track later in-place edits to the field's list. After setBlocksForTier replaces the
     * field, an older view still points at the previous list.
     */
    public List<String> getBlocksForTier(RoadTier tier) {
        return switch (tier) {
            case PAVED -> Collections.unmodifiableList(pavedBlocks);
            case RURAL -> Collections.unmodifiableList(ruralBlocks);
            case TRAIL -> Collections.unmodifiableList(trailBlocks);
        };
    }

    /**
     * Each tier has a built-in slab, so the result is never null or blank even after
     * setSlabForTier stores one.
     */
    public String getSlabForTier(RoadTier tier) {
        return switch (tier) {
            case PAVED -> (pavedSlab != null && !pavedSlab.isBlank()) ? pavedSlab : "minecraft:stone_brick_slab";
            case RURAL -> (ruralSlab != null && !ruralSlab.isBlank()) ? ruralSlab : "minecraft:cobblestone_slab";
            case TRAIL -> (trailSlab != null && !trailSlab.isBlank()) ? trailSlab : "minecraft:oak_slab";
        };
    }

    /**
     * Returns the field itself, so callers edit the theme's list directly. A later
     * setBlocksForTier detaches any reference held from here.
     */
    public List<String> getMutableBlocksForTier(RoadTier tier) {
        return switch (tier) {
            case PAVED -> pavedBlocks;
            case RURAL -> ruralBlocks;
            case TRAIL -> trailBlocks;
        };
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the theme; a null list
     * throws from the ArrayList constructor.
     */
    public void setBlocksForTier(RoadTier tier, List<String> blocks) {
        switch (tier) {
            case PAVED -> pavedBlocks = new ArrayList<>(blocks);
            case RURAL -> ruralBlocks = new ArrayList<>(blocks);
            case TRAIL -> trailBlocks = new ArrayList<>(blocks);
        }
    }

    /**
     * Stored without checks; a null or blank value is tolerated because getSlabForTier substitutes
     * the default on read.
     */
    public void setSlabForTier(RoadTier tier, String slab) {
        switch (tier) {
            case PAVED -> pavedSlab = slab;
            case RURAL -> ruralSlab = slab;
            case TRAIL -> trailSlab = slab;
        }
    }

    // ==================== CANTEIRO (FLOWER BED) ====================

    public List<String> getCanteiroGroundForTier(RoadTier tier) {
        // Returns the live field, not a view, so callers can modify the canteiro list in place.
        return switch (tier) {
            case PAVED -> pavedCanteiroGround;
            case RURAL -> ruralCanteiroGround;
            case TRAIL -> trailCanteiroGround;
        };
    }

    /**
     * Copies the input, as setBlocksForTier does.
     */
    public void setCanteiroGroundForTier(RoadTier tier, List<String> blocks) {
        switch (tier) {
            case PAVED -> pavedCanteiroGround = new ArrayList<>(blocks);
            case RURAL -> ruralCanteiroGround = new ArrayList<>(blocks);
            case TRAIL -> trailCanteiroGround = new ArrayList<>(blocks);
        }
    }

    public List<String> getCanteiroElevatedForTier(RoadTier tier) {
        return switch (tier) {
            case PAVED -> pavedCanteiroElevated;
            case RURAL -> ruralCanteiroElevated;
            case TRAIL -> trailCanteiroElevated;
        };
    }

    public void setCanteiroElevatedForTier(RoadTier tier, List<String> blocks) {
        switch (tier) {
            case PAVED -> pavedCanteiroElevated = new ArrayList<>(blocks);
            case RURAL -> ruralCanteiroElevated = new ArrayList<>(blocks);
            case TRAIL -> trailCanteiroElevated = new ArrayList<>(blocks);
        }
    }

    /**
     * Resets only the global fields of one tier: blocks, slab and both canteiro lists. Biome
     * palettes and custom variants are left as they are.
     */
    public void restoreDefaults(RoadTier tier) {
        switch (tier) {
            case PAVED -> {
                pavedBlocks = new ArrayList<>(List.of("minecraft:stone_bricks", "minecraft:mossy_stone_bricks", "minecraft:cobblestone", "minecraft:cracked_stone_bricks"));
                pavedSlab = "minecraft:stone_brick_slab";
                pavedCanteiroGround = new ArrayList<>();
                pavedCanteiroElevated = new ArrayList<>();
            }
            case RURAL -> {
                ruralBlocks = new ArrayList<>(List.of("minecraft:dirt_path", "minecraft:gravel", "minecraft:coarse_dirt"));
                ruralSlab = "minecraft:cobblestone_slab";
                ruralCanteiroGround = new ArrayList<>();
                ruralCanteiroElevated = new ArrayList<>();
            }
            case TRAIL -> {
                trailBlocks = new ArrayList<>(List.of("minecraft:dirt_path", "minecraft:coarse_dirt", "minecraft:podzol"));
                trailSlab = "minecraft:oak_slab";
                trailCanteiroGround = new ArrayList<>();
                trailCanteiroElevated = new ArrayList<>();
            }
        }
    }

    /**
     * Linear scan comparing with id.equals. A null id or null list returns null instead of
     * throwing, and a variant whose own id is null never matches.
     */
    public CustomThemeVariant getCustomVariant(String id) {
        if (id == null || customVariants == null) return null;
        for (CustomThemeVariant v : customVariants) {
            if (id.equals(v.id)) return v;
        }
        return null;
    }

    /**
     * Removes all variants with an equal id, not just the first.
     */
    public void removeCustomVariant(String id) {
        if (id == null || customVariants == null) return;
        customVariants.removeIf(v -> id.equals(v.id));
    }

    /**
     * Variante customizada de tema.
     */
    public static class CustomThemeVariant {
        /**
         * Lookup key for getCustomVariant and removeCustomVariant; uniqueness is not enforced.
         */
        public String id;
        public String displayName;
        public RoadTier baseTier = RoadTier.PAVED;
        public String targetStructureTag = "";
        public List<String> roadBlocks = new ArrayList<>();
        public String slab = "minecraft:stone_brick_slab";
        public List<String> canteiroGround = new ArrayList<>();
        public List<String> canteiroElevated = new ArrayList<>();

        /**
         * Keeps the field defaults: PAVED tier, empty road and canteiro lists, stone brick slab.
         */
        public CustomThemeVariant() { }

        public CustomThemeVariant(String id, String displayName, RoadTier baseTier) {
            this.id = id;
            this.displayName = displayName;
            // A null tier becomes PAVED before the switch, so the switch never sees null. Each
            // tier then gets two starter road blocks and its matching slab.
            this.baseTier = (baseTier != null) ? baseTier : RoadTier.PAVED;
            switch (this.baseTier) {
                case PAVED -> {
                    roadBlocks = new ArrayList<>(List.of("minecraft:stone_bricks", "minecraft:cobblestone"));
                    slab = "minecraft:stone_brick_slab";
                }
                case RURAL -> {
                    roadBlocks = new ArrayList<>(List.of("minecraft:dirt_path", "minecraft:gravel"));
                    slab = "minecraft:cobblestone_slab";
                }
                case TRAIL -> {
                    roadBlocks = new ArrayList<>(List.of("minecraft:dirt_path", "minecraft:coarse_dirt"));
                    slab = "minecraft:oak_slab";
                }
            }
        }
    }

    // ============================================================
    // PALETA POR BIOMA
    // ============================================================

    /**
     * Paleta completa de blocos para um bioma específico.
     * Cada bioma define blocos para cada tier de estrada
     * e materiais para construções adjacentes (meio-fio e pontes).
     */
    public static class BiomePalette {
        public String id;
        public String displayName;

        // Blocos da estrada por tier
        public List<String> pavedBlocks = new ArrayList<>();
        public List<String> ruralBlocks = new ArrayList<>();
        public List<String> trailBlocks = new ArrayList<>();

        // Slabs por tier
        public String pavedSlab = "minecraft:stone_brick_slab";
        public String ruralSlab = "minecraft:cobblestone_slab";
        public String trailSlab = "minecraft:oak_slab";

        // Materiais para construções adjacentes à estrada
        public String curbBlock = "minecraft:stone_bricks";
        public String bridgeDeck = "minecraft:oak_planks";
        public String bridgeSlab = "minecraft:oak_slab";
        public String bridgeBorder = "minecraft:oak_log";
        public String bridgeRailing = "minecraft:oak_fence";
        public String bridgePillar = "minecraft:oak_log";

        /**
         * Leaves all three block lists empty, so the biome-and-tier getters fall back to the
         * global tier lists for such a palette until they are filled.
         */
        public BiomePalette() { }

        public BiomePalette(String id, String displayName,
                            List<String> paved, List<String> rural, List<String> trail,
                            String pavedSlab, String ruralSlab, String trailSlab,
                            String curbBlock, String bridgeDeck, String bridgeSlab,
                            String bridgeBorder, String bridgeRailing, String bridgePillar) {
            this.id = id;
            this.displayName = displayName;
            // Lists are copied into new ArrayLists, so immutable inputs such as List.of become
            // editable. A null list throws here.
            this.pavedBlocks = new ArrayList<>(paved);
            this.ruralBlocks = new ArrayList<>(rural);
            this.trailBlocks = new ArrayList<>(trail);
            this.pavedSlab = pavedSlab;
            this.ruralSlab = ruralSlab;
            this.trailSlab = trailSlab;
            this.curbBlock = curbBlock;
            this.bridgeDeck = bridgeDeck;
            this.bridgeSlab = bridgeSlab;
            this.bridgeBorder = bridgeBorder;
            this.bridgeRailing = bridgeRailing;
            this.bridgePillar = bridgePillar;
        }
    }
}
