// Stand-in for NeoForge's DeferredHolder: plain, the value a DeferredRegister entry resolves to.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Implements only Supplier; NeoForge's is also a registry Holder.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    final ResourceLocation id;
    private volatile T value;

    DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    void bind(R registered) {
        this.value = (T) registered;
    }

    @Override
    public T get() {
        T v = value;
        if (v == null) throw new IllegalStateException("Registry entry not present yet: " + id);
        return v;
    }
}
