// Stand-in for Minecraft 1.21.1's FallingBlock: plain, only the members the mod calls.
package net.minecraft.world.level.block;

/** Sand, red sand and gravel: blocks that fall when unsupported. */
public class FallingBlock extends Block {
    /**
     * Nothing here makes it fall, unlike Minecraft.
     */
    public FallingBlock() {
        super(Kind.SOLID);
    }
}
