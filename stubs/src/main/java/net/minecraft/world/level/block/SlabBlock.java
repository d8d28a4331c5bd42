// Stand-in for Minecraft 1.21.1's SlabBlock: plain, only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block {
    /**
     * Unlike Minecraft's, this stub has no WATERLOGGED property.
     */
    public static final EnumProperty<SlabType> TYPE = EnumProperty.create("type", SlabType.class);

    public SlabBlock() {
        super(Kind.SOLID);
        addProperty(TYPE, SlabType.BOTTOM);
    }
}
