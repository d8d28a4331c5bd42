/*
 * Lets the player choose which structure ids and tags are active for one of two config lists,
 * picked by Mode, and writes that choice back to the config. The constructor fills a shared set
 * from the config list. It then builds a sorted candidate list from that set, the live structure
 * registry and a fixed list of known ids. init lays out a search box that filters the list widget,
 * the list itself, and bulk buttons. Every row toggle and bulk button edits the same set and then
 * relabels rows. Done and Escape both copy the set into the config, validate it, save it and
 * return to the parent screen.
 */
package com.quameto.client.gui;

import com.quameto.config.RotaConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The mode is fixed for the screen's lifetime, so one instance only ever reads and writes one of
 * the two config lists.
 */
public class RotaStructureListScreen extends Screen {

    private final Screen parentScreen;

    /**
     * Each mode selects the config list that is loaded and saved, plus the title and subtitle
     * drawn at the top.
     */
    public enum Mode {
        VILLAGES("Gerenciador de Vilas & Estruturas Principais",
                 "Estruturas que recebem estradas tronco conectadas."),
        SECONDARY("Gerenciador de Estruturas Secundárias",
                  "Estruturas de aventura (torres, templos, masmorras) que recebem ramais.");

        private final String title;
        private final String subtitle;

        Mode(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private final Mode mode;
    private EditBox searchBox;
    private StructureListWidget listWidget;

    // Nomes de estruturas ativas no modo atual
    private final Set<String> activeStructures = new LinkedHashSet<>();

    // Todas as estruturas descobertas dinamicamente (cacheadas na inicialização)
    private final List<String> allDiscoveredStructures = new ArrayList<>();

    public RotaStructureListScreen(Screen parentScreen, Mode mode) {
        super(Component.literal(mode.title));
        this.parentScreen = parentScreen;
        this.mode = mode;

        // Carrega tags ativas no modo atual
        RotaConfig config = RotaConfig.get();
        // A null list in the config leaves the set empty instead of failing, so every row starts
        // as OFF.
        List<String> current = mode == Mode.VILLAGES ? config.villageStructureTags : config.secondaryStructureTags;
        if (current != null) {
            activeStructures.addAll(current);
        }

        // Escaneia e cacheia estruturas disponíveis do registro dinâmico de estruturas
        discoverAllStructures();
    }

    /**
     * Collects into a TreeSet, so duplicates across the three sources collapse and the result is
     * in string order. Ids starting with '#' sort ahead of letters, so tags come first. Active ids
     * go in first, so an id saved earlier keeps a row even when the registry no longer lists it.
     */
    private void discoverAllStructures() {
        Set<String> discovered = new TreeSet<>();

        // Garante que todas as estruturas já ativas no config estejam listadas
        discovered.addAll(activeStructures);

        // Escaneia via Minecraft.getInstance().level (dinâmico)
        Minecraft mc = Minecraft.getInstance();
        // level is null when no world is loaded, such as when the screen is opened from the main
        // menu. In that case only config and fixed entries appear.
        if (mc.level != null) {
            try {
                // If the registry lookup throws, the exception is swallowed and the list is built
                // from the other two sources.
                Registry<Structure> structureReg = mc.level.registryAccess().registryOrThrow(Registries.STRUCTURE);
                for (ResourceLocation key : structureReg.keySet()) {
                    discovered.add(key.toString());
                }
            } catch (Exception ignored) {}
        }

        // Estruturas conhecidas sempre listadas, mesmo fora do registro atual
        discovered.addAll(List.of(
            // Tags globais conhecidas
            "#minecraft:village",
            "#ctov:village",
            "#towns_and_towers:village",
            "#minecraft:mineshaft",

            // Vanilla Villages & Pillager Outposts
            "minecraft:village_plains",
            "minecraft:village_desert",
            "minecraft:village_savanna",
            "minecraft:village_snowy",
            "minecraft:village_taiga",
            "minecraft:pillager_outpost",

            // Vanilla Aventura & Secundária
            "minecraft:desert_pyramid",
            "minecraft:jungle_pyramid",
            "minecraft:witch_hut",
            "minecraft:swamp_hut",
            "minecraft:igloo",
            "minecraft:ancient_city",
            "minecraft:trail_ruins",
            "minecraft:mansion",
            "minecraft:monument",
            "minecraft:mineshaft",
            "minecraft:fortress",
            "minecraft:bastion_remnant",
            "minecraft:end_city",

            // Compatibilidade Continents Towns & Villages
            "ctov:village_beach",
            "ctov:village_desert",
            "ctov:village_jungle",
            "ctov:village_mesa",
            "ctov:village_mountain",
            "ctov:village_oasis",
            "ctov:village_plains",
            "ctov:village_savanna",
            "ctov:village_swamp",
            "ctov:village_taiga",

            // Compatibilidade Towns and Towers
            "towns_and_towers:village_badlands",
            "towns_and_towers:village_beach",
            "towns_and_towers:village_birch",
            "towns_and_towers:village_jungle",
            "towns_and_towers:village_ocean",
            "towns_and_towers:village_swamp",
            "towns_and_towers:outpost_badlands",
            "towns_and_towers:outpost_birch",

            // Compatibilidade Repurposed Structures
            "repurposed_structures:village_badlands",
            "repurposed_structures:village_birch",
            "repurposed_structures:village_dark_forest",
            "repurposed_structures:village_jungle",
            "repurposed_structures:village_mountains",
            "repurposed_structures:village_mushroom",
            "repurposed_structures:village_oak",
            "repurposed_structures:village_swamp",
            "repurposed_structures:village_giant_taiga"
        ));

        // Cleared before filling, so a repeated call replaces the list instead of appending to it.
        allDiscoveredStructures.clear();
        allDiscoveredStructures.addAll(discovered);
    }

    @Override
    protected void init() {
        // Widget de Busca centralizado na parte superior
        int searchWidth = Math.min(360, width - 40);
        // Centers the box. Example: a width of 300 gives searchWidth min(360, 260) = 260 and x =
        // 20.
        int searchX = (width - searchWidth) / 2;
        searchBox = new EditBox(font, searchX, 32, searchWidth, 20, Component.literal("Buscar..."));
        searchBox.setHint(Component.literal("§8Buscar estrutura (ex: village, ctov, desert)..."));
        // The lambda reads the listWidget field only when the text changes, and by then init has
        // assigned it below. Each change rebuilds the rows from the full candidate list.
        searchBox.setResponder(query -> listWidget.filter(query));
        addRenderableWidget(searchBox);

        // Lista de Estruturas
        int listY = 58;
        // The 58 px top area holds the title, the subtitle and the search box at y 32 to 52. The
        // 42 px bottom strip holds the button row at height - 30.
        int listH = height - listY - 42;
        listWidget = new StructureListWidget(this.minecraft, width, listH, listY, 26);
        // setStructures runs an empty filter, so every init shows all candidates from the top.
        // This includes the init that follows a window resize.
        listWidget.setStructures(allDiscoveredStructures);
        addRenderableWidget(listWidget);

        // Botões Inferiores (Ativar Todos, Desativar Todos, Restaurar Padrão e Concluído)
        int btnY = height - 30;
        // Acts only on the rows the search currently shows. With the query "ctov", it turns on the
        // ctov ids and "#ctov:village" and leaves every other id unchanged.
        addRenderableWidget(Button.builder(Component.literal("Ativar Todos"), btn -> {
            for (String s : listWidget.getVisibleStructures()) {
                activeStructures.add(s);
            }
            listWidget.refreshButtons();
        }).bounds(width / 2 - 200, btnY, 95, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Desativar Todos"), btn -> {
            for (String s : listWidget.getVisibleStructures()) {
                activeStructures.remove(s);
            }
            listWidget.refreshButtons();
        }).bounds(width / 2 - 100, btnY, 95, 20).build());

        // Replaces the whole set regardless of the filter. Plain words such as "village" or
        // "tower" are not candidates, so they get no row, but they stay in the set and are saved.
        addRenderableWidget(Button.builder(Component.literal("Restaurar Padrão"), btn -> {
            activeStructures.clear();
            if (mode == Mode.VILLAGES) {
                activeStructures.addAll(List.of(
                    "#minecraft:village", "#ctov:village", "#towns_and_towers:village",
                    "minecraft:village_plains", "minecraft:village_desert", "minecraft:village_savanna",
                    "minecraft:village_snowy", "minecraft:village_taiga", "village"
                ));
            } else {
                activeStructures.addAll(List.of(
                    "minecraft:pillager_outpost", "minecraft:desert_pyramid", "minecraft:jungle_pyramid",
                    "minecraft:witch_hut", "minecraft:swamp_hut", "minecraft:igloo", "minecraft:ancient_city",
                    "minecraft:trail_ruins", "outpost", "tower", "temple", "mansion", "legendarydungeons"
                ));
            }
            listWidget.refreshButtons();
        }).bounds(width / 2 + 5, btnY, 100, 20).build());

        // Together the four buttons span from width/2 - 200 to width/2 + 205.
        addRenderableWidget(Button.builder(Component.literal("Concluído"), btn -> saveAndClose())
                .bounds(width / 2 + 115, btnY, 90, 20).build());
    }

