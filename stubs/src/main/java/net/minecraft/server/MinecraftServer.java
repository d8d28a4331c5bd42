// Stand-in for Minecraft 1.21.1's MinecraftServer: plain, only the members the mod calls.
package net.minecraft.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A server with one overworld in a world folder. The host's server thread calls runAllTasks()
 * each tick to run what execute() queued, and saveAll() on save (after posting LevelEvent.Save).
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final ServerLevel overworld;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(this, Level.OVERWORLD, seed, worldFolder.resolve("data"));
    }

    public ServerLevel overworld() { return overworld; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return key == Level.OVERWORLD ? overworld : null; }
    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }

    public boolean isRunning() { return running; }
    public void halt(boolean waitForShutdown) { running = false; }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (the server thread calls it). */
    public void runAllTasks() {
        for (Runnable t = tasks.poll(); t != null; t = tasks.poll()) t.run();
    }

    /** A player joining the overworld: where and with what persistent data they left, else at the spawn. */
    public ServerPlayer placeNewPlayer(String name) {
        // Player files are named by player name here; the game names them by UUID.
        Path file = worldFolder.resolve("playerdata").resolve(name + ".dat");
        ServerPlayer player;
        if (Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                CompoundTag tag = CompoundTag.read(in);
                player = new ServerPlayer(overworld, name, tag.getInt("x") + 0.5, tag.getInt("y"), tag.getInt("z") + 0.5, tag.getCompound("NeoForgeData"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            BlockPos spawn = overworld.getSharedSpawnPos();
            player = new ServerPlayer(overworld, name, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, new CompoundTag());
        }
        overworld.addNewPlayer(player);
        return player;
    }

    /** Saves the level's data and every player's position and persistent data. */
    public void saveAll() {
        overworld.save();
        try {
            Files.createDirectories(worldFolder.resolve("playerdata"));
            for (ServerPlayer p : overworld.players()) {
                CompoundTag tag = new CompoundTag();
                BlockPos pos = p.blockPosition();
                // Only the block position is kept, so a rejoin lands on the block centre; the game
                // saves the exact position and rotation.
                tag.putInt("x", pos.getX());
                tag.putInt("y", pos.getY());
                tag.putInt("z", pos.getZ());
                tag.put("NeoForgeData", p.getPersistentData());
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(worldFolder.resolve("playerdata").resolve(p.getName().getString() + ".dat")))) {
                    tag.write(out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
