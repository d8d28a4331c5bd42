// Stand-in for Minecraft 1.21.1's DimensionDataStorage: plain, only the members the mod calls.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by id, kept in <world>/data/<id>.dat (the stand-in's binary tag form, under "data"). */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        SavedData data = cache.get(id);
        if (data == null) {
            Path file = dataFolder.resolve(id + ".dat");
            if (Files.exists(file)) {
                // This reads uncompressed, while the game's .dat files are gzip-compressed NBT.
                try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                    data = factory.deserializer().apply(CompoundTag.read(in).getCompound("data"), registries);
                } catch (IOException e) {
                    // The game logs an unreadable file and makes a new instance instead of
                    // throwing.
                    throw new UncheckedIOException("Could not read " + file, e);
                }
            } else {
                data = factory.constructor().get();
            }
            cache.put(id, data);
        }
        return (T) data;
    }

    /** Writes every dirty entry back to its file. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", e.getValue().save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataFolder);
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(dataFolder.resolve(e.getKey() + ".dat")))) {
                    root.write(out);
                }
            } catch (IOException ex) {
                // The game logs a failed write and carries on, but here it throws and leaves later
                // entries unwritten.
                throw new UncheckedIOException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
