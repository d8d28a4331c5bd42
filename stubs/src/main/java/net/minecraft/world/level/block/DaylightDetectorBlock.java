// Stand-in for Minecraft 1.21.1's DaylightDetectorBlock: plain, only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class DaylightDetectorBlock extends Block {
    /**
     * Unlike Minecraft's, this stub has no POWER property.
     */
    public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");

    public DaylightDetectorBlock() {
        super(Kind.SOLID);
        addProperty(INVERTED, false);
    }
}
