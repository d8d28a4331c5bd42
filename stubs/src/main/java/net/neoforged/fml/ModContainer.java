// Stand-in for NeoForge's ModContainer: plain, only the extension points the mod registers.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModContainer {
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public <T> void registerExtensionPoint(Class<T> type, T extension) {
        extensions.put(type, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> type) {
        return Optional.ofNullable(type.cast(extensions.get(type)));
    }
}
