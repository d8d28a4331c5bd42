// Stand-in for Minecraft 1.21.1's AbstractSliderButton: plain, a click or drag sets value from the x position.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * There is no keyPressed here, while the game's slider also moves with the arrow keys.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    /** The handle is 8 pixels wide, so the track runs from x + 4 to x + width - 4. */
    private void setValueFromMouse(double mouseX) {
        double old = value;
        value = Math.clamp((mouseX - (getX() + 4)) / (width - 8), 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderMessage(graphics);
    }
}
