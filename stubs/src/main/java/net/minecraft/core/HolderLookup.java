// Stand-in for Minecraft 1.21.1's HolderLookup: plain, only the members the mod calls.
package net.minecraft.core;

public interface HolderLookup {
    /** Handed to SavedData save/load; the mod does not read from it. */
    interface Provider {
    }
}
