package com.quameto;

import com.quameto.client.QuameToClient;
import com.quameto.config.RotaConfig;
import com.quameto.world.gen.feature.ModFeatures;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ponto de entrada do mod QuameTo: Shaper for Minecraft 1.21.1 / NeoForge.
 * Carrega as configurações, registra as features de geração e, no cliente, a integração com o RotaCore.
 */
@Mod(QuameTo.MOD_ID)
public class QuameTo {
    public static final String MOD_ID = "rota_roads";
    public static final Logger LOGGER = LoggerFactory.getLogger("QuameTo");

    /**
     * Runs once at mod construction, in order: log levels, then the config, so registration and
     * client setup can read loaded settings.
     */
    public QuameTo(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Inicializando Rota Roads: Shaper (Minecraft 1.21.1)...");

        // Silenciar logs nativos verbosos do OSHI para não poluir o terminal
        try {
            // Errors from the log backend are swallowed so a missing or different logging setup
            // can never stop the mod from loading.
            Configurator.setLevel("oshi.util.FileUtil", Level.WARN);
            Configurator.setLevel("oshi", Level.WARN);
        } catch (Throwable ignored) {}

        // Carregar arquivo de configurações na inicialização
        RotaConfig.load();

        // Registrar as features estruturais
        ModFeatures.FEATURES.register(modEventBus);

        // Registrar no Sistema Unificado RotaCore
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Client-only: the check keeps client GUI classes from loading on a dedicated server.
            QuameToClient.registerClient(modEventBus, modContainer);
        }
    }
}
