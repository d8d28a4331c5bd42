/*
 * Shows the settings of one category in two columns. init sizes the left list, fills it from
 * RotaCategoryOptionBuilder, focuses the first non-header option, and wires up the buttons and the
 * search box. render draws the title, a divider and an inspector panel that describes whatever
 * focusedOption currently holds, and setFocusedOption is the public way to change it. The Back
 * button, the Save button and onClose all run validate and then save on the shared RotaConfig
 * before returning to parentHub, so all three exit paths store the config the same way.
 */
package com.quameto.client.gui;

import com.quameto.config.RotaConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Tela de configurações de uma categoria do mod Rota Roads.
 * Mostra a lista de opções à esquerda, um painel de inspeção com a descrição da opção focada
 * à direita e uma barra de busca.
 */
public class RotaCategoryScreen extends Screen {

    /**
     * The screen every exit path returns to.
     */
    private final Screen parentHub;
    private final RotaConfigCategory category;
    private RotaConfigListWidget listWidget;
    private EditBox searchBox;
    /**
     * Stays null until init finds a non-header option; while it is null, the inspector shows the
     * generic help text.
     */
    private RotaConfigOption focusedOption = null;

    public RotaCategoryScreen(Screen parentHub, RotaConfigCategory category) {
        super(category.getTitle());
        this.parentHub = parentHub;
        this.category = category;
    }

    /**
     * Null and HEADER options are ignored, so focus stays on the last real option and headers are
     * never described in the inspector.
     */
    public void setFocusedOption(RotaConfigOption option) {
        if (option != null && option.getType() != RotaConfigOption.Type.HEADER) {
            this.focusedOption = option;
        }
    }

    @Override
    protected void init() {
        // The list takes 67% of the width and the space between the 36 px header and the 36 px
        // footer. For example, a 480 by 240 screen gives a 321 px wide, 168 px tall list.
        int listWidth = (int) (this.width * 0.67);
        int startY = 36;
        int footerHeight = 36;
        int listHeight = this.height - startY - footerHeight;

        // Injeta o List Widget customizado da subcategoria na parte esquerda
        this.listWidget = new RotaConfigListWidget(this.minecraft, listWidth, listHeight, startY, 28, this);
        List<RotaConfigOption> options = RotaCategoryOptionBuilder.buildOptions(category, this);
        this.listWidget.setOptions(options);
        
        // Define a primeira opção como focada por padrão para a explicação aparecer na carga da tela
        if (!options.isEmpty()) {
            for (RotaConfigOption opt : options) {
                if (opt.getType() != RotaConfigOption.Type.HEADER) {
                    this.focusedOption = opt;
                    break;
                }
            }
        }
        this.addRenderableWidget(this.listWidget);

        // Botão Voltar
        this.addRenderableWidget(Button.builder(Component.literal("← Voltar"), btn -> {
            // Back runs validate and then save before leaving, exactly like the Save button, so
            // leaving by Back does not discard edits.
            RotaConfig.get().validate();
            RotaConfig.save();
            this.minecraft.setScreen(this.parentHub);
        }).bounds(12, 8, 85, 20).build());

        // Botão Restaurar Padrão local deste painel
        this.addRenderableWidget(Button.builder(Component.literal("Restaurar Padrões"), btn -> {
            // Defaults are looked up by the enum constant's name. The list is rebuilt so the
            // widgets show the restored values, but nothing is written to disk until one of the
            // exit paths runs.
            RotaConfig.get().restoreDefaultsForCategory(category.name());
            this.listWidget.setOptions(RotaCategoryOptionBuilder.buildOptions(category, this));
        }).bounds(12, this.height - 28, 130, 20).build());

        // Botão Salvar Principal
        this.addRenderableWidget(Button.builder(Component.literal("Salvar Alterações"), btn -> {
            RotaConfig.get().validate();
            RotaConfig.save();
            this.minecraft.setScreen(this.parentHub);
        }).bounds(150, this.height - 28, 120, 20).build());

        // Barra de Busca na base do painel direito
        int rightPanelStartX = listWidth + 8;
        int searchWidth = this.width - rightPanelStartX - 12;
        this.searchBox = new EditBox(this.font, rightPanelStartX, this.height - 28, searchWidth, 20, Component.literal("Buscar..."));
        this.searchBox.setHint(Component.literal("§8Buscar opção..."));
        // Each edit of the text passes the whole current query to the list filter.
        this.searchBox.setResponder(query -> {
            this.listWidget.setFilter(query);
        });
        this.addRenderableWidget(this.searchBox);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // Renderiza o Título da Categoria no Header esquerdo
        int startX = 105;
        int listWidth = (int) (this.width * 0.65);
        int maxTitleWidth = listWidth - startX - 8;
        String titleStr = category.getTitle().getString();
        // Titles wider than the header slot are cut 8 px shorter than the limit to leave room for
        // the "..." suffix. For example, with listWidth 312 the limit is 312 - 105 - 8 = 199 px,
        // and the text is cut at 191 px.
        if (this.font.width(titleStr) > maxTitleWidth) {
            titleStr = this.font.plainSubstrByWidth(titleStr, maxTitleWidth - 8) + "...";
        }
        graphics.drawString(this.font, titleStr, startX, 14, 0xFFFFAA00, false);

        // Desenha divisor vertical dividindo o painel principal do Inspector
        int topY = 36;
        int bottomY = this.height - 36;
        // A 1 px wide vertical line, drawn 2 px right of the list width used here.
        graphics.fill(listWidth + 2, topY, listWidth + 3, bottomY, 0xFF444444);

        // Renderiza o Inspector Panel
        renderInspectorPanel(graphics, listWidth + 8, topY, this.width - listWidth - 18, bottomY - topY);
    }

