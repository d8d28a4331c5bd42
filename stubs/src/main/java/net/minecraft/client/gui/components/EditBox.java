// Stand-in for Minecraft 1.21.1's EditBox: plain, typed text at the end, backspace, responder, hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private final int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        changeValue(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    /**
     * Setting the same text again calls no responder here, whereas the game's setValue calls it
     * each time its filter accepts the text.
     */
    private void changeValue(String text) {
        if (text.equals(value)) return;
        value = text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typing is gated by active here, where the game checks its separate editable flag.
        if (!isFocused() || !visible || !active) return false;
        // Control characters and the formatting sign are refused, as in the game.
        if (codePoint < ' ' || codePoint == 127 || codePoint == '§') return false;
        if (value.length() < maxLength) changeValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active || keyCode != KEY_BACKSPACE) return false;
        if (!value.isEmpty()) changeValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, getX() + 4, textY, 0xFF707070, true);
        } else {
            graphics.drawString(font, value + (isFocused() ? "_" : ""), getX() + 4, textY, 0xFFE0E0E0, true);
        }
    }
}
