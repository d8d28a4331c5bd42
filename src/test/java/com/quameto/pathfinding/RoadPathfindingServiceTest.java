/*
 * Runs the pathfinding service synchronously over a seed-1 world with three villages and checks
 * the progress it reports. The tracker's completed count must equal the number of segments that
 * got waypoints. A player receiving action-bar messages must see the "pronta" message exactly
 * once, as the last one.
 */
package com.quameto.pathfinding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quameto.config.InGameProgressDisplay;
import com.quameto.config.RotaConfig;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadProgressTracker;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoadPathfindingServiceTest {

    @Test
    void progressCountsOnlySegmentsWithPathsAndReportsReadyOnceAtTheEnd(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(dir, 1);
        ServerLevel level = server.overworld();
        List<String> shown = new ArrayList<>();
        // This player keeps each system message's text instead of sending it, so the test can
        // count them.
        level.addNewPlayer(new ServerPlayer(level, "p", 0, 70, 0, new CompoundTag()) {
            @Override public void sendSystemMessage(Component message, boolean overlay) { shown.add(message.getString()); }
        });
        RoadNetworkData data = RoadNetworkData.get(level);
        for (int x = 0; x <= 600; x += 300) data.registerStructure(new BlockPos(x, 70, 0), ResourceLocation.parse("village_plains"), 10, true);
        assertEquals(2, data.getAllSegments().size());

        InGameProgressDisplay before = RotaConfig.get().inGameProgressDisplay;
        RotaConfig.get().inGameProgressDisplay = InGameProgressDisplay.ACTION_BAR;
        try {
            // ACTION_BAR is set only around the run and restored in finally, because
            // RotaConfig.get() is shared by all tests.
            RoadPathfindingService.processPendingSegmentsSynchronous(level);
        } finally {
            RotaConfig.get().inGameProgressDisplay = before;
        }
        // Runs any tasks pending on the server before the assertions.
        server.runAllTasks();

        // Segments that were left with no waypoints must not be counted as completed.
        assertEquals(data.getAllSegments().stream().filter(s -> !s.getWaypoints().isEmpty()).count(),
                RoadProgressTracker.getCompletedSegments());
        assertEquals(1, shown.stream().filter(m -> m.contains("pronta")).count(), shown::toString);
        assertTrue(shown.get(shown.size() - 1).contains("pronta"), shown::toString);
    }
}
