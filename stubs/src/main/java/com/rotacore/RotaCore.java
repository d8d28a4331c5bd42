// Replacement for RotaCore's RotaCore, written from its callers in this mod.
package com.rotacore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.loading.FMLPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared settings of the Rota mods, kept in config/rotacore.json beside the mods' own config files. */
public final class RotaCore {
    private static final Logger LOGGER = LoggerFactory.getLogger("RotaCore");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Config config;

    public static final class Config {
        /** Side of a regional cell in chunks; one village is planned per cell. */
        public int regionalCellSizeChunks = 38;
    }

    private RotaCore() {}

    /** Reads the file the first time; a missing or unreadable file gives the defaults. */
    public static synchronized Config getConfig() {
        if (config == null) {
            config = new Config();
            Path file = file();
            if (Files.exists(file)) {
                try {
                    Config read = GSON.fromJson(Files.readString(file), Config.class);
                    if (read != null) config = read;
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Could not read {}, using defaults: {}", file, e.getMessage());
                }
            }
        }
        return config;
    }

    public static synchronized void saveConfig() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(getConfig()));
        } catch (IOException e) {
            LOGGER.warn("Could not write {}: {}", file, e.getMessage());
        }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("rotacore.json");
    }
}
