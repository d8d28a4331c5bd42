/*
 * Hands the RotaCore hub this mod's fixed metadata and a way to open its config screen. The hub
 * reads the id, name, version, description and order from here, and calls createConfigScreen with
 * its own screen as the parent.
 */
package com.quameto.client;

import com.rotacore.api.RotaModule;
import com.quameto.client.gui.RotaConfigHubScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Módulo de integração do Rota Roads no Hub unificado do RotaCore.
 */
public class QuameToModule implements RotaModule {

    @Override
    public String getId() {
        // Must equal the mod id in QuameTo.MOD_ID.
        return "rota_roads";
    }

    @Override
    public Component getDisplayName() {
        return Component.literal("Rota Roads: Shaper");
    }

    @Override
    public String getVersion() {
        // The version is hard-coded and not read from the mod metadata, so it has to be changed
        // here by hand.
        return "1.2.0";
    }

    @Override
    public Component getDescription() {
        return Component.literal("Geração procedural de estradas, pontes e túneis interligando vilas e estruturas.");
    }

    @Override
    public Screen createConfigScreen(Screen parent) {
        // Builds a new hub screen on each call and passes the caller's screen as its parent.
        return new RotaConfigHubScreen(parent);
    }

    @Override
    public int getOrder() {
        return 10;
    }
}
