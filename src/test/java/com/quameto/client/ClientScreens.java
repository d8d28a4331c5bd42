/*
 * Base class for the client screen tests. Each test gets a fresh temporary config directory with
 * default settings, a client level and the mod's client registration, and all of these are put
 * back afterwards. The helpers find text by rendering a frame and reading the drawn strings with
 * formatting codes stripped. They then turn a found string's position into mouse presses and
 * releases, so a test names only the labels a player would see. Typing goes through the first
 * EditBox on the screen, and the saved config is read back from the temporary directory.
 */
package com.quameto.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameto.config.RotaConfig;
import com.rotacore.RotaCore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.DrawnString;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Drives the mod's screens on the stand-in client the way a player does: what is drawn, clicks, keys, typing. */
abstract class ClientScreens {
    /**
     * Key codes passed to Screen.keyPressed by esc() and by the clearing loop in type().
     */
    static final int ESC = 256;
    static final int BACKSPACE = 259;

    @TempDir Path dir;
    final Minecraft mc = Minecraft.getInstance();
    /**
     * Parent screen handed to the config screen factory; tests check that leaving the hub lands
     * back on exactly this object.
     */
    final Screen modList = new Screen(Component.literal("Mods")) {};
    final ModContainer container = new ModContainer();
    /**
     * Bus passed to every rendered frame, separate from the fresh bus given to registerClient.
     */
    final IEventBus gameBus = BusBuilder.builder().build();
    /**
     * Saved in startClient and restored in stopClient, because the config directory and RotaCore's
     * config are shared by every test in the run.
     */
    private Path oldConfigDir;
    private int oldCellSize;

    @BeforeEach
    void startClient() {
        oldConfigDir = FMLPaths.CONFIGDIR.get();
        FMLPaths.CONFIGDIR.set(dir);
        oldCellSize = RotaCore.getConfig().regionalCellSizeChunks;
        RotaConfig.load(); // no file yet: fresh defaults
        mc.level = new ClientLevel(RegistryAccess.INSTANCE);
        // openHub later reads the config screen factory from this same container, so registration
        // must run before any screen is opened.
        QuameToClient.registerClient(BusBuilder.builder().build(), container);
    }

    @AfterEach
    void stopClient() throws IOException {
        // Closes whatever screen a test left open before the level and config underneath it are
        // torn down.
        mc.setScreen(null);
        mc.level = null;
        // The cell size lives in RotaCore's config, apart from RotaConfig, and a test changes it
        // through a slider, so it is set back here.
        RotaCore.getConfig().regionalCellSizeChunks = oldCellSize;
        // Removing the saved file before load makes load fall back to defaults, as in startClient;
        // only then is the old directory put back.
        Files.deleteIfExists(dir.resolve("rota_roads.json"));
        RotaConfig.load();
        FMLPaths.CONFIGDIR.set(oldConfigDir);
    }

    /** The mods list's Config button: the factory registered on the container. */
    void openHub() {
        mc.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, modList));
    }

    void openPalette(String themeRow) {
        openHub();
        click("Temas & Paletas");
        clickControl(themeRow);
    }

    static String plain(String s) {
        // Strips each two-character formatting code, the section sign plus the following
        // character: "§aDone§r" becomes "Done".
        return s.replaceAll("§.", "");
    }

    List<DrawnString> drawn(int mouseX, int mouseY) {
        // Renders one frame with the mouse at the given point, so text that appears only on hover
        // is drawn only there; callers without a point pass (-1, -1).
        return mc.renderFrame(gameBus, mouseX, mouseY).strings();
    }

    List<String> texts(int mouseX, int mouseY) {
        return drawn(mouseX, mouseY).stream().map(d -> plain(d.text())).toList();
    }

    List<String> texts() {
        return texts(-1, -1);
    }

    DrawnString find(String prefix) {
        // Matches by prefix on the plain text, so a label followed by a value still matches; the
        // first match in draw order wins.
        return drawn(-1, -1).stream().filter(d -> plain(d.text()).startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + prefix + " in " + texts()));
    }

    /** The next text drawn after the row label on the same line: the row's button or slider. */
    DrawnString control(String rowLabel) {
        List<DrawnString> all = drawn(-1, -1);
        DrawnString row = find(rowLabel);
        // Only strings drawn after the label and within 2 pixels of its y count, so a control on
        // the next row is not taken.
        return all.subList(all.indexOf(row) + 1, all.size()).stream().filter(d -> Math.abs(d.y() - row.y()) <= 2)
                .findFirst().orElseThrow();
    }

    void click(int x, int y, int button) {
        // Press and release at the same point, so widgets that act on either event both respond.
        mc.screen.mouseClicked(x, y, button);
        mc.screen.mouseReleased(x, y, button);
    }

    /** Clicks the middle of a drawn text. */
    void click(DrawnString d) {
        // The x is the text's horizontal middle; y + 4 puts the point inside the line of text
        // rather than on its top edge.
        click(d.x() + mc.font.width(d.text()) / 2, d.y() + 4, 0);
    }

    void click(String label) {
        click(find(label));
    }

    void clickControl(String rowLabel) {
        click(control(rowLabel));
    }

    EditBox searchBox() {
        return (EditBox) mc.screen.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow();
    }

    void type(String text) {
        EditBox box = searchBox();
        // Focuses the box first, then backspaces until it is empty, so the new text replaces an
        // earlier filter instead of appending to it.
        click(box.getX() + 1, box.getY() + 1, 0);
        while (!box.getValue().isEmpty()) mc.screen.keyPressed(BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
    }

    /** Types the block id in the catalog search and clicks the one slot left with the given mouse button. */
    void pick(String id, int button) {
        type(id);
        EditBox box = searchBox();
        // Scans down from just under the box for the row whose hover draws the id, then clicks 2
        // pixels lower, inside that slot.
        click(box.getX() + 2, scanDown(box.getX() + 2, box.getY() + 16, id) + 2, button);
    }

    void esc() {
        mc.screen.keyPressed(ESC, 0, 0);
    }

    /** The first y at or below fromY where the mouse at x makes the screen draw the given text. */
    int scanDown(int x, int fromY, String text) {
        // One frame per y, down to the screen's height; fail throws an AssertionError, so nothing
        // is returned when the text never appears.
        for (int y = fromY; y < mc.screen.height; y++) {
            if (texts(x, y).contains(text)) return y;
        }
        return fail("never drawn at x=" + x + ": " + text);
    }

    JsonObject savedConfig() throws IOException {
        // Throws if the mod's config has not been saved into the temporary directory yet.
        return JsonParser.parseString(Files.readString(dir.resolve("rota_roads.json"))).getAsJsonObject();
    }
}
