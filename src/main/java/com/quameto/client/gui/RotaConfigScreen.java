package com.quameto.client.gui;

import net.minecraft.client.gui.screens.Screen;

/**
 * Entry point that opens the configuration hub screen.
 */
public class RotaConfigScreen {
    public static Screen create(Screen parent) {
        return new RotaConfigHubScreen(parent);
    }
}
