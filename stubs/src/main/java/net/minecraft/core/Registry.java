// Stand-in for Minecraft 1.21.1's Registry: plain, only the members the mod calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Entries by location, in registration order, with their tags. A default id makes unknown lookups give that entry. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    /**
     * Accepts registrations at any time, whereas Minecraft freezes its registries after bootstrap
     * and then refuses new entries.
     */
    private synchronized void add(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
    }

    /** Adds values to a tag (the stand-in's tag data). */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        for (T v : values) wrapAsHolder(v).tags.add(tag);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    public T get(ResourceKey<T> k) { return get(k.location()); }

    public ResourceLocation getKey(T value) {
        // Gives null for an unregistered value even with a default id, whereas Minecraft's
        // defaulted registries return the default key.
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(byId.get(k.location()));
    }

    public Holder.Reference<T> wrapAsHolder(T value) {
        // Throws for an unregistered value, unlike Minecraft, which wraps it as a direct holder.
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Unregistered value in " + key.location() + ": " + value);
        return ref;
    }

    public Stream<Holder.Reference<T>> holders() { return byId.values().stream(); }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
}
