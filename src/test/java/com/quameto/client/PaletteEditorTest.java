/*
 * Tests of the road palette editor reached from the themes category. They cover picking blocks
 * from the catalog into a slot, removing them, switching tabs and slots, saving, cancelling, and
 * the catalog's filters and scrolling. Slots are found by scanning for a removal tooltip or slot
 * description that is drawn only while the mouse hovers, then clicked at the y where it first
 * appears. Assertions compare the theme with a fresh RoadTheme's defaults and, after saving, with
 * the file in the temporary directory.
 */
package com.quameto.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quameto.config.RotaConfig;
import com.quameto.world.RoadTheme;
import com.quameto.world.gen.RoadBlockPalette;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import org.junit.jupiter.api.Test;

class PaletteEditorTest extends ClientScreens {
    /**
     * Hover text of a removable slot; the first y that shows it is the top edge of the first road
     * slot.
     */
    private static final String REMOVE = "[Clique para remover]";

    private int roadSlotX() {
        return find("Blocos da Pista (").x() + 1; // the slots start under the tab's heading
    }

    @Test
    void tierModeSavesTheEditedMixAndSlabAndCancelLeavesTheTheme() throws Exception {
        openPalette("Estrada Pavimentada");
        // A left click adds the block to the road mix; a right click sets it as the slab.
        pick("minecraft:gravel", 0);
        pick("minecraft:oak_slab", 1);
        int x = roadSlotX();
        click(x, scanDown(x, 36, REMOVE) + 10, 0); // the first block, stone bricks
        // Resolving an unknown id with stone as fallback fills the resolver's cache; after saving,
        // the same id gives the new dirt fallback, so the save emptied the cache.
        RoadBlockPalette.resolveBlockState("rota_test:missing", Blocks.STONE.defaultBlockState());
        click("Salvar Alterações");

        // Stone bricks are gone from the front and gravel is appended at the end.
        List<String> mix = List.of("minecraft:mossy_stone_bricks", "minecraft:cobblestone", "minecraft:cracked_stone_bricks", "minecraft:gravel");
        assertEquals(mix, RotaConfig.get().theme.pavedBlocks);
        assertEquals("minecraft:oak_slab", RotaConfig.get().theme.pavedSlab);
        JsonObject saved = savedConfig().getAsJsonObject("theme");
        assertEquals(mix, new Gson().fromJson(saved.get("pavedBlocks"), List.class));
        assertEquals("minecraft:oak_slab", saved.get("pavedSlab").getAsString());
        assertSame(Blocks.DIRT, RoadBlockPalette.resolveBlockState("rota_test:missing", Blocks.DIRT.defaultBlockState()).getBlock(), "cache cleared");

        // Saving returned to the theme list; the tier is reopened, and Cancelar discards the added
        // andesite.
        clickControl("Estrada Pavimentada");
        pick("minecraft:andesite", 0);
        click("Cancelar");
        assertEquals(mix, RotaConfig.get().theme.pavedBlocks);
    }

    @Test
    void newVariantGetsItsRoadMixAndBothCanteiroLayers() throws Exception {
        openHub();
        click("Temas & Paletas");
        // The search narrows the theme list until the [+] Nova row is drawn; its control creates
        // variante_1.
        type("nova");
        clickControl("[+] Nova");
        RoadTheme.CustomThemeVariant variant = RotaConfig.get().theme.getCustomVariant("variante_1");
        assertNotNull(variant);
        // A new variant's road mix starts as stone bricks and cobblestone, and the pick is added
        // after them.
        pick("minecraft:terracotta", 0);
        click("Canteiro Lateral");
        pick("minecraft:gravel", 0);
        // Clicking the Editando: label switches the Canteiro tab from the ground layer to the
        // elevated one, so the fence lands in canteiroElevated.
        click("Editando:");
        pick("minecraft:oak_fence", 0);
        click("Salvar Alterações");

        assertEquals(List.of("minecraft:stone_bricks", "minecraft:cobblestone", "minecraft:terracotta"), variant.roadBlocks);
        assertEquals(List.of("minecraft:gravel"), variant.canteiroGround);
        assertEquals(List.of("minecraft:oak_fence"), variant.canteiroElevated);
        // The variant is the first entry of customVariants in the saved theme.
        JsonObject saved = savedConfig().getAsJsonObject("theme").getAsJsonArray("customVariants").get(0).getAsJsonObject();
        assertEquals(List.of("minecraft:oak_fence"), new Gson().fromJson(saved.get("canteiroElevated"), List.class));
    }

    @Test
    void biomeModeEditsBridgeSlotsAndEachTierAndResetsATab() {
        openPalette("Planícies");
        click("Bordas & Pontes");
        // In biome mode the Bordas & Pontes tab has named slots, and Ponte: Deck is selected
        // before picking.
        click("Ponte: Deck");
        pick("minecraft:spruce_planks", 0);
        click("Pista Sólida");
        pick("minecraft:sand", 0);
        // Restoring the tab drops the sand picked just before, so only gravel is added to the
        // paved defaults.
        click("Restaurar Pista do Bioma");
        pick("minecraft:gravel", 0);
        click("Nível da Via"); // on to the rural tier
        pick("minecraft:sand", 0);
        click("Salvar Alterações");

        RoadTheme.BiomePalette plains = RotaConfig.get().theme.getBiomePalette("plains");
        RoadTheme.BiomePalette defaults = new RoadTheme().getBiomePalette("plains");
        assertEquals("minecraft:spruce_planks", plains.bridgeDeck);
        // Expected lists are the plains defaults plus the one block added to each tier.
        defaults.pavedBlocks.add("minecraft:gravel");
        defaults.ruralBlocks.add("minecraft:sand");
        assertEquals(defaults.pavedBlocks, plains.pavedBlocks);
        assertEquals(defaults.ruralBlocks, plains.ruralBlocks);
    }

