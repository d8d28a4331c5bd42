/*
 * Tests RotaConfig's JSON file round trip inside a temporary config folder, and RoadTheme's biome
 * palette lookup. It covers default writing, reloading on edit, clamping, per-category restore,
 * fallback to plains and re-adding a removed palette.
 */
package com.quameto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameto.world.RoadTheme;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotaConfigTest {

    @Test
    void loadWritesDefaultsReloadsAnEditReadsBackClampedAndRestoresOneCategory(@TempDir Path dir) throws Exception {
        Path before = FMLPaths.CONFIGDIR.get();
        // Points the config folder at the temp dir so load() writes rota_roads.json there; the
        // finally block puts the old folder back.
        FMLPaths.CONFIGDIR.set(dir);
        Path file = dir.resolve("rota_roads.json");
        try {
            RotaConfig.load();
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals(900, json.get("mainRoadMaxDistance").getAsInt());
            json.addProperty("lightingSpacing", 7);
            Files.writeString(file, json.toString());
            // Moves the modified time 5 s ahead so the file reads as newer; get() alone is then
            // expected to return the edit, with no load() call.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
            assertEquals(7, RotaConfig.get().lightingSpacing);

            json.addProperty("elevationPenalty", 50.0);
            json.addProperty("tunnelWidth", 1);
            json.addProperty("mainRoadMaxDistance", 1200);
            Files.writeString(file, json.toString());
            RotaConfig.load();
            RotaConfig c = RotaConfig.get();
            // Out-of-range values come back limited: elevationPenalty 50.0 as 10.0, tunnelWidth 1
            // as 3, while mainRoadMaxDistance 1200 is kept.
            assertEquals(10.0, c.elevationPenalty);
            assertEquals(3, c.tunnelWidth);
            assertEquals(1200, c.mainRoadMaxDistance);

            // Restoring "pathfinding" resets elevationPenalty to 1.5 and tunnelWidth to 5, but
            // mainRoadMaxDistance keeps 1200, so it lies outside that category.
            c.restoreDefaultsForCategory("pathfinding");
            assertEquals(1.5, c.elevationPenalty);
            assertEquals(5, c.tunnelWidth);
            assertEquals(1200, c.mainRoadMaxDistance);
        } finally {
            Files.deleteIfExists(file);
            RotaConfig.load();
            FMLPaths.CONFIGDIR.set(before);
        }
    }

    @Test
    void unknownBiomeFallsBackToPlainsKeepingItsEditsAndPutsBackAMissingPalette() {
        RoadTheme theme = new RotaConfig().theme;
        theme.biomePalettes.get("plains").pavedBlocks = List.of("minecraft:andesite");
        theme.biomePalettes.remove("jungle");

        assertEquals(List.of("minecraft:andesite"), theme.getBiomePalette("ocean").pavedBlocks);
        assertEquals("jungle", theme.biomePalettes.get("jungle").id);
    }
}
