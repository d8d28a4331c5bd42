/*
 * Tests of the mod's config screens, driven by clicks, keys and typing. They cover the hub and its
 * categories, category toggles and sliders, restoring defaults, the structure lists, the option
 * search and tier cycling. Each test checks the in-memory config and, where saving is expected,
 * the file in the temporary directory. Together these show that leaving through the Concluído
 * button or Escape saves. The setup comes from ClientScreens, so every test starts from default
 * settings.
 */
package com.quameto.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.quameto.client.gui.RotaCategoryScreen;
import com.quameto.client.gui.RotaConfigCategory;
import com.quameto.client.gui.RotaConfigEntry;
import com.quameto.client.gui.RotaConfigHubScreen;
import com.quameto.client.gui.RotaStructureListScreen;
import com.quameto.config.RotaConfig;
import com.rotacore.RotaCore;
import com.rotacore.api.RotaCoreRegistry;
import com.rotacore.api.RotaModule;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.DrawnString;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import org.junit.jupiter.api.Test;

class ConfigScreensTest extends ClientScreens {

    @Test
    void hubShowsTheEightCategoriesAndValidatesAndSavesOnLeaving() throws Exception {
        openHub();
        List<String> titles = Arrays.stream(RotaConfigCategory.values()).map(c -> c.getTitle().getString()).toList();
        // The count fixes the category set at eight, and the hub must draw every title.
        assertEquals(8, titles.size());
        assertTrue(texts().containsAll(titles));

        // Set directly, out of range: the saved file holds 10.0, so leaving the hub writes
        // elevationPenalty capped at 10.
        RotaConfig.get().elevationPenalty = 42;
        click("Concluído");
        assertSame(modList, mc.screen);
        assertEquals(10.0, savedConfig().get("elevationPenalty").getAsDouble());

        // The same hub reached through the module registered in RotaCore under rota_roads; here
        // Escape leaves, and a negative curvePenalty is saved as 0.
        RotaModule module = RotaCoreRegistry.getModules().stream().filter(m -> m.getId().equals("rota_roads")).findFirst().orElseThrow();
        mc.setScreen(module.createConfigScreen(modList));
        assertTrue(texts().containsAll(titles));
        RotaConfig.get().curvePenalty = -3;
        esc();
        assertSame(modList, mc.screen);
        assertEquals(0.0, savedConfig().get("curvePenalty").getAsDouble());
    }

    @Test
    void categoryControlsChangeTheConfigAndItIsSavedOnLeaving() throws Exception {
        openHub();
        click("Estradas Principais & Pontes");
        assertInstanceOf(RotaCategoryScreen.class, mc.screen);

        DrawnString slider = control("Tamanho da Célula");
        click(slider.x() + mc.font.width(slider.text()) / 2 + 58, slider.y(), 0); // right end of the slider
        assertEquals(64, RotaCore.getConfig().regionalCellSizeChunks);
        // The cell size belongs to RotaCore's own config and is already in rotacore.json right
        // after the click, while rota_roads.json is checked only after leaving.
        assertEquals(64, new Gson().fromJson(Files.readString(dir.resolve("rotacore.json")), RotaCore.Config.class).regionalCellSizeChunks);

        // connectAtVillageBorder starts true, so one click turns it off; Escape from a category
        // returns to the hub and saves.
        clickControl("Conectar na Borda");
        assertFalse(RotaConfig.get().connectAtVillageBorder);
        esc();
        assertInstanceOf(RotaConfigHubScreen.class, mc.screen);
        assertFalse(savedConfig().get("connectAtVillageBorder").getAsBoolean());
    }

    @Test
    void restoreDefaultsResetsTheRowsOfThatCategory() {
        openHub();
        click("Estradas Principais & Pontes");
        clickControl("Conectar na Borda");
        clickControl("Spawnar em uma Vila");
        RotaConfig.get().pavedRoadWidth = 9; // another category, left alone
        // Only rows of the open category reset: both toggled flags return to true while
        // pavedRoadWidth keeps 9.
        click("Restaurar Padrões");
        RotaConfig config = RotaConfig.get();
        assertTrue(config.connectAtVillageBorder);
        assertTrue(config.spawnInVillage, "Spawnar em uma Vila is a row of this category");
        assertEquals(9, config.pavedRoadWidth);
    }

