// Stand-in for Minecraft 1.21.1's ReceivingLevelScreen: plain, the "Loading terrain..." screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    /**
     * Takes no arguments and never closes itself, unlike Minecraft's, which is given a
     * level-received check and closes once the level arrives.
     */
    public ReceivingLevelScreen() {
        super(Component.literal("Loading terrain..."));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title.getString(), width / 2, height / 2 - 50, 0xFFFFFFFF);
    }
}
