// Stand-in for Minecraft 1.21.1's HolderSet: plain, only the members the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) {
        this.contents = contents;
    }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new HolderSet<>(List.copyOf(holders));
    }

    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
}
