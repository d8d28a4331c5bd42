// Stand-in for Minecraft 1.21.1's StructureManager: plain; the mod only hands it to StructurePoolElement.place.
package net.minecraft.world.level;

/** A level's access to its structures; the stand-in pool elements do not need it. */
public class StructureManager {
}
