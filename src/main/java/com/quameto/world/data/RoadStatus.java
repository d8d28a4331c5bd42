package com.quameto.world.data;

/**
 * Representa o estado de construção de um segmento de estrada.
 *
 * Ciclo de vida típico:
 *   PLANNED → IN_PROGRESS → CONSTRUCTED
 */
public enum RoadStatus {
    /** Estrada planejada */
    PLANNED("Planejada"),

    /** Estrada em construção */
    IN_PROGRESS("Em Progresso"),

    /** Estrada construída */
    CONSTRUCTED("Concluída");

    /**
     * Portuguese label for display; the enum name, not this text, is what save writes to NBT.
     */
    private final String displayName;

    RoadStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
