// Replacement for RotaCore's RotaModule, written from its callers in this mod.
package com.rotacore.api;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A Rota mod's entry in the shared configuration hub. */
public interface RotaModule {
    String getId();

    Component getDisplayName();

    String getVersion();

    Component getDescription();

    Screen createConfigScreen(Screen parent);

    /** Sort key in the hub list, lowest first. */
    int getOrder();
}