    /**
     * The set is copied into a fresh list in the order each id was first inserted. An id removed
     * and added again moves to the end. validate runs on the config before it is written.
     */
    private void saveAndClose() {
        RotaConfig config = RotaConfig.get();
        List<String> result = new ArrayList<>(activeStructures);
        if (mode == Mode.VILLAGES) {
            config.villageStructureTags = result;
        } else {
            config.secondaryStructureTags = result;
        }
        config.validate();
        RotaConfig.save();
        this.minecraft.setScreen(parentScreen);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The headings are drawn after super.render, so they sit on top of whatever it painted.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Titulo correspondente ao modo
        graphics.drawCenteredString(font, "§6§l" + mode.title, width / 2, 10, 0xFFFFAA00);
        graphics.drawCenteredString(font, "§7" + mode.subtitle, width / 2, 21, 0xFFAAAAAA);
    }

    @Override
    public void onClose() {
        // Closing with Escape goes through the same save path as the Done button.
        saveAndClose();
    }

    // ==========================================
    // Widget da lista unificado para alternar e pesquisar estruturas
    // ==========================================
    private class StructureListWidget extends ContainerObjectSelectionList<StructureEntry> {
        /**
         * Holds every candidate, so each filter starts from the full list and not from the
         * previous result.
         */
        private final List<String> originalList = new ArrayList<>();
        /**
         * Holds the ids of the rows currently shown, in the same order. The bulk buttons read it.
         */
        private final List<String> currentFiltered = new ArrayList<>();

