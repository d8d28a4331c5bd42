/*
 * Lists the eight groups the settings screens are split into. Each constant carries a translation
 * key, a title used for display and a one-line summary. Besides these getters, the constant's
 * name() is passed to RotaConfig.restoreDefaultsForCategory by the category screen, so the
 * constant names themselves act as keys.
 */
package com.quameto.client.gui;

import net.minecraft.network.chat.Component;

/**
 * Enumeração das subcategorias temáticas do mod Rota Roads.
 */
public enum RotaConfigCategory {
    /**
     * The constant names are passed as strings to restoreDefaultsForCategory, so renaming one
     * changes which defaults the Restore button asks for.
     */
    PATHFINDING("config.rota_roads.category.pathfinding", "Traçado & Algoritmo A*", "Algoritmo A*, penalidades de inclinação vertical, desvios de curvas e custos de relevo."),
    MAIN_ROADS("config.rota_roads.category.main_roads", "Estradas Principais & Pontes", "Rede tronco entre vilas, spawn do jogador, alturas de pontes e conexões de periferia."),
    SECONDARY_ROADS("config.rota_roads.category.secondary_roads", "Estradas Secundárias & Trilhas", "Ramificações rurais e trilhas naturais conectando torres, ruínas e cavernas à via tronco."),
    THEMES("config.rota_roads.category.themes", "Temas & Paletas de Blocos", "Paletas de blocos e lajes usadas na pavimentação de estradas principais, rurais e trilhas."),
    STRUCTURES("config.rota_roads.category.structures", "Estruturas & Vilas", "Gerenciamento visual de vilas conectadas, proteção de plantações e estruturas marginais."),
    TERRAIN("config.rota_roads.category.terrain_adaptation", "Larguras & Terraplanagem", "Gabarito da pista, taludes de aterro, fundações subterrâneas e dimensões de túneis."),
    LIGHTING("config.rota_roads.category.lighting", "Iluminação & Postes", "Espaçamento de postes de luz nas margens e políticas de iluminação noturna."),
    UI("config.rota_roads.category.ui", "Interface & HUD", "Exibição de progresso na tela de carregamento do mundo e avisos no chat/actionbar.");

    private final String translationKey;
    private final String defaultTitle;
    private final String description;

    RotaConfigCategory(String translationKey, String defaultTitle, String description) {
        this.translationKey = translationKey;
        this.defaultTitle = defaultTitle;
        this.description = description;
    }

    /**
     * Returns a literal built from defaultTitle rather than a translatable component, so the title
     * does not follow the client's language setting.
     */
    public Component getTitle() {
        return Component.literal(defaultTitle);
    }

    /**
     * The summary is returned as a plain String, not a Component, so callers must wrap it before
     * drawing it as text.
     */
    public String getDescription() {
        return description;
    }
}
