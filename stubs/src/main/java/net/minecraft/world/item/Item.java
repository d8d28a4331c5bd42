// Stand-in for Minecraft 1.21.1's Item: plain, only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Item {
    /** The English name made from the registry path: "stone_bricks" gives "Stone Bricks". */
    public Component getDescription() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        if (id == null) return Component.literal("?");
        StringBuilder sb = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
