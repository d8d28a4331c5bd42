/*
 * Draws a progress panel over world-loading screens after each frame is rendered. It keeps no
 * state of its own: every frame it reads the shared static counters and status text from
 * RoadProgressTracker. onScreenRender decides whether the overlay applies, checking the config
 * flag and then the screen type or class name. renderLoadingOverlay then picks one of three
 * messages and a progress bar mode based on those counters.
 */
package com.quameto.client.gui;

import com.quameto.QuameTo;
import com.quameto.config.RotaConfig;
import com.quameto.world.data.RoadProgressTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Desenha o painel de progresso na tela de carregamento de mundo (LevelLoadingScreen).
 * Mostra etapas de mapeamento (Mapeando vilas e rotas...), traçado e construção de estradas
 * com a contagem de segmentos (X/Y).
 */
@EventBusSubscriber(modid = QuameTo.MOD_ID, value = Dist.CLIENT)
public class RoadLoadingOverlay {

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        RotaConfig config = RotaConfig.get();
        if (!config.showProgressOnLoadingScreen) return;

        Screen screen = event.getScreen();
        if (screen == null) return;

        // The simple-name check is a loose match. Any screen whose class name contains "Loading"
        // or "Level" passes, not just the two imported types.
        String className = screen.getClass().getSimpleName();
        if (screen instanceof LevelLoadingScreen || 
            screen instanceof ReceivingLevelScreen || 
            className.contains("Loading") || 
            className.contains("Level")) {
            
            renderLoadingOverlay(event.getGuiGraphics(), screen);
        }
    }

    private static void renderLoadingOverlay(GuiGraphics graphics, Screen screen) {
        int total = RoadProgressTracker.getTotalSegments();
        boolean isCalculating = RoadProgressTracker.isCalculating();
        // The emptiness check below calls isEmpty on this value directly, so the tracker must
        // return a non-null status.
        String currentStatus = RoadProgressTracker.getCurrentStatus();
        
        // Se não houver atividade pendente ou inicializada, não renderiza para não poluir outras telas de carregamento
        if (total <= 0 && !isCalculating && currentStatus.isEmpty()) {
            return;
        }

        int completed = RoadProgressTracker.getCompletedSegments();
        int pct = RoadProgressTracker.getPercentage();

        int screenWidth = screen.width;
        int screenHeight = screen.height;

        int boxWidth = 260;
        int boxHeight = 28;
        // The box is centered horizontally and its top sits 56 px below the vertical middle. For
        // example, on a 480 by 270 screen, x is (480 - 260) / 2 = 110 and y is 135 + 56 = 191.
        int x = (screenWidth - boxWidth) / 2;
        int y = (screenHeight / 2) + 56;

        // Fundo do painel
        graphics.fill(x, y, x + boxWidth, y + boxHeight, 0xCC101010);
        graphics.renderOutline(x, y, boxWidth, boxHeight, 0xFF444444);

        // Texto principal
        String statusText;
        // A total of zero or less means segments are not yet counted, so the text shows the
        // mapping stage. Once completed reaches total, it shows the done message. Otherwise a
        // status containing "Construindo" picks the building label and any other status picks the
        // tracing label, for example "Traçando estradas... 3/12 (25%)".
        if (total <= 0) {
            statusText = "§6Rota Roads:§r §eMapeando vilas e rotas...§r";
        } else if (completed >= total) {
            statusText = "§6Rota Roads:§r §aEstradas prontas! (" + total + "/" + total + ")§r";
        } else {
            if (currentStatus.contains("Construindo")) {
                statusText = "§6Rota Roads:§r §eConstruindo estradas... " + completed + "/" + total + " (" + pct + "%)§r";
            } else {
                statusText = "§6Rota Roads:§r §eTraçando estradas... " + completed + "/" + total + " (" + pct + "%)§r";
            }
        }

        Font font = Minecraft.getInstance().font;
        int textX = x + (boxWidth - font.width(statusText)) / 2;
        graphics.drawString(font, statusText, textX, y + 5, 0xFFFFFF, false);

        // Mini barra de progresso visual
        int barWidth = boxWidth - 16;
        int barHeight = 4;
        int barX = x + 8;
        int barY = y + 18;

        graphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF222222);
        
        int fillLength;
        int fillColor;
        if (total <= 0) {
            // Animação de pulso/carregamento indeterminado
            long time = System.currentTimeMillis();
            // With no total, the fill grows by one pixel every 8 ms and wraps back every 244 * 8 =
            // 1952 ms. Math.max keeps at least 16 px visible right after each wrap.
            int anim = (int) ((time / 8) % barWidth);
            fillLength = Math.max(16, anim);
            fillColor = 0xFFFFAA00;
        } else {
            // The percentage is clamped to 0 to 100 before scaling. For example, pct 37 gives 244
            // * 0.37 = 90.28, which rounds to a 90 px fill. The fill turns green only when
            // completed is at least total.
            double progress = Math.min(100, Math.max(0, pct)) / 100.0;
            fillLength = (int) Math.round(barWidth * progress);
            fillColor = (completed >= total) ? 0xFF55FF55 : 0xFFFFAA00;
        }

        // Skips the fill call when progress rounds to zero pixels.
        if (fillLength > 0) {
            graphics.fill(barX, barY, barX + fillLength, barY + barHeight, fillColor);
        }
    }
}
