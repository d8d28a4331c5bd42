package com.quameto.client;

import com.rotacore.api.RotaCoreRegistry;
import com.quameto.client.gui.RotaConfigScreen;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public class QuameToClient {

    /**
     * Only called on the client, from the main mod constructor.
     */
    public static void registerClient(IEventBus modEventBus, ModContainer modContainer) {
        // Registra o módulo no Hub de configurações unificado do RotaCore
        RotaCoreRegistry.register(new QuameToModule());

        // Registra também a tela de configuração nativa
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, screen) ->
            RotaConfigScreen.create(screen));
    }
}
