/*
 * Provides an editor screen for the block palettes used to build roads. It works in one of three
 * modes, chosen by the constructor: a standard road tier stored in the config theme, a custom
 * theme variant, or a per-biome palette for one tier at a time. Each constructor copies the
 * current values into working lists and strings, and clicks change only those copies. saveAndClose
 * writes the copies back, drops the RoadBlockPalette cache, validates the config and saves it.
 * Layout fields computed in init are shared by render and mouseClicked, so every hit test repeats
 * the drawing arithmetic. render clears the hover fields each frame, the panels set them while
 * drawing, and renderActiveTooltips reads them last.
 */
package com.quameto.client.gui;

import com.quameto.config.RotaConfig;
import com.quameto.world.RoadTheme;
import com.quameto.world.RoadTier;
import com.quameto.world.gen.RoadBlockPalette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;

/**
 * ======================================================================
 *  TELA DE EDIÇÃO VISUAL DE PALETA – Catálogo + Barra de Pesquisa
 *  Catálogo Global Completo e Especialização por Bioma Nativo.
 * ======================================================================
 *
 * • Painel do Catálogo: Exibe todos os itens de blocos do registro global.
 * • Barra de Pesquisa: Filtra instantaneamente por nome, ID ou "@mod".
 * • Aba "Blocos de Pista": Escolha os blocos sólidos que formam o pavimento da estrada.
 * • Aba "Degraus": Configure a laje (slab) usada nas rampas de meio bloco.
 * • Aba "Canteiro Lateral": Blocos do piso lateral (nível da pista) e da margem elevada (+1 bloco).
 * • Customização por Bioma Nativo: Permite que cada bioma tenha sua própria pista,
 *   laje, meio-fio e blocos de pontes.
 */
public class RotaPaletteEditorScreen extends Screen {

    /** Abas do editor */
    public enum EditorTab {
        /**
         * The active tab decides which left-panel content is drawn, what a catalog click does, how
         * catalog slots are outlined and which reset the shared reset button performs.
         */
        ROAD_SURFACE("Blocos de Pista"),
        STEPS_SLAB("Degraus"),
        CANTEIRO("Canteiro Lateral");

        public final String label;
        EditorTab(String label) {
            this.label = label;
        }
    }

    /** Camadas do Canteiro Lateral */
    public enum CanteiroLayer {
        /**
         * Used only when no biome palette is being edited. It picks whether catalog clicks add to
         * workingCanteiroGround or to workingCanteiroElevated.
         */
        GROUND("Piso / Calçada"),
        ELEVATED("Margem (+1 Bloco)");

        public final String label;
        CanteiroLayer(String label) {
            this.label = label;
        }
    }

    /** Slots de infra-estrutura orgânica exclusivos para Biomas Nativos */
    public enum BiomeInfraSlot {
        /**
         * Declaration order fixes the slot grid: constant i goes to column i % 2 and row i / 2, so
         * the six constants fill three rows. renderBiomeInfraTab and mouseClicked both rely on
         * this.
         */
        CURB("Meio-Fio Sólido", "Borda externa sólida ao nível da pista plana (PROIBIDO lajes)"),
        BRIDGE_DECK("Ponte: Deck", "Piso sólido da ponte sobre rios e lagos (tábuas / pedras)"),
        BRIDGE_SLAB("Ponte: Laje", "Laje de transição e tabuleiro suave de pontes"),
        BRIDGE_BORDER("Ponte: Borda", "Vigas e troncos estruturais das margens da ponte"),
        BRIDGE_RAILING("Ponte: Guarda-Corpo", "Cercas ou muros de proteção lateral na ponte"),
        BRIDGE_PILLAR("Ponte: Pilares", "Pilares de sustentação verticais até o leito d'água");

        /**
         * The title is drawn on the slot and in tooltips. The description is shown under the grid
         * for the selected slot and in that slot's hover tooltip.
         */
        public final String title;
        public final String description;

