// Stand-in for Minecraft 1.21.1's NarratableEntry: plain, only used as a type by the mod (no narrator here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