        public StructureListWidget(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }

        public void setStructures(List<String> list) {
            originalList.clear();
            originalList.addAll(list);
            filter("");
        }

        /**
         * Rebuilds every row from scratch. The query is trimmed, lowercased and matched as a
         * substring of the lowercased id. Example: " Desert " matches minecraft:village_desert,
         * minecraft:desert_pyramid and ctov:village_desert. An empty or null query keeps all ids.
         */
        public void filter(String query) {
            clearEntries();
            currentFiltered.clear();
            String q = query == null ? "" : query.trim().toLowerCase();
            for (String strId : originalList) {
                if (!q.isEmpty() && !strId.toLowerCase().contains(q)) {
                    continue;
                }
                currentFiltered.add(strId);
                addEntry(new StructureEntry(strId));
            }
            // Scroll resets to the top because the old offset may exceed a shorter list.
            setScrollAmount(0);
        }

        public List<String> getVisibleStructures() {
            // Returns the live list, so a caller sees the rows change on the next filter.
            return currentFiltered;
        }

        /**
         * Needed after bulk edits, because a row relabels itself only when it is built or when its
         * own button is pressed.
         */
        public void refreshButtons() {
            for (StructureEntry entry : children()) {
                entry.updateButtonState();
            }
        }

        @Override
        public int getRowWidth() {
            // Rows are at most 480 px wide and keep a 20 px margin on each side on narrow screens.
            return Math.min(480, width - 40);
        }

        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 10 px to the right of the centered row's right edge.
            return width / 2 + getRowWidth() / 2 + 10;
        }
    }

