// Stand-in for Minecraft 1.21.1's StructureTemplatePool: plain, only the members the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    private final List<StructurePoolElement> templates;

    public StructureTemplatePool(List<StructurePoolElement> templates) {
        this.templates = List.copyOf(templates);
    }

    public int size() { return templates.size(); }

    public StructurePoolElement getRandomTemplate(RandomSource random) {
        return templates.get(random.nextInt(templates.size()));
    }
}
