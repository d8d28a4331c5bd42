// Replacement for RotaCore's RotaCoreRegistry, written from its callers in this mod.
package com.rotacore.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Keeps the registered modules in getOrder() order (equal orders keep registration order). */
public final class RotaCoreRegistry {
    private static final List<RotaModule> MODULES = new ArrayList<>();

    private RotaCoreRegistry() {}

    public static synchronized void register(RotaModule module) {
        MODULES.add(module);
        MODULES.sort(Comparator.comparingInt(RotaModule::getOrder));
    }

    public static synchronized List<RotaModule> getModules() {
        return List.copyOf(MODULES);
    }
}
