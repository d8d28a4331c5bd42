// Stand-in for Minecraft 1.21.1's StructureTemplateManager: plain; the mod only hands it to pool elements.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Loads structure templates in the game; the stand-in pool elements build from code and need none. */
public class StructureTemplateManager {
}
