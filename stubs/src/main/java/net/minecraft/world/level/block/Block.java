// Stand-in for Minecraft 1.21.1's Block: plain, only the members the mod calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    /** How the block behaves for heightmaps and placement. */
    public enum Kind { AIR, FLUID, PLANT, LEAVES, SOLID }

    private final Kind kind;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private BlockState defaultState;
    Item item;

    public Block(Kind kind) {
        this.kind = kind;
    }

    /** Subclasses declare their properties with default values from their constructor. */
    protected <T extends Comparable<T>> void addProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
    }

    public Kind kind() { return kind; }

    public BlockState defaultBlockState() {
        if (defaultState == null) defaultState = new BlockState(this, defaults);
        return defaultState;
    }

    public Item asItem() { return item; }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
