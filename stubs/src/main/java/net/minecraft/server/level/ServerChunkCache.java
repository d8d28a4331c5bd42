// Stand-in for Minecraft 1.21.1's ServerChunkCache: plain, only the members the mod calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The level's chunks. A chunk first generates terrain and structures (kept as "generated"),
 * then, when it is loaded, its trees and features run and it joins the loaded chunks, after
 * which the load listener (the host posts ChunkEvent.Load there) is told.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    private final Map<Long, LevelChunk> generated = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<LevelChunk>> loading = new ConcurrentHashMap<>();
    private final Map<Long, Thread> loaders = new ConcurrentHashMap<>();
    private volatile Consumer<LevelChunk> loadListener = c -> {};

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public LevelLightEngine getLightEngine() { return lightEngine; }

    public void setLoadListener(Consumer<LevelChunk> listener) { this.loadListener = listener; }

    /** The chunk if it is loaded, else null (never generates). */
    public LevelChunk getChunkNow(int x, int z) { return loaded.get(ChunkPos.asLong(x, z)); }

    /** The loaded chunk, generating and loading it first when needed. */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null) return chunk;
        CompletableFuture<LevelChunk> mine = new CompletableFuture<>();
        CompletableFuture<LevelChunk> other = loading.putIfAbsent(key, mine);
        if (other != null) {
            // The thread running this chunk's features may read it before it is loaded.
            return loaders.get(key) == Thread.currentThread() ? generated.get(key) : other.join();
        }
        loaders.put(key, Thread.currentThread());
        // Generation runs on whichever thread asks; the game hands off-thread requests to the
        // server thread and does generation work on worker threads.
        try {
            chunk = getGeneratedChunk(x, z);
            generator.applyBiomeDecoration(new WorldGenRegion(level, chunk), chunk);
            // Chunks stay loaded for good here; the game unloads them.
            loaded.put(key, chunk);
            generated.remove(key);
            mine.complete(chunk);
        } catch (RuntimeException | Error e) {
            mine.completeExceptionally(e);
            throw e;
        } finally {
            loaders.remove(key);
            loading.remove(key);
        }
        loadListener.accept(chunk);
        return chunk;
    }

    /** The chunk with at least its terrain and structures, without loading it. */
    LevelChunk getGeneratedChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null) return chunk;
        return generated.computeIfAbsent(key, k -> {
            LevelChunk c = new LevelChunk(new ChunkPos(x, z));
            generator.fillTerrain(c);
            generator.placeStructures(new WorldGenRegion(level, c), c);
            return c;
        });
    }
}
