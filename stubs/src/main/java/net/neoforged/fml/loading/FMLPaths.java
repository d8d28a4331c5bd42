// Stand-in for NeoForge's FMLPaths: only the config folder, <working dir>/config unless the host sets another.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private volatile Path path = Path.of("config").toAbsolutePath();

    public Path get() {
        return path;
    }

    public void set(Path path) {
        this.path = path.toAbsolutePath();
    }
}
