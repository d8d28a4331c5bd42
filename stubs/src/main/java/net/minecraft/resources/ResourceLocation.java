// Stand-in for Minecraft 1.21.1's ResourceLocation: plain, only the members the mod calls.
package net.minecraft.resources;

/**
 * Minecraft throws ResourceLocationException here rather than IllegalArgumentException, and its
 * per-character check accepts an empty namespace or path, which these patterns reject.
 */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    /** "stone" means "minecraft:stone"; malformed text throws. */
    public static ResourceLocation parse(String text) {
        int i = text.indexOf(':');
        return i < 0 ? new ResourceLocation("minecraft", text)
                : new ResourceLocation(i == 0 ? "minecraft" : text.substring(0, i), text.substring(i + 1));
    }

    public static ResourceLocation tryParse(String text) {
        try {
            return parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}