        BiomeInfraSlot(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    /**
     * The screen that is reopened after both Save and Cancel.
     */
    private final Screen parentScreen;

    // ── Tier e variante customizada ────────────────────────────────────────────
    private RoadTier standardTier;
    /**
     * Non-null only in custom-variant mode. Together with biomePalette it selects one of the three
     * write-back paths in saveAndClose.
     */
    private final RoadTheme.CustomThemeVariant customVariant;
    /**
     * Shown in the header only outside biome mode. Biome mode shows the palette's own display name
     * instead.
     */
    private final String themeDisplayName;

    // Paleta de bioma em edição (null fora do modo bioma)
    private final RoadTheme.BiomePalette biomePalette;

    // ── Estado Ativo da Aba ────────────────────────────────────────────────────
    private EditorTab activeTab = EditorTab.ROAD_SURFACE;
    /**
     * These selections are not reset by init, so they survive rebuildWidgets when tabs or tiers
     * change.
     */
    private CanteiroLayer selectedCanteiroLayer = CanteiroLayer.GROUND;
    private BiomeInfraSlot selectedBiomeInfraSlot = BiomeInfraSlot.CURB;

    // ── Estado de trabalho (cópias para edição segura) ─────────────────────────
    private final List<String> workingRoadBlocks    = new ArrayList<>();
    /**
     * Every constructor replaces this initial value, either directly or through
     * loadTierBlocksForBiome.
     */
    private String workingSlab = "minecraft:stone_brick_slab";
    /**
     * The two side-strip lists are edited and saved only outside biome mode. In biome mode the
     * third tab edits the six infrastructure slot fields instead.
     */
    private final List<String> workingCanteiroGround = new ArrayList<>();
    private final List<String> workingCanteiroElevated = new ArrayList<>();

    // Slots de catálogo dinâmicos de biomas
    private String workingCurbBlock = "minecraft:stone_bricks";
    /**
     * The curb and bridge fields are read from and written to biomePalette only in biome mode. The
     * other modes keep these initial values and never save them.
     */
    private String workingBridgeDeck = "minecraft:oak_planks";
    private String workingBridgeSlab = "minecraft:oak_slab";
    private String workingBridgeBorder = "minecraft:oak_log";
    private String workingBridgeRailing = "minecraft:oak_fence";
    private String workingBridgePillar = "minecraft:oak_log";

    // ── Campos de nome e estrutura da variante ───────────────────────────────
    private EditBox variantNameBox;
    private EditBox variantStructureBox;

    // ── Catálogo Global ────────────────────────────────────────────────────────
    private static List<CatalogItem> FULL_CATALOG = null;
    /**
     * Holds the FULL_CATALOG entries that match the search text, kept in catalog order. Grid cells
     * index into this list.
     */
    private final List<CatalogItem> filteredCatalog = new ArrayList<>();

    private EditBox searchBox;
    /**
     * First visible grid row. It is kept within 0 to max(0, totalRows - visibleRows) by
     * recalculateGridDimensions, mouseScrolled and scrollbar clicks.
     */
    private int scrollRow = 0;
    /**
     * These are placeholders until init calls recalculateGridDimensions, which derives the real
     * values from the panel size.
     */
    private int visibleRows = 6;
    private int visibleCols = 10;
    /**
     * The number of grid rows needed to show all of filteredCatalog at visibleCols per row.
     */
    private int totalRows = 0;

    // ── Dimensões do Layout ───────────────────────────────────────────────────
    private int leftPanelX, leftPanelY, leftPanelWidth, leftPanelHeight;
    /**
     * The catalog panel rectangle. The grid, the search box and the scrollbar are all placed
     * relative to it.
     */
    private int catalogX, catalogY, catalogWidth, catalogHeight;
    private int gridStartX, gridStartY;
    /**
     * The spacing between grid cells: an 18 px slot plus a 1 px gap. Drawing, hit testing and the
     * scrollbar height all use this same value.
     */
    private final int slotPitch = 19;

    // ── Hover e Feedback Visual ───────────────────────────────────────────────
    private CatalogItem hoveredCatalogItem = null;
    /**
     * The hover fields are cleared at the start of each render and set while the panels draw.
     * renderActiveTooltips then reads them in the same frame.
     */
    private String hoveredActiveBlockId = null;
    private boolean hoveredSlabSlot = false;
    private BiomeInfraSlot hoveredBiomeSlot = null;
    /**
     * A message is shown for 3500 ms after feedbackTimestamp. It is hidden once that time passes
     * but never cleared.
     */
    private String feedbackMessage = null;
    private int feedbackColor = 0xFF55FF55;
    private long feedbackTimestamp = 0;

    // ── Cache de ItemStacks ───────────────────────────────────────────────────
    private final Map<String, ItemStack> stackCache = new HashMap<>();

    // ── Construtores ──────────────────────────────────────────────────────────

    public RotaPaletteEditorScreen(Screen parentScreen, RoadTier tier) {
        // Standard-tier mode. A null tier falls back to PAVED, and neither customVariant nor
        // biomePalette is set, so saving goes through the config theme's per-tier setters.
        super(Component.literal("Configuração Visual de Paleta de Blocos"));
        this.parentScreen = parentScreen;
        this.standardTier = tier != null ? tier : RoadTier.PAVED;
        this.customVariant = null;
        this.biomePalette = null;
        // Exhaustive switch over the three tiers that are handled throughout the screen: PAVED,
        // RURAL and TRAIL.
        this.themeDisplayName = switch (standardTier) {
            case PAVED -> "Estrada Pavimentada (Principal)";
            case RURAL -> "Estrada Rural (Secundária)";
            case TRAIL -> "Trilhas Naturais";
        };

        RotaConfig config = RotaConfig.get();
        // Null, blank and slab ids are dropped because the road surface must be solid. For
        // example, [stone_bricks, stone_brick_slab, ""] keeps only stone_bricks.
        for (String blk : config.theme.getBlocksForTier(standardTier)) {
            if (blk != null && !blk.isBlank() && !blk.endsWith("_slab")) {
                workingRoadBlocks.add(blk);
            }
        }
        // Keeps the list non-empty. The click handler preserves this by refusing to remove the
        // last road block.
        if (workingRoadBlocks.isEmpty()) workingRoadBlocks.add("minecraft:stone_bricks");

        this.workingSlab = config.theme.getSlabForTier(standardTier);
        // addAll copies the entries into this screen's own lists, so edits stay local until
        // saveAndClose.
        this.workingCanteiroGround.addAll(config.theme.getCanteiroGroundForTier(standardTier));
        this.workingCanteiroElevated.addAll(config.theme.getCanteiroElevatedForTier(standardTier));

        // The catalog must exist before the next line copies it, because FULL_CATALOG stays null
        // until the first load.
        ensureCatalogLoaded();
        this.filteredCatalog.addAll(FULL_CATALOG);
    }

    /**
     * Custom-variant mode. The base tier only chooses which hard-coded defaults the reset button
     * restores. A blank or missing display name is shown as "Nova Variante".
     */
    public RotaPaletteEditorScreen(Screen parentScreen, RoadTheme.CustomThemeVariant customVariant) {
        super(Component.literal("Configuração Visual de Paleta Customizada"));
        this.parentScreen = parentScreen;
        this.standardTier = customVariant.baseTier != null ? customVariant.baseTier : RoadTier.PAVED;
        this.customVariant = customVariant;
        this.biomePalette = null;
        this.themeDisplayName = (customVariant.displayName != null && !customVariant.displayName.isBlank())
                ? customVariant.displayName : "Nova Variante";

        for (String blk : customVariant.roadBlocks) {
            if (blk != null && !blk.isBlank() && !blk.endsWith("_slab")) {
                workingRoadBlocks.add(blk);
            }
        }
        if (workingRoadBlocks.isEmpty()) workingRoadBlocks.add("minecraft:stone_bricks");

        // A null or blank slab falls back to the stone brick slab, so workingSlab always holds an
        // id string here.
        this.workingSlab = (customVariant.slab != null && !customVariant.slab.isBlank())
                ? customVariant.slab : "minecraft:stone_brick_slab";
        this.workingCanteiroGround.addAll(customVariant.canteiroGround);
        this.workingCanteiroElevated.addAll(customVariant.canteiroElevated);

        ensureCatalogLoaded();
        this.filteredCatalog.addAll(FULL_CATALOG);
    }

    /**
     * Biome mode. The road blocks and slab come from the palette fields for the given tier. Each
     * of the six infrastructure slots takes its palette value, or a per-slot default when that
     * value is null or blank.
     */
    public RotaPaletteEditorScreen(Screen parentScreen, RoadTheme.BiomePalette biomePalette, RoadTier tier) {
        super(Component.literal("Configuração Visual de Paleta de Bioma"));
        this.parentScreen = parentScreen;
        this.standardTier = tier != null ? tier : RoadTier.PAVED;
        this.customVariant = null;
        this.biomePalette = biomePalette;
        this.themeDisplayName = biomePalette.displayName;

        // Carrega dados do tier atual do bioma
        loadTierBlocksForBiome(standardTier);

        // Carrega slots orgânicos dinâmicos
        this.workingCurbBlock = biomePalette.curbBlock != null && !biomePalette.curbBlock.isBlank() && !biomePalette.curbBlock.endsWith("_slab")
                ? biomePalette.curbBlock : "minecraft:stone_bricks";
        this.workingBridgeDeck = biomePalette.bridgeDeck != null && !biomePalette.bridgeDeck.isBlank() ? biomePalette.bridgeDeck : "minecraft:oak_planks";
        this.workingBridgeSlab = biomePalette.bridgeSlab != null && !biomePalette.bridgeSlab.isBlank() ? biomePalette.bridgeSlab : "minecraft:oak_slab";
        this.workingBridgeBorder = biomePalette.bridgeBorder != null && !biomePalette.bridgeBorder.isBlank() ? biomePalette.bridgeBorder : "minecraft:oak_log";
        this.workingBridgeRailing = biomePalette.bridgeRailing != null && !biomePalette.bridgeRailing.isBlank() ? biomePalette.bridgeRailing : "minecraft:oak_fence";
        this.workingBridgePillar = biomePalette.bridgePillar != null && !biomePalette.bridgePillar.isBlank() ? biomePalette.bridgePillar : "minecraft:oak_log";

        ensureCatalogLoaded();
        this.filteredCatalog.addAll(FULL_CATALOG);
    }

    /**
     * Replaces the working road blocks and slab with the biome palette's values for tier, filtered
     * and defaulted as in the constructors. Any unsaved edits for the previous tier are
     * overwritten, so cycleBiomeTier saves first.
     */
    private void loadTierBlocksForBiome(RoadTier tier) {
        workingRoadBlocks.clear();
        List<String> blocks = switch (tier) {
            case PAVED -> biomePalette.pavedBlocks;
            case RURAL -> biomePalette.ruralBlocks;
            case TRAIL -> biomePalette.trailBlocks;
        };
        for (String b : blocks) {
            if (b != null && !b.isBlank() && !b.endsWith("_slab")) {
                workingRoadBlocks.add(b);
            }
        }
        if (workingRoadBlocks.isEmpty()) workingRoadBlocks.add("minecraft:stone_bricks");

        String slab = switch (tier) {
            case PAVED -> biomePalette.pavedSlab;
            case RURAL -> biomePalette.ruralSlab;
            case TRAIL -> biomePalette.trailSlab;
        };
        this.workingSlab = slab != null && !slab.isBlank() ? slab : "minecraft:stone_brick_slab";
    }

    /**
     * Stores fresh copies of the list, so later edits to workingRoadBlocks do not change the
     * palette's lists.
     */
    private void saveTierBlocksForBiome(RoadTier tier) {
        switch (tier) {
            case PAVED -> {
                biomePalette.pavedBlocks = new ArrayList<>(workingRoadBlocks);
                biomePalette.pavedSlab = workingSlab;
            }
            case RURAL -> {
                biomePalette.ruralBlocks = new ArrayList<>(workingRoadBlocks);
                biomePalette.ruralSlab = workingSlab;
            }
            case TRAIL -> {
                biomePalette.trailBlocks = new ArrayList<>(workingRoadBlocks);
                biomePalette.trailSlab = workingSlab;
            }
        }
    }

    /**
     * Writes the current tier's edits into biomePalette before switching, then advances by ordinal
     * and wraps the last constant back to the first. Those writes land in the palette object
     * immediately, before Save is pressed. rebuildWidgets refreshes the tier button's label.
     */
    private void cycleBiomeTier() {
        if (biomePalette == null) return;
        saveTierBlocksForBiome(standardTier);
        RoadTier[] all = RoadTier.values();
        standardTier = all[(standardTier.ordinal() + 1) % all.length];
        loadTierBlocksForBiome(standardTier);
        setFeedback("Editando nível de via: " + standardTier.name(), 0xFF55FF55);
        rebuildWidgets();
        playClickSound();
    }

    /**
     * Maps a slot to its working field. The slot grid, the catalog outlines and the tooltips all
     * read slot blocks through this method.
     */
    private String getBlockIdForBiomeSlot(BiomeInfraSlot slot) {
        return switch (slot) {
            case CURB -> workingCurbBlock;
            case BRIDGE_DECK -> workingBridgeDeck;
            case BRIDGE_SLAB -> workingBridgeSlab;
            case BRIDGE_BORDER -> workingBridgeBorder;
            case BRIDGE_RAILING -> workingBridgeRailing;
            case BRIDGE_PILLAR -> workingBridgePillar;
        };
    }

    /**
     * Stores id in the working field that getBlockIdForBiomeSlot reads for the same slot.
     */
    private void setBlockIdForBiomeSlot(BiomeInfraSlot slot, String id) {
        switch (slot) {
            case CURB -> workingCurbBlock = id;
            case BRIDGE_DECK -> workingBridgeDeck = id;
            case BRIDGE_SLAB -> workingBridgeSlab = id;
            case BRIDGE_BORDER -> workingBridgeBorder = id;
            case BRIDGE_RAILING -> workingBridgeRailing = id;
            case BRIDGE_PILLAR -> workingBridgePillar = id;
        }
    }

    // ── Catalogação Global ────────────────────────────────────────────────────

    private static synchronized void ensureCatalogLoaded() {
        // The catalog is built only on the first call and then shared by every later screen
        // through the static field. synchronized keeps two callers from building it at once.
        if (FULL_CATALOG != null) return;

        List<CatalogItem> list = new ArrayList<>();
        // Walks every registered item and keeps only block items, so the catalog lists placeable
        // blocks.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BlockItem blockItem) {
                Block block = blockItem.getBlock();
                // Skips the air variants, the fluids and the technical blocks listed here, so they
                // never appear in the grid.
                if (block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR ||
                    block == Blocks.WATER || block == Blocks.LAVA  || block == Blocks.BARRIER ||
                    block == Blocks.LIGHT || block == Blocks.STRUCTURE_VOID || block == Blocks.MOVING_PISTON ||
                    block == Blocks.PISTON_HEAD) {
                    continue;
                }
                list.add(new CatalogItem(item));
            }
        }

