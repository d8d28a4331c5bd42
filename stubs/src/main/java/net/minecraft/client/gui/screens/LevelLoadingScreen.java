// Stand-in for Minecraft 1.21.1's LevelLoadingScreen: plain, shows the spawn area's progress while the world loads.
package net.minecraft.client.gui.screens;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    private final IntSupplier progressPercent;

    /** The game reads the percentage from the server's chunk progress listener; here the caller supplies it. */
    public LevelLoadingScreen(IntSupplier progressPercent) {
        super(Component.literal("Loading"));
        this.progressPercent = progressPercent;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int percent = Math.clamp(progressPercent.getAsInt(), 0, 100);
        // Only the percentage is drawn; Minecraft's screen also draws the grid of chunk progress.
        graphics.drawCenteredString(font, percent + "%", width / 2, height / 2 - 4 - 30, 0xFFFFFFFF);
    }
}
