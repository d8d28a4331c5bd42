// Stand-in for Minecraft 1.21.1's LanternBlock: plain, only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    /**
     * Unlike Minecraft's, this stub has no WATERLOGGED property.
     */
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");

    public LanternBlock() {
        super(Kind.SOLID);
        addProperty(HANGING, false);
    }
}
