// Stand-in for Minecraft 1.21.1's Font: plain, every character is 6 pixels wide and formatting codes take no room.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else width += CHAR_WIDTH;
        }
        return width;
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') {
                i++;
            } else if ((width += CHAR_WIDTH) > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /**
     * Wraps the text into lines of at most maxWidth, breaking at spaces (or inside a word longer
     * than a line). A line starts with the formatting codes in force where the previous one ended.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String line = "";
        for (String word : text.getString().split(" ", -1)) {
            String candidate = width(line) == 0 ? line + word : line + " " + word;
            if (width(candidate) <= maxWidth) {
                line = candidate;
                continue;
            }
            if (width(line) > 0) {
                lines.add(FormattedCharSequence.of(line));
                line = formatAtEnd(line);
            }
            String rest = line + word;
            while (width(rest) > maxWidth) {
                String head = plainSubstrByWidth(rest, maxWidth);
                if (width(head) == 0) break;
                lines.add(FormattedCharSequence.of(head));
                rest = formatAtEnd(head) + rest.substring(head.length());
            }
            line = rest;
        }
        if (width(line) > 0 || lines.isEmpty()) lines.add(FormattedCharSequence.of(line));
        return lines;
    }

    /** The codes in force at the end of the text: a colour code or §r replaces them, style codes (k-o) add. */
    private static String formatAtEnd(String text) {
        String format = "";
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != '§') continue;
            char code = Character.toLowerCase(text.charAt(++i));
            boolean style = code >= 'k' && code <= 'o';
            format = style ? format + "§" + code : code == 'r' ? "" : "§" + code;
        }
        return format;
    }
}
