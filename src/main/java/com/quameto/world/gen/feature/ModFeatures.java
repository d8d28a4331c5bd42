/*
 * Declares the feature register under the rota_roads namespace and adds one entry to it: the road
 * carver, built with the empty no-config codec and named road_carver.
 */
package com.quameto.world.gen.feature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registro central de todas as {@link Feature}s da mod.
 */
public class ModFeatures {

    /**
     * Entries reach the feature registry only after this register is attached to a mod event bus;
     * until then, the ROAD_CARVER holder cannot be resolved.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "rota_roads");

    // ── Road Carver Feature ─────────────────────────────────────────────────
    public static final DeferredHolder<Feature<?>, RoadCarverFeature> ROAD_CARVER = FEATURES.register("road_carver", () -> new RoadCarverFeature(NoneFeatureConfiguration.CODEC));
}