    private class StructureEntry extends ContainerObjectSelectionList.Entry<StructureEntry> {
        private final String structureId;
        private final Button toggleButton;
        /**
         * Both lists hold only the toggle, so the list forwards clicks, focus and narration to it.
         */
        private final List<GuiEventListener> children = new ArrayList<>();
        private final List<NarratableEntry> narratables = new ArrayList<>();

        public StructureEntry(String structureId) {
            this.structureId = structureId;

            // Flips this id's membership in the shared set. Its position is set again on every
            // render.
            this.toggleButton = Button.builder(Component.empty(), btn -> {
                if (activeStructures.contains(structureId)) {
                    activeStructures.remove(structureId);
                } else {
                    activeStructures.add(structureId);
                }
                updateButtonState();
            }).bounds(0, 0, 140, 20).build();

            // Labels the button at once, so rows rebuilt by a filter match the current set.
            updateButtonState();

            children.add(toggleButton);
            narratables.add(toggleButton);
        }

        public void updateButtonState() {
            boolean active = activeStructures.contains(structureId);
            if (active) {
                toggleButton.setMessage(Component.literal("§aCONECTADO (ON)"));
            } else {
                toggleButton.setMessage(Component.literal("§cIGNORADO (OFF)"));
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return children;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return narratables;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
            Minecraft mc = Minecraft.getInstance();

            // Cor de destaque
            if (isHovered) {
                graphics.fill(left, top, left + width, top + height, 0x22FFFFFF);
            }

            // Parsing examples: "#ctov:village" gives the badge [tag] and keeps the full id as the
            // name. "ctov:village_beach" gives [ctov] and village_beach. An id with no colon gives
            // [minecraft] and the whole id.
            String namespace = "minecraft";
            String path = structureId;

            // Se a estrutura mapeada for uma tag, destacamos
            if (structureId.startsWith("#")) {
                namespace = "tag";
                path = structureId;
            } else if (structureId.contains(":")) {
                String[] parts = structureId.split(":", 2);
                namespace = parts[0];
                path = parts[1];
            }

            // Cor da Badge
            int badgeColor = structureId.startsWith("#") ? 0xFFFFAA00 : 0xFF55FF55;
            String badge = "[" + namespace + "]";

            // The text is centered vertically, using (row height - line height) / 2 as the offset.
            graphics.drawString(mc.font, badge, left + 6, top + (height - mc.font.lineHeight) / 2, badgeColor, false);

            int nameX = left + mc.font.width(badge) + 12;
            // Reserves 160 px at the right for the 140 px toggle, which starts 145 px from the
            // row's right edge, plus a gap.
            int maxNameW = width - 160 - (nameX - left);
            String displayPath = path;
            if (mc.font.width(displayPath) > maxNameW) {
                // The text is cut to maxNameW - 8 so the appended ellipsis still fits in the space
                // left.
                displayPath = mc.font.plainSubstrByWidth(displayPath, maxNameW - 8) + "...";
            }
            graphics.drawString(mc.font, displayPath, nameX, top + (height - mc.font.lineHeight) / 2, 0xFFFFFFFF, false);

            // Renderiza o botão interruptor ON/OFF à direita
            int btnX = left + width - 145;
            int btnY = top + (height - 20) / 2;
            toggleButton.setX(btnX);
            toggleButton.setY(btnY);
            toggleButton.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
