/*
 * Keeps a process-wide count of road segments to generate and segments already done, and turns
 * that count into player messages. A producer sets the numbers with setStatus, then calls
 * incrementCompleted for each finished segment. Each increment calls notifyProgress, which reads
 * the shared counters, throttles repeats and queues delivery to every player of the given level on
 * the server thread. The counters are static, so every level sees the same run's numbers.
 */
package com.quameto.world.data;

import com.quameto.config.InGameProgressDisplay;
import com.quameto.config.RotaConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dados de progresso de geração da malha viária.
 */
public class RoadProgressTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/tracker");
    /**
     * Atomic counters let callers on different threads update progress without locks; setStatus
     * clamps negative inputs to zero.
     */
    private static final AtomicInteger TOTAL_SEGMENTS = new AtomicInteger(0);
    private static final AtomicInteger COMPLETED_SEGMENTS = new AtomicInteger(0);
    private static final AtomicBoolean IS_CALCULATING = new AtomicBoolean(false);
    private static volatile String currentStatus = "";
    /**
     * Throttle state for notifyProgress: the time and the completed count of the last message that
     * got past the throttle.
     */
    private static long lastNotificationTime = 0;
    private static int lastNotifiedCompleted = -1;

    public static void setStatus(int total, int completed, boolean calculating, String status) {
        TOTAL_SEGMENTS.set(Math.max(0, total));
        COMPLETED_SEGMENTS.set(Math.max(0, completed));
        IS_CALCULATING.set(calculating);
        currentStatus = status != null ? status : "";
    }

    public static void incrementCompleted(ServerLevel level) {
        int done = COMPLETED_SEGMENTS.incrementAndGet();
        int total = TOTAL_SEGMENTS.get();
        // Reaching the total clears the calculating flag; a zero total never clears it, so an
        // unset run keeps its flag as it was.
        if (done >= total && total > 0) IS_CALCULATING.set(false);
        notifyProgress(level, false);
    }

    public static int getTotalSegments() { return TOTAL_SEGMENTS.get(); }
    public static int getCompletedSegments() { return COMPLETED_SEGMENTS.get(); }
    public static boolean isCalculating() { return IS_CALCULATING.get(); }
    public static String getCurrentStatus() { return currentStatus; }

    public static int getPercentage() {
        int total = TOTAL_SEGMENTS.get();
        if (total <= 0) return 0;
        int done = COMPLETED_SEGMENTS.get();
        // Rounds to the nearest percent: 7 of 9 gives 77.78, so 78. The cap keeps a count above
        // the total at 100.
        return (int) Math.min(100L, Math.round((done / (double) total) * 100.0));
    }

    /**
     * Envia notificação de progresso para os jogadores do mundo especificado.
     */
    public static void notifyProgress(ServerLevel level, boolean force) {
        if (level == null || level.getServer() == null) return;

        RotaConfig config = RotaConfig.get();
        InGameProgressDisplay mode = config.inGameProgressDisplay;
        if (mode == InGameProgressDisplay.OFF) return;

        int total = TOTAL_SEGMENTS.get();
        int completed = COMPLETED_SEGMENTS.get();
        int percent = getPercentage();

        long now = System.currentTimeMillis();
        // A call is dropped only if it is within 800 ms of the last message and the count has not
        // changed since then, so each new count still goes out; force skips the check.
        if (!force && (now - lastNotificationTime) < 800 && completed == lastNotifiedCompleted) return;
        lastNotificationTime = now;
        lastNotifiedCompleted = completed;

        boolean isFinished = completed >= total && total > 0;
        Component message;

        if (isFinished) {
            message = Component.literal(String.format("§6[Rota Roads]§a Malha viária pronta! (%d/%d)", total, total));
        } else {
            message = Component.literal(String.format(
                    "§6[Rota Roads]§r Traçando estradas: §e%d/%d§r (§a%d%%§r)", completed, total, percent));
        }

        // Sending is queued on the server thread whatever thread called this; the lambda uses the
        // values computed above.
        level.getServer().execute(() -> {
            for (ServerPlayer player : level.players()) {
                if (mode == InGameProgressDisplay.ACTION_BAR) {
                    player.sendSystemMessage(message, true);
                } else if (mode == InGameProgressDisplay.CHAT) {
                    // Chat shows only milestones. With 23 segments the step is 23 / 5 = 4, so
                    // counts 1, 4, 8 and so on are shown, plus the finish message. max(1, ...)
                    // avoids dividing by zero when the total is under 5, and a count of 0 also
                    // passes because 0 % step is 0.
                    if (isFinished || completed % Math.max(1, total / 5) == 0 || completed == 1) {
                        player.sendSystemMessage(message, false);
                    }
                }
            }
        });
    }
}