        // Sorts vanilla entries first, then by namespace ignoring case, then by display name. For
        // example, minecraft:stone precedes any entry from namespace "abc", and "abc" precedes
        // "xyz".
        list.sort((a, b) -> {
            boolean aVan = "minecraft".equals(a.namespace);
            boolean bVan = "minecraft".equals(b.namespace);
            if (aVan != bVan) return aVan ? -1 : 1;
            int modCmp = a.namespace.compareToIgnoreCase(b.namespace);
            if (modCmp != 0) return modCmp;
            return a.displayName.compareToIgnoreCase(b.displayName);
        });

        // The list is read-only because all instances share it and only copy from it.
        FULL_CATALOG = Collections.unmodifiableList(list);
    }

    // ── Inicialização ─────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // init runs on the first open, on resize and through rebuildWidgets. Clearing here means
        // each run starts from an empty widget list.
        clearWidgets();

        leftPanelX = 12;
        leftPanelY = 36;
        // The left panel takes 40% of the width. With a width of 480, leftPanelWidth is 192,
        // catalogX is 12+192+10 = 214 and catalogWidth is 480-214-12 = 254.
        leftPanelWidth = (int) (width * 0.40);
        // The top 36 px hold the header and the bottom 38 px hold the Save and Cancel row.
        leftPanelHeight = height - leftPanelY - 38;

        catalogX = leftPanelX + leftPanelWidth + 10;
        catalogY = 36;
        catalogWidth = width - catalogX - 12;
        catalogHeight = height - catalogY - 38;

        // ── Abas no Painel Esquerdo ───────────────────────────────────────────────
        int tabBtnWidth = (leftPanelWidth - 10) / 3;
        int tabBtnY = leftPanelY + 6;

        addRenderableWidget(Button.builder(getTabButtonLabel(EditorTab.ROAD_SURFACE), btn -> switchTab(EditorTab.ROAD_SURFACE))
                .bounds(leftPanelX + 4, tabBtnY, tabBtnWidth, 20).build());

        addRenderableWidget(Button.builder(getTabButtonLabel(EditorTab.STEPS_SLAB), btn -> switchTab(EditorTab.STEPS_SLAB))
                .bounds(leftPanelX + 4 + tabBtnWidth + 2, tabBtnY, tabBtnWidth, 20).build());

        addRenderableWidget(Button.builder(getTabButtonLabel(EditorTab.CANTEIRO), btn -> switchTab(EditorTab.CANTEIRO))
                .bounds(leftPanelX + 4 + (tabBtnWidth + 2) * 2, tabBtnY, tabBtnWidth, 20).build());

        // ── Cycle Tier & Reset Button in Left Panel ───────────────────────────────
        if (biomePalette != null) {
            // This button exists only in biome mode. It fills leftPanelY+28 to +44, which is why
            // tab content starts at +48 in biome mode and at +30 otherwise.
            int tierBtnY = leftPanelY + 28; // Below the tabs
            addRenderableWidget(Button.builder(Component.literal("Nível da Via: " + standardTier.name() + " [Alternar]"), btn -> cycleBiomeTier())
                    .bounds(leftPanelX + 4, tierBtnY, leftPanelWidth - 8, 16).build());
        }

        // The label follows the active tab through getResetButtonLabel. switchTab rebuilds the
        // widgets so the label changes with the tab.
        int actionBtnY = leftPanelY + leftPanelHeight - 24;
        addRenderableWidget(Button.builder(getResetButtonLabel(), btn -> handleTabResetAction())
                .bounds(leftPanelX + 6, actionBtnY, leftPanelWidth - 12, 18).build());

        // ── Barra de Pesquisa ─────────────────────────────────────────────────────
        int searchY = catalogY + 5;
        int searchWidth = catalogWidth - 75;
        // searchBox is recreated on every init, so the previous text is carried over. The
        // responder is attached after setValue, so restoring the text does not rerun updateFilter,
        // and filteredCatalog keeps its earlier results.
        String prevQuery = searchBox != null ? searchBox.getValue() : "";
        searchBox = new EditBox(font, catalogX + 6, searchY, searchWidth, 16, Component.literal("Buscar..."));
        searchBox.setHint(Component.literal("§8Buscar bloco ou @mod..."));
        searchBox.setValue(prevQuery);
        searchBox.setResponder(this::updateFilter);
        addRenderableWidget(searchBox);

        // ── Botões do Rodapé ─────────────────────────────────────────────────────
        int bottomY = height - 28;
        int btnW = 120;
        // Save and Cancel sit as a pair of 120 px buttons centred on the screen, with 12 px
        // between them.
        addRenderableWidget(Button.builder(Component.literal("Salvar Alterações"), btn -> saveAndClose())
                .bounds(width / 2 - btnW - 6, bottomY, btnW, 20).build());

        // Cancel discards the working copies. Biome tier switches made with cycleBiomeTier have
        // already written into biomePalette, though.
        addRenderableWidget(Button.builder(Component.literal("Cancelar"), btn -> minecraft.setScreen(parentScreen))
                .bounds(width / 2 + 6, bottomY, btnW, 20).build());

