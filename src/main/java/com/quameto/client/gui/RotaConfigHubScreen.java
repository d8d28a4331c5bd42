/*
 * Shows the top-level settings menu. init lays out one button per RotaConfigCategory in a
 * two-column grid, each opening a RotaCategoryScreen for that category with this screen as parent,
 * plus a done button at the bottom. render draws the title lines and, while the cursor is over a
 * category button, that category's description in a bar above the done button. Leaving through the
 * done button or onClose validates the shared RotaConfig, saves it and returns to the screen that
 * opened this one.
 */
package com.quameto.client.gui;

import com.quameto.config.RotaConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RotaConfigHubScreen extends Screen {

    private final Screen parentScreen;
    /**
     * Recomputed on every render; an empty value means no bar is drawn.
     */
    private String hoveredDescription = "";

    public RotaConfigHubScreen(Screen parentScreen) {
        super(Component.literal("Rota Roads: Shaper - Configurações"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        RotaConfigCategory[] categories = RotaConfigCategory.values();
        
        // Grid layout calculations
        int btnWidth = 210;
        int btnHeight = 24;
        int gapX = 14;
        int gapY = 8;
        
        int totalGridWidth = (btnWidth * 2) + gapX;
        int startX = (this.width - totalGridWidth) / 2;
        // The grid is centred horizontally and starts 80 pixels above mid-height, but never higher
        // than y 50.
        int startY = Math.max(50, (this.height / 2) - 80);

        for (int i = 0; i < categories.length; i++) {
            RotaConfigCategory cat = categories[i];
            // Fills rows left to right. On an 854-wide screen startX is 210, so category 3 lands
            // in column 1, row 1 at x 434 and y startY + 32.
            int col = i % 2;
            int row = i / 2;
            
            int x = startX + col * (btnWidth + gapX);
            int y = startY + row * (btnHeight + gapY);

            Button catButton = Button.builder(cat.getTitle(), (btn) -> {
                this.minecraft.setScreen(new RotaCategoryScreen(this, cat));
            }).bounds(x, y, btnWidth, btnHeight).build();

            this.addRenderableWidget(catButton);
        }

        // "Concluído" Button at bottom
        int doneWidth = 200;
        int doneX = (this.width - doneWidth) / 2;
        int doneY = this.height - 34;

        this.addRenderableWidget(Button.builder(Component.literal("Concluído"), (btn) -> {
            // Validation runs before save so that save sees the validated values.
            RotaConfig.get().validate(); // Validate before saving
            RotaConfig.save(); // Save State
            this.minecraft.setScreen(parentScreen);
        }).bounds(doneX, doneY, doneWidth, 22).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, then the header text on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);

        // Draw header
        graphics.drawCenteredString(this.font, "§6§lRota Roads: Shaper", this.width / 2, 16, 0xFFFFAA00);
        graphics.drawCenteredString(this.font, "§7Menu de Configurações - Selecione uma área para personalizar", this.width / 2, 29, 0xFFAAAAAA);

        // Calculate and render hovered description
        detectHoveredDescription(mouseX, mouseY);
        if (!hoveredDescription.isEmpty()) {
            // The bar sits 56 pixels above the bottom, clear of the done button placed at height -
            // 34.
            int barY = this.height - 56;
            graphics.fill(this.width / 2 - 250, barY - 2, this.width / 2 + 250, barY + 12, 0x88000000);
            graphics.drawCenteredString(this.font, "§e" + hoveredDescription, this.width / 2, barY, 0xFFFFFF);
        }
    }

    /**
     * Repeats init's grid arithmetic instead of asking the widgets. Any change to the layout
     * constants in init must be mirrored here, or descriptions will match the wrong area. The
     * bounds are inclusive, so the pixel just past a button's right or bottom edge still counts.
     */
    private void detectHoveredDescription(int mouseX, int mouseY) {
        RotaConfigCategory[] categories = RotaConfigCategory.values();
        int btnWidth = 210;
        int btnHeight = 24;
        int gapX = 14;
        int gapY = 8;
        
        int totalGridWidth = (btnWidth * 2) + gapX;
        int startX = (this.width - totalGridWidth) / 2;
        int startY = Math.max(50, (this.height / 2) - 80);

        for (int i = 0; i < categories.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int x = startX + col * (btnWidth + gapX);
            int y = startY + row * (btnHeight + gapY);

            if (mouseX >= x && mouseX <= x + btnWidth && mouseY >= y && mouseY <= y + btnHeight) {
                hoveredDescription = categories[i].getDescription();
                return;
            }
        }
        hoveredDescription = "";
    }

    @Override
    public void onClose() {
        // Uses the same path as the done button, so closing with Escape also validates and saves.
        RotaConfig.get().validate();
        RotaConfig.save();
        this.minecraft.setScreen(parentScreen);
    }
}