    private void renderInspectorPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Fundo escuro semitransparente do inspetor
        graphics.fill(x, y, x + width, y + height, 0xCC111111);
        graphics.renderOutline(x, y, width, height, 0xFF555555);

        int innerX = x + 12;
        int innerY = y + 10;
        int innerWidth = width - 24;

        if (focusedOption == null) {
            graphics.drawString(this.font, "§6Ajuda & Descrição", innerX, innerY, 0xFFFFAA00, false);
            graphics.fill(innerX, innerY + 12, innerX + innerWidth, innerY + 13, 0xFF444444);
            
            // Texto padrão de ajuda
            List<FormattedCharSequence> lines = this.font.split(Component.literal("§7Passe o mouse ou clique sobre qualquer configuração à esquerda para ver a explicação detalhada, valores padrão e dicas de funcionamento."), innerWidth);
            int curY = innerY + 20;
            for (FormattedCharSequence line : lines) {
                graphics.drawString(this.font, line, innerX, curY, 0xFFCCCCCC, false);
                curY += 11;
            }
            return;
        }

        // Título da opção focada
        var titleLines = this.font.split(Component.literal("§6§l" + focusedOption.getTitle().getString()), innerWidth);
        int curY = innerY;
        for (var titleLine : titleLines) {
            graphics.drawString(this.font, titleLine, innerX, curY, 0xFFFFAA00, false);
            curY += 12;
        }
        graphics.fill(innerX, curY + 2, innerX + innerWidth, curY + 3, 0xFF555555);
        
        int contentY = curY + 8;

        // Descrição detalhada com quebra de texto
        var descLines = this.font.split(Component.literal("§f" + focusedOption.getDescription()), innerWidth);
        for (var descLine : descLines) {
            graphics.drawString(this.font, descLine, innerX, contentY, 0xFFEEEEEE, false);
            contentY += 11;
        }
        contentY += 8;

        // Bloco de Dica/Exemplo quando disponível
        if (focusedOption.getExampleTip() != null && !focusedOption.getExampleTip().isEmpty()) {
            graphics.fill(innerX - 4, contentY - 2, innerX + innerWidth + 4, contentY + 1, 0xFF333333);
            contentY += 4;
            graphics.drawString(this.font, "§e§lDica / Exemplo:", innerX, contentY, 0xFFFFAA00, false);
            contentY += 12;

            var tipLines = this.font.split(Component.literal("§b" + focusedOption.getExampleTip()), innerWidth);
            for (var tipLine : tipLines) {
                graphics.drawString(this.font, tipLine, innerX, contentY, 0xFF88DDFF, false);
                contentY += 11;
            }
            contentY += 8;
        }

        // Informação de Default Value
        if (focusedOption.getDefaultValueText() != null && !focusedOption.getDefaultValueText().isEmpty()) {
            var defLines = this.font.split(Component.literal("§7Padrão recomendado: §a" + focusedOption.getDefaultValueText()), innerWidth);
            for (var defLine : defLines) {
                graphics.drawString(this.font, defLine, innerX, contentY, 0xFFAAAAAA, false);
                contentY += 11;
            }
        }
    }

    /**
     * Escape takes the same path as the Back button: validate, save, then return to the hub.
     */
    @Override
    public void onClose() {
        RotaConfig.get().validate();
        RotaConfig.save();
        this.minecraft.setScreen(this.parentHub);
    }
}
