// Stand-in for Minecraft 1.21.1's Minecraft (the client): plain, the open screen, font, level, sounds and frames.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ScreenEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    // An 854x480 window at GUI scale 2: screens are laid out in 427x240.
    private static final int WINDOW_WIDTH = 854;
    private static final int WINDOW_HEIGHT = 480;
    private static final int GUI_SCALE = 2;

    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    /** The world the client is in, or null before one is joined. */
    public ClientLevel level;
    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public int getGuiScaledWidth() {
        return Math.ceilDiv(WINDOW_WIDTH, GUI_SCALE);
    }

    public int getGuiScaledHeight() {
        return Math.ceilDiv(WINDOW_HEIGHT, GUI_SCALE);
    }

    /** Shows the screen (null closes it) and lays it out for the window; a screen shown again is rebuilt. */
    public void setScreen(Screen screen) {
        // The old screen gets no removed() call here, unlike the game's setScreen.
        this.screen = screen;
        if (screen != null) screen.init(this, getGuiScaledWidth(), getGuiScaledHeight());
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** One frame: the open screen renders, then ScreenEvent.Render.Post goes out on the game bus, as NeoForge does. */
    public GuiGraphics renderFrame(IEventBus gameBus, int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, 0.0f);
            gameBus.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        return graphics;
    }
}
