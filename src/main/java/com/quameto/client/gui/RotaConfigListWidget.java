/*
 * Scrollable list of config rows for a category screen. setOptions stores the full option list and
 * setFilter stores a search query. Both rebuild the visible entries from that stored list, so each
 * rebuild creates fresh RotaConfigEntry rows whose controls read their values from the options
 * again.
 */
package com.quameto.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

public class RotaConfigListWidget extends ContainerObjectSelectionList<RotaConfigEntry> {

    private final RotaCategoryScreen parentScreen;
    /**
     * Kept apart from the displayed entries so a filter can be cleared without the caller
     * supplying the options again.
     */
    private final List<RotaConfigOption> allOptions = new ArrayList<>();
    private String currentFilter = "";

    public RotaConfigListWidget(Minecraft minecraft, int width, int height, int y, int itemHeight, RotaCategoryScreen parentScreen) {
        super(minecraft, width, height, y, itemHeight);
        this.parentScreen = parentScreen;
    }

    public void setOptions(List<RotaConfigOption> options) {
        this.allOptions.clear();
        this.allOptions.addAll(options);
        rebuildEntries();
    }

    public void setFilter(String query) {
        // Null becomes empty, which shows every option, headers included. The query is trimmed and
        // lowercased to match the lowercased titles and descriptions below.
        this.currentFilter = query == null ? "" : query.trim().toLowerCase();
        rebuildEntries();
    }

    private void rebuildEntries() {
        this.clearEntries();
        for (RotaConfigOption opt : allOptions) {
            if (currentFilter.isEmpty()) {
                this.addEntry(new RotaConfigEntry(opt, parentScreen, 120));
            } else {
                // Filtro: exibe o item se o título ou a descrição contiver o filtro
                if (opt.getType() == RotaConfigOption.Type.HEADER) {
                    continue; // Cabeçalhos não entram no modo de busca
                }
                String title = opt.getTitle().getString().toLowerCase();
                String desc = opt.getDescription().toLowerCase();
                if (title.contains(currentFilter) || desc.contains(currentFilter)) {
                    this.addEntry(new RotaConfigEntry(opt, parentScreen, 120));
                }
            }
        }
        // Resets the scroll to the top so a shorter filtered list is not left scrolled past its
        // end.
        this.setScrollAmount(0);
    }

    @Override
    public int getRowWidth() {
        // Full width of the list minus 24px of padding
        return this.width - 24;
    }

    @Override
    protected int getScrollbarPosition() {
        // Scrollbar sits 8px from the right edge of the list
        return this.width - 8;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
    }
}