    @Test
    void slabsAreRefusedOnTheRoadTheCanteiroFloorAndTheCurbAndStepsWarnForOtherBlocks() {
        openPalette("Estrada Pavimentada");
        // A slab picked for the road is refused, and so is one for the Canteiro floor; the Degraus
        // slot takes gravel but shows the warning.
        pick("minecraft:oak_slab", 0);
        click("Canteiro Lateral");
        pick("minecraft:oak_slab", 0);
        click("Degraus");
        pick("minecraft:gravel", 0);
        assertTrue(texts().contains("Aviso: Recomenda-se selecionar uma laje para rampas de 0.5 blocos."));
        click("Salvar Alterações");
        RoadTheme theme = RotaConfig.get().theme;
        // Road mix unchanged, Canteiro ground still empty, and the slab replaced by gravel.
        assertEquals(new RoadTheme().pavedBlocks, theme.pavedBlocks);
        assertEquals(List.of(), theme.pavedCanteiroGround);
        assertEquals("minecraft:gravel", theme.pavedSlab);

        clickControl("Planícies");
        click("Bordas & Pontes");
        pick("minecraft:oak_slab", 0); // the curb slot is selected on entry
        click("Salvar Alterações");
        // The refused slab leaves the curb at stone bricks.
        assertEquals("minecraft:stone_bricks", RotaConfig.get().theme.getBiomePalette("plains").curbBlock);
    }

    @Test
    void theLastRoadBlockIsKept() {
        openPalette("Trilhas Naturais");
        int x = roadSlotX();
        int y = scanDown(x, 36, REMOVE) + 10;
        // Removal stops once one block remains and the message is shown, so only podzol stays
        // after saving.
        for (int i = 0; i < 3; i++) click(x, y, 0);
        assertTrue(texts().contains("A pista precisa de pelo menos 1 bloco sólido!"));
        click("Salvar Alterações");
        assertEquals(List.of("minecraft:podzol"), RotaConfig.get().theme.trailBlocks);
    }

    @Test
    void clicksHitSlotsWhereTheyAreDrawn() {
        openPalette("Estrada Pavimentada");
        int x = roadSlotX();
        int top = scanDown(x, 36, REMOVE);
        // A click on the very top pixel row of the first slot removes it: four blocks in the mix
        // become three.
        click(x, top, 0);
        assertTrue(texts().contains("Total na mistura: 3 blocos sólidos"), "top edge hits the slot");
        // Walks down from that edge to the first row without the removal tooltip, the gap under
        // the slot, where a click must remove nothing.
        int gap = top;
        while (texts(x, gap).contains(REMOVE)) gap++;
        click(x, gap, 0);
        assertTrue(texts().contains("Total na mistura: 3 blocos sólidos"), "the gap below removes nothing");
        click("Cancelar");

        clickControl("Planícies");
        click("Bordas & Pontes");
        // The bridge-slab slot is found by the description its hover draws, and a click at that
        // first row selects it.
        int bx = find("Bordas Sólidas").x() + 1;
        click(bx, scanDown(bx, 36, "Laje de transição e tabuleiro suave de pontes"), 0);
        assertTrue(texts().contains("Slot Ativo: Ponte: Laje"));
    }

    @Test
    void catalogFiltersByKeywordModAndIdAndScrolls() {
        openPalette("Estrada Pavimentada");
        long slabs = 0;
        // Counts every slab block item in the registry; the keyword search laje must list exactly
        // that many.
        for (Item item : BuiltInRegistries.ITEM) if (item instanceof BlockItem b && b.getBlock() instanceof SlabBlock) slabs++;
        type("laje");
        assertEquals(slabs + " blocos", shownCount());
        // The @ prefix filters by mod; the @minecraft count matches the empty search's, so every
        // block listed here comes from minecraft.
        type("@minecraft");
        String all = shownCount();
        type("@othermod");
        assertEquals("0 blocos", shownCount());
        type("");
        assertEquals(all, shownCount());

        EditBox box = searchBox();
        int x = box.getX() + 2;
        // The first catalog row is the first y whose hover shows Minecraft; the second row is the
        // next y whose hover shows a different id.
        int firstRow = scanDown(x, box.getY() + 16, "Minecraft");
        int secondRow = firstRow + 1;
        while (idAt(x, secondRow).isEmpty() || idAt(x, secondRow).equals(idAt(x, firstRow))) secondRow++;
        String second = idAt(x, secondRow);
        // One scroll step down (vertical delta -1) moves the list one row, putting the second id
        // where the first row was.
        mc.screen.mouseScrolled(x, firstRow, 0, -1);
        assertEquals(second, idAt(x, firstRow));
    }

    private String shownCount() {
        // The catalog's count label, such as "12 blocos".
        return texts().stream().filter(t -> t.matches("\\d+ blocos")).findFirst().orElseThrow();
    }

    private String idAt(int x, int y) {
        // The hovered block id at that point, or an empty string when no id is drawn there.
        return texts(x, y).stream().filter(t -> t.startsWith("minecraft:")).findFirst().orElse("");
    }
}