    @Test
    void structureListTogglesTheShownRowsAndSaves() throws Exception {
        openHub();
        click("Estruturas & Vilas");
        clickControl("Gerenciador Visual");
        assertInstanceOf(RotaStructureListScreen.class, mc.screen);
        type("desert");
        click("Desativar Todos");
        clickControl("desert_pyramid");
        click("Concluído");
        List<String> villages = RotaConfig.get().villageStructureTags;
        assertTrue(villages.contains("minecraft:desert_pyramid"));
        assertFalse(villages.contains("minecraft:village_desert"));
        assertTrue(villages.contains("minecraft:village_plains"), "rows not shown are left alone");
        assertEquals(villages.size(), savedConfig().getAsJsonArray("villageStructureTags").size());

        // Concluído returned to the category screen, where the manager row is clicked again;
        // Restaurar Padrão brings villageStructureTags back to a fresh RotaConfig's list.
        clickControl("Gerenciador Visual");
        click("Restaurar Padrão");
        esc();
        assertEquals(new RotaConfig().villageStructureTags, RotaConfig.get().villageStructureTags);

        clickControl("Gerenciar Estrutura");
        type("ctov:");
        click("Ativar Todos");
        esc();
        // Enabling the ctov rows appends the tag and then the ten villages after the defaults, and
        // the comparison checks that order.
        List<String> expected = new ArrayList<>(new RotaConfig().secondaryStructureTags);
        expected.add("#ctov:village");
        for (String s : List.of("beach", "desert", "jungle", "mesa", "mountain", "oasis", "plains", "savanna", "swamp", "taiga")) expected.add("ctov:village_" + s);
        assertEquals(expected, RotaConfig.get().secondaryStructureTags);
        assertEquals(expected.size(), savedConfig().getAsJsonArray("secondaryStructureTags").size());
    }

    @Test
    void searchKeepsOptionsWhoseTitleOrDescriptionMatchAndDropsHeaders() {
        openHub();
        click("Traçado & Algoritmo A*");
        type("MONTANHA"); // in three descriptions and in a header
        // Matching ignores case and header rows are dropped, so only option titles remain, in the
        // order shown.
        assertEquals(List.of("Penalidade de Elevação", "Limiar de Custo para Túneis", "Profundidade de Rocha para Túnel"), rows());
        type("túnel"); // in two descriptions and three titles
        assertEquals(List.of("Limiar de Custo para Túneis", "Profundidade de Rocha para Túnel", "Largura da Passagem do Túnel", "Altura Livre do Túnel"), rows());
    }

    private List<String> rows() {
        // Takes the first selection list on the screen and casts each entry to RotaConfigEntry to
        // read its option's title.
        var list = (ContainerObjectSelectionList<?>) mc.screen.children().stream().filter(c -> c instanceof ContainerObjectSelectionList).findFirst().orElseThrow();
        return list.children().stream().map(e -> ((RotaConfigEntry) e).getOption().getTitle().getString()).toList();
    }

    @Test
    void tierCyclesWrapAround() {
        openHub();
        click("Estradas Secundárias");
        List<String> seen = new ArrayList<>();
        // Four clicks cover the three tiers and wrap once: the first click gives PAVED, so the
        // cycle runs PAVED, RURAL, TRAIL and back to PAVED.
        for (int i = 0; i < 4; i++) {
            clickControl("Nível da Estrada");
            seen.add(RotaConfig.get().secondaryRoadTier.name());
        }
        assertEquals(List.of("PAVED", "RURAL", "TRAIL", "PAVED"), seen);

        openPalette("Planícies");
        seen.clear();
        // In the palette editor the tier label itself is the button; starting from PAVED, its text
        // shows the new tier after each click.
        for (int i = 0; i < 3; i++) {
            click("Nível da Via");
            seen.add(find("Nível da Via").text());
        }
        assertEquals(List.of("Nível da Via: RURAL [Alternar]", "Nível da Via: TRAIL [Alternar]", "Nível da Via: PAVED [Alternar]"), seen);
    }
}
