// Stand-in for Minecraft 1.21.1's ItemStack: plain, only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    /**
     * Holds no count, unlike Minecraft's stacks.
     */
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR; }
    public Component getHoverName() { return (isEmpty() ? Items.AIR : item).getDescription(); }
    @Override public String toString() { return isEmpty() ? "empty" : item.toString(); }
}
