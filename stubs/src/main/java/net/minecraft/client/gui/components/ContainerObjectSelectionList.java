// Stand-in for Minecraft 1.21.1's ContainerObjectSelectionList: plain, rows from the top with scroll, input to the rows.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's list, only the rows are drawn here, with no background, separators or
 * scrollbar, and there is no header offset, so the first row starts 4 pixels below the list's top.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    private static final int SCROLLBAR_WIDTH = 6;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private E focusedEntry;
    private boolean dragging;
    private boolean scrolling;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return entries;
    }

    protected void clearEntries() {
        entries.clear();
        focusedEntry = null;
        dragging = false;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    private int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    private int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + getRowWidth() / 2 + 6;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, getMaxScroll());
    }

    private int getMaxScroll() {
        return Math.max(0, entries.size() * itemHeight - (height - 4));
    }

    private E getEntryAtPosition(double mouseX, double mouseY) {
        int left = getX() + width / 2 - getRowWidth() / 2;
        if (mouseX < left || mouseX > left + getRowWidth() || mouseY < getY() || mouseY >= getY() + height) return null;
        int rel = (int) Math.floor(mouseY - getY()) - 4 + (int) scrollAmount;
        int index = rel / itemHeight;
        return rel >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /** Rows are clipped to the list's area; each row gets its index, top, left, row width and height. */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        graphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight >= getY() && top <= getY() + height) {
                E entry = entries.get(i);
                entry.render(graphics, i, top, getRowLeft(), getRowWidth(), itemHeight - 4, mouseX, mouseY, entry == hovered, partialTick);
            }
        }
        graphics.disableScissor();
    }

    private boolean onScrollbar(double mouseX) {
        int bar = getScrollbarPosition();
        return getMaxScroll() > 0 && mouseX >= bar && mouseX < bar + SCROLLBAR_WIDTH;
    }

    /** Pressing or dragging on the scrollbar moves the rows in proportion to the height. */
    private void scrollTo(double mouseY) {
        // A press or drag on the bar jumps the scroll to match the mouse's height in the list,
        // whereas the game's list starts scrolling on the press and then moves by the drag
        // distance scaled to the content.
        setScrollAmount((mouseY - getY()) / height * getMaxScroll());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        if (button == 0 && onScrollbar(mouseX)) {
            scrolling = true;
            scrollTo(mouseY);
            return true;
        }
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            if (focusedEntry != entry) {
                if (focusedEntry != null) focusedEntry.setFocused(false);
                focusedEntry = entry;
            }
            dragging = button == 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        scrolling = false;
        if (button == 0 && dragging && focusedEntry != null) {
            dragging = false;
            return focusedEntry.mouseReleased(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0) return false;
        if (scrolling) {
            scrollTo(mouseY);
            return true;
        }
        return dragging && focusedEntry != null && focusedEntry.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return focusedEntry != null && focusedEntry.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return focusedEntry != null && focusedEntry.charTyped(codePoint, modifiers);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractContainerEventHandler {
        public abstract List<? extends NarratableEntry> narratables();

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean isHovered, float partialTick);
    }
}
