// Stand-in for Minecraft 1.21.1's LevelResource: plain, only the members the mod calls.
package net.minecraft.world.level.storage;

/** A place inside the world folder; ROOT is the folder itself. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