        // The grid size depends on the panel sizes just computed, so it must be recalculated after
        // layout.
        recalculateGridDimensions();
    }

    /**
     * Biome mode renames the first and third tabs. The active tab is marked by a different
     * formatting-code prefix.
     */
    private Component getTabButtonLabel(EditorTab tab) {
        String label = switch (tab) {
            case ROAD_SURFACE -> (biomePalette != null) ? "Pista Sólida" : "Blocos de Pista";
            case STEPS_SLAB -> "Degraus (Rampa)";
            case CANTEIRO -> (biomePalette != null) ? "Bordas & Pontes" : "Canteiro Lateral";
        };
        return tab == activeTab
                ? Component.literal("§a§l" + label)
                : Component.literal("§7" + label);
    }

    private Component getResetButtonLabel() {
        if (biomePalette != null) {
            return switch (activeTab) {
                case ROAD_SURFACE -> Component.literal("Restaurar Pista do Bioma");
                case STEPS_SLAB -> Component.literal("Restaurar Laje de Rampa");
                case CANTEIRO -> Component.literal("Restaurar Bordas & Pontes");
            };
        }
        return switch (activeTab) {
            case ROAD_SURFACE -> Component.literal("Restaurar Padrão da Pista");
            case STEPS_SLAB -> Component.literal("Restaurar Laje Padrão");
            case CANTEIRO -> Component.literal("Limpar Canteiro Lateral");
        };
    }

    /**
     * rebuildWidgets reruns init, which rebuilds the tab labels and the reset button text for the
     * new tab. Clicking the tab that is already active does nothing.
     */
    private void switchTab(EditorTab newTab) {
        if (activeTab != newTab) {
            activeTab = newTab;
            rebuildWidgets();
            playClickSound();
        }
    }

    /**
     * Resets only the part edited by the active tab. For the road and slab tabs, only the current
     * tier is reset.
     */
    private void handleTabResetAction() {
        if (biomePalette != null) {
            // In biome mode, defaults come from a newly constructed RoadTheme's palette with the
            // same id as the one being edited.
            RoadTheme defTheme = new RoadTheme();
            RoadTheme.BiomePalette defBp = defTheme.getBiomePalette(biomePalette.id);

            switch (activeTab) {
                case ROAD_SURFACE -> {
                    workingRoadBlocks.clear();
                    List<String> defBlocks = switch (standardTier) {
                        case PAVED -> defBp.pavedBlocks;
                        case RURAL -> defBp.ruralBlocks;
                        case TRAIL -> defBp.trailBlocks;
                    };
                    for (String b : defBlocks) {
                        // Drops null and slab ids, as the constructors do for road blocks.
                        if (b != null && !b.endsWith("_slab")) workingRoadBlocks.add(b);
                    }
                    setFeedback("Pista sólida do bioma restaurada ao padrão!", 0xFF55FF55);
                }
                case STEPS_SLAB -> {
                    workingSlab = switch (standardTier) {
                        case PAVED -> defBp.pavedSlab;
                        case RURAL -> defBp.ruralSlab;
                        case TRAIL -> defBp.trailSlab;
                    };
                    setFeedback("Laje de rampa do bioma restaurada ao padrão!", 0xFF55FF55);
                }
                // Resets all six infrastructure slots at once, not just the selected slot.
                case CANTEIRO -> {
                    workingCurbBlock = defBp.curbBlock;
                    workingBridgeDeck = defBp.bridgeDeck;
                    workingBridgeSlab = defBp.bridgeSlab;
                    workingBridgeBorder = defBp.bridgeBorder;
                    workingBridgeRailing = defBp.bridgeRailing;
                    workingBridgePillar = defBp.bridgePillar;
                    setFeedback("Bordas e pontes do bioma restauradas ao padrão!", 0xFF55FF55);
                }
            }
        } else {
            switch (activeTab) {
                case ROAD_SURFACE -> {
                    workingRoadBlocks.clear();
                    // Outside biome mode, the default road blocks are hard-coded per tier here
                    // rather than read from the config.
                    switch (standardTier) {
                        case PAVED -> workingRoadBlocks.addAll(List.of("minecraft:stone_bricks", "minecraft:mossy_stone_bricks", "minecraft:cobblestone", "minecraft:cracked_stone_bricks"));
                        case RURAL -> workingRoadBlocks.addAll(List.of("minecraft:dirt_path", "minecraft:gravel", "minecraft:coarse_dirt"));
                        case TRAIL -> workingRoadBlocks.addAll(List.of("minecraft:dirt_path", "minecraft:coarse_dirt", "minecraft:podzol"));
                    }
                    setFeedback("Pista restaurada aos blocos padrão!", 0xFF55FF55);
                }
                case STEPS_SLAB -> {
                    workingSlab = switch (standardTier) {
                        case PAVED -> "minecraft:stone_brick_slab";
                        case RURAL -> "minecraft:cobblestone_slab";
                        case TRAIL -> "minecraft:oak_slab";
                    };
                    setFeedback("Laje de degrau restaurada ao padrão!", 0xFF55FF55);
                }
                // The side-strip default is empty, so both layers are cleared whichever layer is
                // selected.
                case CANTEIRO -> {
                    workingCanteiroGround.clear();
                    workingCanteiroElevated.clear();
                    setFeedback("Canteiro lateral limpo com sucesso!", 0xFFFFAA00);
                }
            }
        }
        playClickSound();
    }

    /**
     * Derives the grid size from the catalog panel. With catalogWidth 254, availableW is 236,
     * giving 236/19 = 12 columns. With catalogHeight 196, availableH is 164, giving 8 rows. Both
     * values are at least 1.
     */
    private void recalculateGridDimensions() {
        gridStartX = catalogX + 6;
        gridStartY = catalogY + 26;

        // The 18 px on the right leave room for the scrollbar. The 32 px cover the search bar area
        // above the grid, which starts at catalogY+26.
        int availableW = catalogWidth - 18;
        int availableH = catalogHeight - 32;

        visibleCols = Math.max(1, availableW / slotPitch);
        visibleRows = Math.max(1, availableH / slotPitch);

        int totalItems = filteredCatalog.size();
        // Rounds up. For example, 1000 items in 12 columns gives (1000+11)/12 = 84 rows.
        totalRows = (totalItems + visibleCols - 1) / visibleCols;

        int maxScroll = Math.max(0, totalRows - visibleRows);
        // Pulls the scroll position back when a narrower filter or a resize makes it exceed the
        // new limit. With 84 rows and 8 visible, the limit is 76.
        if (scrollRow > maxScroll) scrollRow = maxScroll;
    }

    /**
     * Rescans the whole catalog on each change of the search text and returns to the top of the
     * list.
     */
    private void updateFilter(String query) {
        filteredCatalog.clear();
        for (CatalogItem item : FULL_CATALOG) {
            if (item.matches(query)) {
                filteredCatalog.add(item);
            }
        }
        scrollRow = 0;
        recalculateGridDimensions();
    }

    // ── Rolagem e Cliques ─────────────────────────────────────────────────────

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls only while the pointer is over the catalog panel and there is something to
        // scroll. Otherwise the event goes to super so the widgets can handle it.
        if (mouseX >= catalogX && mouseX <= catalogX + catalogWidth &&
            mouseY >= catalogY && mouseY <= catalogY + catalogHeight) {
            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (maxScroll > 0) {
                // A positive scrollY (wheel up) moves one row toward the top, and a negative one
                // moves one row down. Each result is clamped to the valid range.
                if (scrollY > 0) scrollRow = Math.max(0, scrollRow - 1);
                else if (scrollY < 0) scrollRow = Math.min(maxScroll, scrollRow + 1);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons and the search box consume their clicks before
        // the hand-made hit tests below run.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        int mx = (int) mouseX;
        int my = (int) mouseY;

        // 1. Painel Esquerdo ativo (Remoção ou Toggles Especiais)
        if (mx >= leftPanelX && mx <= leftPanelX + leftPanelWidth &&
            my >= leftPanelY && my <= leftPanelY + leftPanelHeight) {

            // Uses the same starting Y as renderLeftPanel, so the hit boxes match what is drawn.
            int panelCurY = (biomePalette != null) ? leftPanelY + 48 : leftPanelY + 30;

            if (activeTab == EditorTab.ROAD_SURFACE) {
                int activeStartX = leftPanelX + 8;
                // 36 px repeats the header spacing of renderRoadSurfaceTab (12 + 10 + 14),
                // so hit boxes line up with the drawn road block slots.
                int activeStartY = panelCurY + 36;
                // Columns are 22 px apart: a 20 px slot plus a 2 px gap. A panel width of 192
                // gives 176/22 = 8 columns, so block index 9 sits at row 1, column 1.
                int activeCols = Math.max(1, (leftPanelWidth - 16) / 22);

                for (int i = 0; i < workingRoadBlocks.size(); i++) {
                    int r = i / activeCols;
                    int c = i % activeCols;
                    int sx = activeStartX + c * 22;
                    int sy = activeStartY + r * 22;

                    if (mx >= sx && mx < sx + 20 && my >= sy && my < sy + 20) {
                        if (button == 0) {
                            // Refuses to remove the last road block, which keeps the non-empty
                            // rule set by the constructors.
                            if (workingRoadBlocks.size() <= 1) {
                                setFeedback("A pista precisa de pelo menos 1 bloco sólido!", 0xFFFF5555);
                            } else {
                                // Removing while looping is fine here because the method returns
                                // straight after.
                                workingRoadBlocks.remove(i);
                                setFeedback("Bloco removido da pista sólida!", 0xFFFFAA00);
                                playClickSound();
                            }
                            return true;
                        }
                    }
                }
            } else if (activeTab == EditorTab.CANTEIRO) {
                if (biomePalette != null) {
                    // Clicar nos slots de seleção de biomas
                    int slotStartY = panelCurY + 24;
                    // Two columns with a 4 px gap. A panel width of 192 gives slots 86 px wide,
                    // with a row pitch of 26+4 = 30 px.
                    int slotW = (leftPanelWidth - 20) / 2;
                    int slotH = 26;
                    BiomeInfraSlot[] slots = BiomeInfraSlot.values();
                    for (int i = 0; i < slots.length; i++) {
                        BiomeInfraSlot s = slots[i];
                        int col = i % 2;
                        int row = i / 2;
                        int sx = leftPanelX + 8 + col * (slotW + 4);
                        int sy = slotStartY + row * (slotH + 4);
                        if (mx >= sx && mx < sx + slotW && my >= sy && my < sy + slotH) {
                            if (button == 0) {
                                selectedBiomeInfraSlot = s;
                                playClickSound();
                                return true;
                            }
                        }
                    }
                } else {
                    // Toggle layer buttons
                    int toggleY = leftPanelY + 50;
                    if (mx >= leftPanelX + 8 && mx <= leftPanelX + leftPanelWidth - 8 &&
                        my >= toggleY && my <= toggleY + 18) {
                        // Any click on the toggle bar flips the layer, whichever mouse button is
                        // used.
                        selectedCanteiroLayer = (selectedCanteiroLayer == CanteiroLayer.GROUND)
                                ? CanteiroLayer.ELEVATED : CanteiroLayer.GROUND;
                        playClickSound();
                        return true;
                    }

                    // Remover blocos do canteiro
                    int groundStartY = leftPanelY + 86;
                    int cols = Math.max(1, (leftPanelWidth - 16) / 22);
                    for (int i = 0; i < workingCanteiroGround.size(); i++) {
                        int r = i / cols;
                        int c = i % cols;
                        int sx = leftPanelX + 8 + c * 22;
                        int sy = groundStartY + r * 22;
                        if (mx >= sx && mx < sx + 20 && my >= sy && my < sy + 20) {
                            if (button == 0) {
                                workingCanteiroGround.remove(i);
                                setFeedback("Bloco removido do piso do canteiro!", 0xFFFFAA00);
                                playClickSound();
                                return true;
                            }
                        }
                    }

                    // Acompanha a altura ocupada pelo piso, como na renderização
                    int groundRows = (workingCanteiroGround.size() + cols - 1) / cols;
                    int elevatedStartY = workingCanteiroGround.isEmpty()
                            ? groundStartY + 36 : groundStartY + groundRows * 22 + 18;
                    for (int i = 0; i < workingCanteiroElevated.size(); i++) {
                        int r = i / cols;
                        int c = i % cols;
                        int sx = leftPanelX + 8 + c * 22;
                        int sy = elevatedStartY + r * 22;
                        if (mx >= sx && mx < sx + 20 && my >= sy && my < sy + 20) {
                            if (button == 0) {
                                workingCanteiroElevated.remove(i);
                                setFeedback("Bloco removido da margem elevada!", 0xFFFFAA00);
                                playClickSound();
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // 2. Painel de Catálogo (Adição)
        if (mx >= gridStartX && my >= gridStartY) {
            int relX = mx - gridStartX;
            int relY = my - gridStartY;

            int col = relX / slotPitch;
            int row = relY / slotPitch;

            // Limits clicks to cells on screen. The grid ends at least 4 px before the scrollbar,
            // so this test never claims a scrollbar click.
            if (col >= 0 && col < visibleCols && row >= 0 && row < visibleRows) {
                // Maps the cell to a list index. With scrollRow 3, row 2, column 5 and 12 columns,
                // the index is (3+2)*12+5 = 65. Empty cells past the end of the list are ignored.
                int itemIndex = ((scrollRow + row) * visibleCols) + col;
                if (itemIndex >= 0 && itemIndex < filteredCatalog.size()) {
                    CatalogItem item = filteredCatalog.get(itemIndex);

                    if (activeTab == EditorTab.ROAD_SURFACE) {
                        if (button == 0) { // Esquerdo: Adiciona bloco sólido à pista
                            // Slabs are rejected for the road surface, so workingRoadBlocks holds
                            // only solid ids.
                            if (item.isSlab) {
                                setFeedback("Lajes são exclusivas de rampas de elevação! Pista deve ser bloco sólido.", 0xFFFF5555);
                                return true;
                            }
                            // Duplicates are refused, so each id appears in the road list at most
                            // once.
                            if (workingRoadBlocks.contains(item.idString)) {
                                setFeedback("Este bloco já está na pista!", 0xFFFFFF55);
                            } else {
                                workingRoadBlocks.add(item.idString);
                                setFeedback("Adicionado à pista sólida: " + item.displayName, 0xFF55FF55);
                                playClickSound();
                            }
                            return true;
                        } else if (button == 1) { // Direito: Define como Laje de Degrau
                            // A right-click sets the ramp slab without checking that the item is a
                            // slab. The tooltip says as much by offering slab or block.
                            workingSlab = item.idString;
                            setFeedback("Laje de degrau (rampa) definida: " + item.displayName, 0xFF55FFFF);
                            playClickSound();
                            return true;
                        }
                    } else if (activeTab == EditorTab.STEPS_SLAB) {
                        // Non-slab blocks are still accepted here, with the warning in place of
                        // the success message.
                        if (!item.isSlab) {
                            setFeedback("Aviso: Recomenda-se selecionar uma laje para rampas de 0.5 blocos.", 0xFFFFAA00);
                        }
                        workingSlab = item.idString;
                        if (item.isSlab) setFeedback("Laje de degrau (rampa) definida: " + item.displayName, 0xFF55FFFF);
                        playClickSound();
                        return true;
                    } else if (activeTab == EditorTab.CANTEIRO) {
                        // Outside biome mode, the selected layer decides which list receives the
                        // click. Only the ground layer rejects slabs, and both layers refuse
                        // duplicates.
                        if (biomePalette == null) {
                            // Lógica de canteiro padrão de tier
                            if (selectedCanteiroLayer == CanteiroLayer.GROUND) {
                                if (item.isSlab) {
                                    setFeedback("Proibido usar lajes no acostamento/piso! Use blocos sólidos inteiros.", 0xFFFF5555);
                                    return true;
                                }
                                if (workingCanteiroGround.contains(item.idString)) {
                                    setFeedback("Bloco já está no piso do canteiro!", 0xFFFFFF55);
                                } else {
                                    workingCanteiroGround.add(item.idString);
                                    setFeedback("Adicionado à calçada: " + item.displayName, 0xFF55FF55);
                                    playClickSound();
                                }
                            } else {
                                if (workingCanteiroElevated.contains(item.idString)) {
                                    setFeedback("Bloco já está na margem elevada!", 0xFFFFFF55);
                                } else {
                                    workingCanteiroElevated.add(item.idString);
                                    setFeedback("Adicionado à margem elevada: " + item.displayName, 0xFF55FF55);
                                    playClickSound();
                                }
                            }
                            return true;
                        } else {
                            // Lógica de slots nativos de biomas
                            if (selectedBiomeInfraSlot == BiomeInfraSlot.CURB) {
                                if (item.isSlab) {
                                    setFeedback("Proibido usar laje como meio-fio! Use bloco sólido inteiro.", 0xFFFF5555);
                                    return true;
                                }
                                workingCurbBlock = item.idString;
                                setFeedback("Meio-fio sólido definido: " + item.displayName, 0xFF55FF55);
                                playClickSound();
                                return true;
                            } else if (selectedBiomeInfraSlot == BiomeInfraSlot.BRIDGE_DECK) {
                                if (item.isSlab) {
                                    setFeedback("Deck deve ser bloco sólido! Use Laje de Ponte para slabs.", 0xFFFF5555);
                                    return true;
                                }
                                workingBridgeDeck = item.idString;
                                setFeedback("Deck da ponte definido: " + item.displayName, 0xFF55FF55);
                                playClickSound();
                                return true;
                            } else if (selectedBiomeInfraSlot == BiomeInfraSlot.BRIDGE_SLAB) {
                                workingBridgeSlab = item.idString;
                                setFeedback("Laje de ponte definida: " + item.displayName, 0xFF55FFFF);
                                playClickSound();
                                return true;
                            } else if (selectedBiomeInfraSlot == BiomeInfraSlot.BRIDGE_BORDER) {
                                workingBridgeBorder = item.idString;
                                setFeedback("Borda da ponte definida: " + item.displayName, 0xFF55FF55);
                                playClickSound();
                                return true;
                            } else if (selectedBiomeInfraSlot == BiomeInfraSlot.BRIDGE_RAILING) {
                                workingBridgeRailing = item.idString;
                                setFeedback("Guarda-corpo da ponte definido: " + item.displayName, 0xFF55FF55);
                                playClickSound();
                                return true;
                            } else if (selectedBiomeInfraSlot == BiomeInfraSlot.BRIDGE_PILLAR) {
                                workingBridgePillar = item.idString;
                                setFeedback("Pilar da ponte definido: " + item.displayName, 0xFF55FF55);
                                playClickSound();
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // 3. Barra de rolagem
        if (totalRows > visibleRows) {
            int barX = catalogX + catalogWidth - 8;
            int barY = gridStartY;
            int barH = visibleRows * slotPitch;
            if (mx >= barX && mx <= barX + 6 && my >= barY && my <= barY + barH) {
                float ratio = (float) (my - barY) / barH;
                int maxScroll = totalRows - visibleRows;
                scrollRow = Math.clamp(Math.round(ratio * maxScroll), 0, maxScroll);
                return true;
            }
        }

        // Clicks outside every handled region are not consumed.
        return false;
    }

    // ── Salvar ────────────────────────────────────────────────────────────────

    private void saveAndClose() {
        // Writes the working copies back by mode: into the custom variant, into the biome palette,
        // or into the config theme's per-tier fields.
        RotaConfig config = RotaConfig.get();

        if (customVariant != null) {
            // The variant receives new lists, so it does not share them with this screen.
            customVariant.roadBlocks = new ArrayList<>(workingRoadBlocks);
            customVariant.slab = workingSlab;
            customVariant.canteiroGround = new ArrayList<>(workingCanteiroGround);
            customVariant.canteiroElevated = new ArrayList<>(workingCanteiroElevated);

            // A variant that is not yet in the theme's list is added, so saving a newly created
            // variant registers it. Saving an existing one leaves the list as it is.
            if (!config.theme.customVariants.contains(customVariant)) {
                config.theme.customVariants.add(customVariant);
            }
        } else if (biomePalette != null) {
            // Flushes the tier being shown before the slot fields are written. Edits to other
            // tiers were already flushed by cycleBiomeTier.
            saveTierBlocksForBiome(standardTier);
            biomePalette.curbBlock = workingCurbBlock;
            biomePalette.bridgeDeck = workingBridgeDeck;
            biomePalette.bridgeSlab = workingBridgeSlab;
            biomePalette.bridgeBorder = workingBridgeBorder;
            biomePalette.bridgeRailing = workingBridgeRailing;
            biomePalette.bridgePillar = workingBridgePillar;

            // Creates the default palette map when it is missing, so the put below has a map to
            // write into.
            if (config.theme.biomePalettes == null) {
                config.theme.initDefaultBiomePalettes();
            }
            // Stores the palette under its own id, replacing any entry already held under that id.
            config.theme.biomePalettes.put(biomePalette.id, biomePalette);
        } else {
            config.theme.setBlocksForTier(standardTier, workingRoadBlocks);
            config.theme.setSlabForTier(standardTier, workingSlab);
            config.theme.setCanteiroGroundForTier(standardTier, workingCanteiroGround);
            config.theme.setCanteiroElevatedForTier(standardTier, workingCanteiroElevated);
        }

        // Drops cached palettes so they are rebuilt from the updated config, then validates and
        // writes the config before returning to the parent screen.
        RoadBlockPalette.clearCache();
        config.validate();
        RotaConfig.save();

        minecraft.setScreen(parentScreen);
    }

    // ── Helpers Visuais ───────────────────────────────────────────────────────

    private void setFeedback(String msg, int color) {
        this.feedbackMessage = msg;
        this.feedbackColor = color;
        this.feedbackTimestamp = System.currentTimeMillis();
    }

    /**
     * Plays the standard UI button click through the client sound manager.
     */
    private void playClickSound() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    /**
     * Resolves and caches the display stack per id string. An id that fails to parse is cached as
     * an empty stack, so it is parsed only once. Empty stacks are drawn as blank slots.
     */
    private ItemStack getCachedStack(String idStr) {
        return stackCache.computeIfAbsent(idStr, id -> {
            try {
                ResourceLocation loc = ResourceLocation.parse(id);
                Item item = BuiltInRegistries.ITEM.get(loc);
                return item != null ? new ItemStack(item) : ItemStack.EMPTY;
            } catch (Exception ignored) {
                return ItemStack.EMPTY;
            }
        });
    }

    // ── Renderização ──────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Clears last frame's hover state before the panels set it again.
        hoveredCatalogItem = null;
        hoveredActiveBlockId = null;
        hoveredSlabSlot = false;
        hoveredBiomeSlot = null;

        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderPanelBackgrounds(graphics);

        if (biomePalette != null) {
            String title = "Paleta Nativa por Bioma: " + biomePalette.displayName;
            graphics.drawCenteredString(font, "§6" + title, width / 2, 9, 0xFFFFFFFF);
            String subtitle = "Nível Atual: " + standardTier.name() + " | Pista Sólida e Laje Exclusiva de Rampas";
            graphics.drawCenteredString(font, "§8" + subtitle, width / 2, 21, 0xFFAAAAAA);
        } else {
            String headerTitle = "Editor de Paleta: " + themeDisplayName;
            graphics.drawCenteredString(font, headerTitle, width / 2, 14, 0xFFFFFFFF);
        }

        // The panels are drawn before the widgets, so buttons and the search box appear over the
        // panel fills. Tooltips come last so they sit on top of everything.
        renderLeftPanel(graphics, mouseX, mouseY);
        renderRightCatalogPanel(graphics, mouseX, mouseY);

        // Widgets are drawn straight from renderables, after the background and panels drawn
        // above.
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }

        renderActiveTooltips(graphics, mouseX, mouseY);
    }

    /**
     * Fills both panels with a translucent backdrop and an outline, using the rectangles computed
     * in init.
     */
    private void renderPanelBackgrounds(GuiGraphics graphics) {
        // Left Configuration Panel backdrop
        graphics.fill(leftPanelX, leftPanelY, leftPanelX + leftPanelWidth,
                leftPanelY + leftPanelHeight, 0xCC111111);
        graphics.renderOutline(leftPanelX, leftPanelY, leftPanelWidth, leftPanelHeight, 0xFF444444);

        // Right Catalog Panel backdrop
        graphics.fill(catalogX, catalogY, catalogX + catalogWidth,
                catalogY + catalogHeight, 0xCC111111);
        graphics.renderOutline(catalogX, catalogY, catalogWidth, catalogHeight, 0xFF444444);
    }

    /**
     * The starting Y here must match panelCurY in mouseClicked, which depends on whether the biome
     * tier button is present.
     */
    private void renderLeftPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int textX = leftPanelX + 8;
        int curY = (biomePalette != null) ? leftPanelY + 48 : leftPanelY + 30;

        switch (activeTab) {
            case ROAD_SURFACE -> renderRoadSurfaceTab(graphics, textX, curY, mouseX, mouseY);
            case STEPS_SLAB -> renderStepsSlabTab(graphics, textX, curY, mouseX, mouseY);
            case CANTEIRO -> renderCanteiroTab(graphics, textX, curY, mouseX, mouseY);
        }

        // The message is hidden once 3500 ms have passed since setFeedback.
        if (feedbackMessage != null && System.currentTimeMillis() - feedbackTimestamp < 3500) {
            graphics.drawCenteredString(font, feedbackMessage,
                    leftPanelX + leftPanelWidth / 2, leftPanelY + leftPanelHeight - 38, feedbackColor);
        }
    }

    // ── Conteúdo das Abas do Painel Esquerdo ──────────────────────────────────

    private void renderRoadSurfaceTab(GuiGraphics graphics, int textX, int curY, int mouseX, int mouseY) {
        graphics.drawString(font, "§6Blocos da Pista (Leito Sólido):", textX, curY, 0xFFFFAA00, false);
        curY += 12;
        graphics.drawString(font, "§7Pavimento sólido contínuo (mistura Perlin noise).", textX, curY, 0xFFAAAAAA, false);
        curY += 10;
        graphics.drawString(font, "§8Clique em um bloco para remover da pista.", textX, curY, 0xFF888888, false);

        // The road slot grid uses the same 22 px pitch and column count as the hit test in
        // mouseClicked.
        curY += 14;
        int activeCols = Math.max(1, (leftPanelWidth - 16) / 22);
        for (int i = 0; i < workingRoadBlocks.size(); i++) {
            int r = i / activeCols;
            int c = i % activeCols;
            int sx = textX + c * 22;
            int sy = curY + r * 22;

            String blockId = workingRoadBlocks.get(i);
            ItemStack stack = getCachedStack(blockId);

            graphics.fill(sx, sy, sx + 20, sy + 20, 0xFF222222);
            graphics.renderOutline(sx, sy, 20, 20, 0xFF555555);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, sx + 2, sy + 2);
            }

            // Marks the hovered slot and records its id for the removal tooltip.
            if (mouseX >= sx && mouseX < sx + 20 && mouseY >= sy && mouseY < sy + 20) {
                graphics.fill(sx, sy, sx + 20, sy + 20, 0x60FF3333);
                hoveredActiveBlockId = blockId;
            }
        }

        int totalBlockRows = (workingRoadBlocks.size() + activeCols - 1) / activeCols;
        // Reserves at least one row of height, so the text below keeps its place when the list is
        // short.
        curY += Math.max(1, totalBlockRows) * 22 + 10;
        graphics.drawString(font, "§7Total na mistura: §a" + workingRoadBlocks.size() + " blocos sólidos", textX, curY, 0xFFAAAAAA, false);
        curY += 12;
        graphics.drawString(font, "§8Apenas blocos sólidos inteiros (sem lajes na pista plana).", textX, curY, 0xFF888888, false);
        curY += 10;
        graphics.drawString(font, "§8Dica: Adicione blocos do catálogo ao lado.", textX, curY, 0xFF888888, false);
    }

    private void renderStepsSlabTab(GuiGraphics graphics, int textX, int curY, int mouseX, int mouseY) {
        graphics.drawString(font, "§6Laje Exclusiva de Degraus (Rampas):", textX, curY, 0xFFFFAA00, false);
        curY += 12;
        graphics.drawString(font, "§7Transição vertical suave em desníveis de 0.5 blocos:", textX, curY, 0xFFAAAAAA, false);

        curY += 16;
        // The current slab is shown in a larger 26 px slot. Hovering it sets hoveredSlabSlot for
        // its tooltip.
        ItemStack slabStack = getCachedStack(workingSlab);

        int slabSlotX = textX + 4;
        int slabSlotY = curY;

        graphics.fill(slabSlotX, slabSlotY, slabSlotX + 26, slabSlotY + 26, 0xFF222222);
        graphics.renderOutline(slabSlotX, slabSlotY, 26, 26, 0xFF33AAEE);
        if (!slabStack.isEmpty()) {
            graphics.renderItem(slabStack, slabSlotX + 5, slabSlotY + 5);
        }

        if (mouseX >= slabSlotX && mouseX < slabSlotX + 26 &&
            mouseY >= slabSlotY && mouseY < slabSlotY + 26) {
            graphics.fill(slabSlotX, slabSlotY, slabSlotX + 26, slabSlotY + 26, 0x6033AAEE);
            hoveredSlabSlot = true;
        }

        int slabInfoX = slabSlotX + 32;
        // Falls back to the raw id when the stack is empty. Names longer than 22 characters are
        // cut to 20 plus "...", so a 25-character name shows its first 20.
        String slabName = !slabStack.isEmpty() ? slabStack.getHoverName().getString() : workingSlab;
        if (slabName.length() > 22) slabName = slabName.substring(0, 20) + "...";
        graphics.drawString(font, "§f" + slabName, slabInfoX, slabSlotY + 4, 0xFFFFFFFF, false);
        graphics.drawString(font, "§aLaje Ativa de Rampa", slabInfoX, slabSlotY + 14, 0xFF55FF55, false);

        curY += 36;
        graphics.drawString(font, "§eRegra Arquitetônica Estrita:", textX, curY, 0xFFFFAA00, false);
        curY += 12;
        graphics.drawString(font, "§f• Lajes são ESTRITAMENTE para rampas de elevação.", textX, curY, 0xFFFFFFFF, false);
        curY += 10;
        graphics.drawString(font, "§f• Progressão: Sólido(x) -> Laje(x.5) -> Sólido(x+1).", textX, curY, 0xFFDDDDDD, false);
        curY += 10;
        graphics.drawString(font, "§c• NUNCA utilizada em pistas planas ou meio-fios.", textX, curY, 0xFFFF7777, false);
        curY += 14;
        graphics.drawString(font, "§7Permite subidas e descidas suaves sem precisar pular.", textX, curY, 0xFFAAAAAA, false);
        curY += 12;
        graphics.drawString(font, "§8Clique em uma laje no catálogo à direita para alterar.", textX, curY, 0xFF888888, false);
    }

    /**
     * Biome mode replaces the side-strip layers with the infrastructure slot grid.
     */
    private void renderCanteiroTab(GuiGraphics graphics, int textX, int curY, int mouseX, int mouseY) {
        if (biomePalette != null) {
            renderBiomeInfraTab(graphics, textX, curY, mouseX, mouseY);
        } else {
            renderStandardCanteiroTab(graphics, textX, curY, mouseX, mouseY);
        }
    }

    /**
     * Draws the six slots as a two-column, three-row grid of 26 px tall cells, with the selected
     * slot outlined differently.
     */
    private void renderBiomeInfraTab(GuiGraphics graphics, int textX, int curY, int mouseX, int mouseY) {
        graphics.drawString(font, "§6Bordas Sólidas & Infraestrutura de Pontes:", textX, curY, 0xFFFFAA00, false);
        curY += 12;
        graphics.drawString(font, "§7Selecione um slot abaixo para atribuir bloco:", textX, curY, 0xFFAAAAAA, false);

        curY += 12;
        int slotW = (leftPanelWidth - 20) / 2;
        int slotH = 26;
        BiomeInfraSlot[] slots = BiomeInfraSlot.values();

        for (int i = 0; i < slots.length; i++) {
            BiomeInfraSlot s = slots[i];
            int col = i % 2;
            int row = i / 2;
            // textX equals leftPanelX+8, which is the same origin the hit test uses.
            int sx = textX + col * (slotW + 4);
            int sy = curY + row * (slotH + 4);

            boolean isSelected = (selectedBiomeInfraSlot == s);
            String blockId = getBlockIdForBiomeSlot(s);
            ItemStack stack = getCachedStack(blockId);

            int bgColor = isSelected ? 0xFF2A3A4A : 0xFF202020;
            int borderColor = isSelected ? 0xFF55FF55 : 0xFF444444;

            graphics.fill(sx, sy, sx + slotW, sy + slotH, bgColor);
            graphics.renderOutline(sx, sy, slotW, slotH, borderColor);

            // Ícone
            graphics.fill(sx + 2, sy + 2, sx + 22, sy + 22, 0xFF151515);
            graphics.renderOutline(sx + 2, sy + 2, 20, 20, isSelected ? 0xFF55FF55 : 0xFF555555);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, sx + 4, sy + 4);
            }

            // Textos
            int tx = sx + 25;
            graphics.drawString(font, (isSelected ? "§a" : "§e") + s.title, tx, sy + 3, 0xFFFFFFFF, false);
            String itemName = !stack.isEmpty() ? stack.getHoverName().getString() : blockId;
            // Names longer than 14 characters become their first 12 plus "..", to fit the
            // half-width slot.
            if (itemName.length() > 14) itemName = itemName.substring(0, 12) + "..";
            graphics.drawString(font, "§7" + itemName, tx, sy + 13, 0xFFAAAAAA, false);

            if (mouseX >= sx && mouseX < sx + slotW && mouseY >= sy && mouseY < sy + slotH) {
                graphics.fill(sx, sy, sx + slotW, sy + slotH, 0x30FFFFFF);
                hoveredBiomeSlot = s;
            }
        }

        // Skips three fixed rows of 30 px, which matches the six slots in two columns.
        curY += 3 * (slotH + 4) + 6;
        graphics.drawString(font, "§eSlot Ativo: §a" + selectedBiomeInfraSlot.title, textX, curY, 0xFFFFAA00, false);
        curY += 12;
        graphics.drawString(font, "§7" + selectedBiomeInfraSlot.description, textX, curY, 0xFFAAAAAA, false);

        curY += 14;
        // Shows extra rule lines for the curb and the bridge slab, and a generic hint for the
        // other slots.
        if (selectedBiomeInfraSlot == BiomeInfraSlot.CURB) {
            graphics.drawString(font, "§c• PROIBIDO lajes como meio-fio ou laterais.", textX, curY, 0xFFFF5555, false);
            curY += 10;
            graphics.drawString(font, "§f• Pistas planas recebem sempre bloco sólido inteiro.", textX, curY, 0xFFFFFFFF, false);
        } else if (selectedBiomeInfraSlot == BiomeInfraSlot.BRIDGE_SLAB) {
            graphics.drawString(font, "§b• Laje usada no tabuleiro de pontes sobre água.", textX, curY, 0xFF55FFFF, false);
            curY += 10;
            graphics.drawString(font, "§7• Selecione uma laje apropriada no catálogo.", textX, curY, 0xFFAAAAAA, false);
        } else {
            graphics.drawString(font, "§7• Clique em um bloco no catálogo para definir.", textX, curY, 0xFFAAAAAA, false);
        }
    }

    /**
     * Every Y step here is mirrored by the hit tests in mouseClicked. Changing a spacing means
     * changing both places.
     */
    private void renderStandardCanteiroTab(GuiGraphics graphics, int textX, int curY, int mouseX, int mouseY) {
        graphics.drawString(font, "§6Canteiro Lateral (Acostamento / Calçada):", textX, curY, 0xFFFFAA00, false);
        curY += 12;
        graphics.drawString(font, "§7Bordas ao lado da pista principal:", textX, curY, 0xFFAAAAAA, false);

        curY += 8;
        int toggleY = curY;
        // The full-width bar drawn here is the toggle that mouseClicked flips at leftPanelY+50.
        graphics.fill(leftPanelX + 8, toggleY, leftPanelX + leftPanelWidth - 8, toggleY + 18, 0xFF2A2A2A);
        graphics.renderOutline(leftPanelX + 8, toggleY, leftPanelWidth - 16, 18, 0xFF555555);

        String toggleText = (selectedCanteiroLayer == CanteiroLayer.GROUND)
                ? "§eEditando: §aPiso / Calçada (Nível 0)"
                : "§eEditando: §bMargem Elevada (+1 Bloco)";
        graphics.drawCenteredString(font, toggleText, leftPanelX + leftPanelWidth / 2, toggleY + 5, 0xFFFFFFFF);

        curY += 24;
        boolean isGround = (selectedCanteiroLayer == CanteiroLayer.GROUND);
        graphics.drawString(font, (isGround ? "§a§l▶ " : "§7") + "Piso / Calçada (Nível da Pista):",
                textX, curY, isGround ? 0xFF55FF55 : 0xFFAAAAAA, false);
        curY += 12;

        int cols = Math.max(1, (leftPanelWidth - 16) / 22);
        // When empty, the ground list takes a 24 px placeholder instead of slot rows. mouseClicked
        // uses the same value.
        if (workingCanteiroGround.isEmpty()) {
            graphics.drawString(font, "§8(Vazio por padrão. Nenhum bloco)", textX + 4, curY + 4, 0xFF666666, false);
            curY += 24;
        } else {
            for (int i = 0; i < workingCanteiroGround.size(); i++) {
                int r = i / cols;
                int c = i % cols;
                int sx = textX + c * 22;
                int sy = curY + r * 22;
                String bId = workingCanteiroGround.get(i);
                ItemStack st = getCachedStack(bId);

                graphics.fill(sx, sy, sx + 20, sy + 20, 0xFF222222);
                graphics.renderOutline(sx, sy, 20, 20, isGround ? 0xFF22AA22 : 0xFF444444);
                if (!st.isEmpty()) graphics.renderItem(st, sx + 2, sy + 2);

                if (mouseX >= sx && mouseX < sx + 20 && mouseY >= sy && mouseY < sy + 20) {
                    graphics.fill(sx, sy, sx + 20, sy + 20, 0x60FF3333);
                    hoveredActiveBlockId = bId;
                }
            }
            int rows = (workingCanteiroGround.size() + cols - 1) / cols;
            // Advances past the ground rows plus a 6 px gap, before the elevated header.
            curY += rows * 22 + 6;
        }

        boolean isElevated = (selectedCanteiroLayer == CanteiroLayer.ELEVATED);
        graphics.drawString(font, (isElevated ? "§b§l▶ " : "§7") + "Margem Elevada (+1 Bloco - Muros / Arbustos):",
                textX, curY, isElevated ? 0xFF55FFFF : 0xFFAAAAAA, false);
        curY += 12;

        if (workingCanteiroElevated.isEmpty()) {
            // An empty elevated list shows only a placeholder line, and there are no slots to
            // click.
            graphics.drawString(font, "§8(Vazio por padrão. Para folhas ou cercas)", textX + 4, curY + 4, 0xFF666666, false);
        } else {
            for (int i = 0; i < workingCanteiroElevated.size(); i++) {
                int r = i / cols;
                int c = i % cols;
                int sx = textX + c * 22;
                int sy = curY + r * 22;
                String bId = workingCanteiroElevated.get(i);
                ItemStack st = getCachedStack(bId);

                graphics.fill(sx, sy, sx + 20, sy + 20, 0xFF222222);
                graphics.renderOutline(sx, sy, 20, 20, isElevated ? 0xFF33AAEE : 0xFF444444);
                if (!st.isEmpty()) graphics.renderItem(st, sx + 2, sy + 2);

                if (mouseX >= sx && mouseX < sx + 20 && mouseY >= sy && mouseY < sy + 20) {
                    graphics.fill(sx, sy, sx + 20, sy + 20, 0x60FF3333);
                    hoveredActiveBlockId = bId;
                }
            }
        }
    }

    /**
     * Draws the visible window of filteredCatalog with outlines showing how each entry relates to
     * the active tab's working state, then the scrollbar.
     */
    private void renderRightCatalogPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        String countStr = "§a" + filteredCatalog.size() + " §7blocos";
        graphics.drawString(font, countStr, catalogX + catalogWidth - 68, catalogY + 9, 0xFFAAAAAA, false);

        for (int r = 0; r < visibleRows; r++) {
            for (int c = 0; c < visibleCols; c++) {
                int itemIndex = ((scrollRow + r) * visibleCols) + c;
                // Stops the current row at the end of the list, so the last row may be only partly
                // filled.
                if (itemIndex >= filteredCatalog.size()) break;

                CatalogItem item = filteredCatalog.get(itemIndex);
                int sx = gridStartX + c * slotPitch;
                int sy = gridStartY + r * slotPitch;

                graphics.fill(sx, sy, sx + 18, sy + 18, 0xFF1E1E1E);

                if (activeTab == EditorTab.ROAD_SURFACE) {
                    boolean inRoad = workingRoadBlocks.contains(item.idString);
                    boolean isCurrentSlab = item.idString.equals(workingSlab);

                    // An entry that is both a road block and the current slab gets its own
                    // outline, separate from road-only and slab-only entries.
                    if (inRoad && isCurrentSlab) {
                        graphics.renderOutline(sx, sy, 18, 18, 0xFFFFAA00);
                    } else if (inRoad) {
                        graphics.renderOutline(sx, sy, 18, 18, 0xFF22AA22);
                    } else if (isCurrentSlab) {
                        graphics.renderOutline(sx, sy, 18, 18, 0xFF33AAEE);
                    } else {
                        graphics.renderOutline(sx, sy, 18, 18, 0xFF3A3A3A);
                    }
                } else if (activeTab == EditorTab.STEPS_SLAB) {
                    boolean isCurrentSlab = item.idString.equals(workingSlab);
                    graphics.renderOutline(sx, sy, 18, 18, isCurrentSlab ? 0xFF33AAEE : 0xFF3A3A3A);
                } else if (activeTab == EditorTab.CANTEIRO) {
                    if (biomePalette != null) {
                        // In biome mode only the block in the selected slot is highlighted.
                        // Switching slots moves the highlight.
                        String currentSlotBlock = getBlockIdForBiomeSlot(selectedBiomeInfraSlot);
                        boolean isSelectedBlock = item.idString.equals(currentSlotBlock);
                        graphics.renderOutline(sx, sy, 18, 18, isSelectedBlock ? 0xFF55FF55 : 0xFF3A3A3A);
                    } else {
                        boolean inGround = workingCanteiroGround.contains(item.idString);
                        boolean inElevated = workingCanteiroElevated.contains(item.idString);

                        if (inGround && inElevated) {
                            graphics.renderOutline(sx, sy, 18, 18, 0xFFFFAA00);
                        } else if (inGround) {
                            graphics.renderOutline(sx, sy, 18, 18, 0xFF22AA22);
                        } else if (inElevated) {
                            graphics.renderOutline(sx, sy, 18, 18, 0xFF33AAEE);
                        } else {
                            graphics.renderOutline(sx, sy, 18, 18, 0xFF3A3A3A);
                        }
                    }
                }

                graphics.renderItem(item.stack, sx + 1, sy + 1);

                // Marks the hovered cell and records its entry for the catalog tooltip.
                if (mouseX >= sx && mouseX < sx + 18 && mouseY >= sy && mouseY < sy + 18) {
                    graphics.fill(sx, sy, sx + 18, sy + 18, 0x80FFFFFF);
                    hoveredCatalogItem = item;
                }
            }
        }

        // The thumb is proportional and at least 12 px tall. For barH 152, 8 visible rows and 84
        // total, 152*8/84 = 14. At scrollRow 38 of 76, thumbY = barY + 138*38/76 = barY + 69.
        // maxScroll is positive inside this branch.
        if (totalRows > visibleRows) {
            int barX = catalogX + catalogWidth - 8;
            int barY = gridStartY;
            int barH = visibleRows * slotPitch;
            graphics.fill(barX, barY, barX + 5, barY + barH, 0xFF222222);

            int thumbH = Math.max(12, barH * visibleRows / totalRows);
            int maxScroll = totalRows - visibleRows;
            int thumbY = barY + (barH - thumbH) * scrollRow / maxScroll;
            graphics.fill(barX, thumbY, barX + 5, thumbY + thumbH, 0xFFAAAAAA);
        }
    }

    /**
     * Shows at most one tooltip per frame, in this order of priority: catalog entry, working
     * block, slab slot, biome slot.
     */
    private void renderActiveTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (hoveredCatalogItem != null) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(hoveredCatalogItem.stack.getHoverName());
            tooltip.add(Component.literal("§8" + hoveredCatalogItem.idString));

            // The action hints change with the active tab and warn about slab rules before a click
            // is made.
            if (activeTab == EditorTab.ROAD_SURFACE) {
                if (hoveredCatalogItem.isSlab) {
                    tooltip.add(Component.literal("§c[Lajes proibidas na pista sólida!]"));
                    tooltip.add(Component.literal("§b[Clique Direito] §7Definir como laje de degrau"));
                } else {
                    tooltip.add(Component.literal("§e[Clique Esquerdo] §7Adicionar à pista sólida"));
                    tooltip.add(Component.literal("§b[Clique Direito] §7Definir como laje/bloco de degrau"));
                }
            } else if (activeTab == EditorTab.STEPS_SLAB) {
                tooltip.add(Component.literal("§b[Clique] §7Definir como laje de degrau (rampa 0.5 blocos)"));
            } else if (activeTab == EditorTab.CANTEIRO) {
                if (biomePalette != null) {
                    if (selectedBiomeInfraSlot == BiomeInfraSlot.CURB && hoveredCatalogItem.isSlab) {
                        tooltip.add(Component.literal("§c[Proibido usar laje como meio-fio!]"));
                    } else {
                        tooltip.add(Component.literal("§e[Clique] §7Atribuir a: " + selectedBiomeInfraSlot.title));
                    }
                } else {
                    String target = (selectedCanteiroLayer == CanteiroLayer.GROUND) ? "Piso / Calçada" : "Margem Elevada (+1)";
                    if (selectedCanteiroLayer == CanteiroLayer.GROUND && hoveredCatalogItem.isSlab) {
                        tooltip.add(Component.literal("§c[Proibido usar laje no piso/calçada!]"));
                    } else {
                        tooltip.add(Component.literal("§e[Clique] §7Adicionar ao canteiro (" + target + ")"));
                    }
                }
            }
            // The formatted mod name is always the last tooltip line.
            tooltip.add(Component.literal("§9§o" + hoveredCatalogItem.modName));
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        } else if (hoveredActiveBlockId != null) {
            ItemStack stack = getCachedStack(hoveredActiveBlockId);
            List<Component> tooltip = new ArrayList<>();
            // The name line is skipped for ids that resolve to an empty stack, leaving the raw id.
            if (!stack.isEmpty()) tooltip.add(stack.getHoverName());
            tooltip.add(Component.literal("§8" + hoveredActiveBlockId));
            tooltip.add(Component.literal("§c[Clique para remover]"));
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        } else if (hoveredSlabSlot) {
            ItemStack stack = getCachedStack(workingSlab);
            List<Component> tooltip = new ArrayList<>();
            if (!stack.isEmpty()) tooltip.add(stack.getHoverName());
            tooltip.add(Component.literal("§8" + workingSlab));
            tooltip.add(Component.literal("§aLaje exclusiva para rampas de elevação (0.5 blocos)"));
            tooltip.add(Component.literal("§eUsada apenas em desníveis verticais de subida/descida"));
            tooltip.add(Component.literal("§7Clique em qualquer bloco do catálogo para alterar."));
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        } else if (hoveredBiomeSlot != null) {
            String bId = getBlockIdForBiomeSlot(hoveredBiomeSlot);
            ItemStack stack = getCachedStack(bId);
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("§6" + hoveredBiomeSlot.title));
            if (!stack.isEmpty()) tooltip.add(stack.getHoverName());
            tooltip.add(Component.literal("§8" + bId));
            tooltip.add(Component.literal("§7" + hoveredBiomeSlot.description));
            tooltip.add(Component.literal("§e[Clique no slot para selecioná-lo e alterar no catálogo]"));
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    // ── Inner Class ───────────────────────────────────────────────────────────

    public static class CatalogItem {
        /**
         * These values are computed once per entry, so filtering and drawing do not query the
         * registry each frame.
         */
        public final ItemStack stack;
        public final Block block;
        public final ResourceLocation id;
        public final String idString;
        public final String namespace;
        public final String path;
        public final String displayName;
        public final String modName;
        public final boolean isSlab;

        public CatalogItem(Item item) {
            this.stack = new ItemStack(item);
            if (item instanceof BlockItem bi) {
                // Entries come only from block items, so the AIR branch covers a caller passing
                // another kind of item.
                this.block = bi.getBlock();
            } else {
                this.block = Blocks.AIR;
            }
            this.id = BuiltInRegistries.ITEM.getKey(item);
            // A missing registry key leaves the id, namespace and path as empty strings.
            this.idString = this.id != null ? this.id.toString() : "";
            this.namespace = this.id != null ? this.id.getNamespace() : "";
            this.path = this.id != null ? this.id.getPath() : "";
            // The display name is captured when the catalog is built and reused for sorting,
            // search and messages.
            this.displayName = this.stack.getHoverName().getString();
            this.modName = formatModName(this.namespace);
            // An entry counts as a slab if its block is a SlabBlock or its path ends in _slab. A
            // block of another class with the path "marble_slab" is still flagged.
            this.isSlab = (this.block instanceof SlabBlock) || this.path.endsWith("_slab");
        }

        public boolean matches(String query) {
            // A null or blank query matches everything, which restores the full catalog.
            if (query == null || query.isBlank()) return true;
            String q = query.trim().toLowerCase();
            // A leading "@" searches only the namespace and the formatted mod name, so "@abc"
            // matches entries whose namespace contains "abc".
            if (q.startsWith("@")) {
                String modQ = q.substring(1).trim();
                return namespace.toLowerCase().contains(modQ) || modName.toLowerCase().contains(modQ);
            }
            // The exact words slab, laje and lajes filter by the isSlab flag instead of by text.
            if (q.equals("slab") || q.equals("laje") || q.equals("lajes")) {
                return isSlab;
            }
            // Otherwise the query is a case-insensitive substring search over the id, the display
            // name and the namespace.
            return idString.toLowerCase().contains(q) ||
                   displayName.toLowerCase().contains(q) ||
                   namespace.toLowerCase().contains(q);
        }

        /**
         * Turns a namespace into a readable name. "my_cool_mod" becomes "My Cool Mod", "minecraft"
         * becomes "Minecraft" and an empty namespace gives "".
         */
        private static String formatModName(String namespace) {
            if ("minecraft".equals(namespace)) return "Minecraft";
            if (namespace == null || namespace.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (String part : namespace.split("_")) {
                // Skips empty parts, so doubled underscores add no extra spaces.
                if (!part.isEmpty()) {
                    sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(" ");
                }
            }
            return sb.toString().trim();
        }
    }
}
