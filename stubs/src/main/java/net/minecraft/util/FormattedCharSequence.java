// Stand-in for Minecraft 1.21.1's FormattedCharSequence: plain, only the members the mod calls.
package net.minecraft.util;

/** One laid-out line of text, as Font.split returns it; the stand-in keeps its plain string. */
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence of(String text) { return () -> text; }
}
