// Stand-in for Minecraft 1.21.1's Component: plain, only the members the mod calls.
package net.minecraft.network.chat;

/** A chat text; the stand-in keeps it as a plain string (section-sign codes included). */
public class Component {
    private final String text;

    protected Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) { return new Component(text); }
    public static Component empty() { return new Component(""); }

    public String getString() { return text; }
    @Override public String toString() { return text; }
    @Override public boolean equals(Object o) { return o instanceof Component c && c.text.equals(text); }
    @Override public int hashCode() { return text.hashCode(); }
}
