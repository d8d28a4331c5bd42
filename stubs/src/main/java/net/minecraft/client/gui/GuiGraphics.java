// Stand-in for Minecraft 1.21.1's GuiGraphics: plain, records the strings (and item ids) drawn with their position and draws nothing else.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public record DrawnString(String text, int x, int y) {
    }

    private final List<DrawnString> strings = new ArrayList<>();
    private int[] scissor;

    /** The strings drawn so far, in drawing order; text outside an active scissor box is left out. */
    public List<DrawnString> strings() {
        return strings;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        int width = font.width(text);
        if (scissor == null || x < scissor[2] && x + width > scissor[0] && y < scissor[3] && y + font.lineHeight > scissor[1]) {
            strings.add(new DrawnString(text, x, y));
        }
        return x + width;
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** Tooltips open 12 pixels right of and above the mouse, flip left or move up to stay on screen. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line.getString()));
        int height = 8 + (lines.size() - 1) * 10 + (lines.size() > 1 ? 2 : 0);
        Minecraft minecraft = Minecraft.getInstance();
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > minecraft.getGuiScaledWidth()) x = Math.max(4, mouseX - 24 - width);
        if (y + height + 3 > minecraft.getGuiScaledHeight()) y = minecraft.getGuiScaledHeight() - height - 3;
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i).getString(), x, y, 0xFFFFFFFF, true);
            y += i == 0 ? 12 : 10;
        }
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        // This is one box, not a stack. A nested call replaces the outer box and disableScissor
        // clears it, unlike the game's scissor stack.
        scissor = new int[] {minX, minY, maxX, maxY};
    }

    public void disableScissor() {
        scissor = null;
    }

    // No pixels: fills and outlines are taken and not drawn; an item is recorded as its id in brackets.
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (scissor == null || x < scissor[2] && x + 16 > scissor[0] && y < scissor[3] && y + 16 > scissor[1]) {
            strings.add(new DrawnString("[" + stack + "]", x, y));
        }
    }
}
