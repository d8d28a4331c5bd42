/*
 * Checks that a registered RoadLoadingOverlay adds the tracker's road status to the level loading
 * screen, and that the config flag takes it off again.
 */
package com.quameto.client;

import static org.junit.jupiter.api.Assertions.*;

import com.quameto.client.gui.RoadLoadingOverlay;
import com.quameto.config.RotaConfig;
import com.quameto.world.data.RoadProgressTracker;

import java.util.List;

import net.minecraft.client.gui.screens.LevelLoadingScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RoadLoadingOverlayTest extends ClientScreens {

    @AfterEach
    void clearTracker() {
        // Resets the static tracker so the status set in the test does not leak into other tests.
        RoadProgressTracker.setStatus(0, 0, false, "");
    }

    @Test
    void loadingScreenShowsTheRoadCountsUnlessTurnedOff() {
        gameBus.register(RoadLoadingOverlay.class);
        mc.setScreen(new LevelLoadingScreen(() -> 40));
        RoadProgressTracker.setStatus(8, 2, true, "Traçando estradas");
        // With 8 total and 2 done, the line reads 2/8 and 2 × 100 / 8 = 25%.
        assertTrue(texts().contains("Rota Roads: Traçando estradas... 2/8 (25%)"), texts().toString());

        RotaConfig.get().showProgressOnLoadingScreen = false;
        assertEquals(List.of("40%"), texts());
    }
}
