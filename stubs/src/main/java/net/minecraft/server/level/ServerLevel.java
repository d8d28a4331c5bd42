// Stand-in for Minecraft 1.21.1's ServerLevel: plain, only the members the mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * A server world generated lazily from its seed. Reading or writing a block of a chunk that is
 * not loaded loads it (generating it first), as the game does.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dataFolder) {
        this(server, dimension, seed, RandomState.create(seed), dataFolder);
    }

    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, RandomState noise, Path dataFolder) {
        super(dimension, new PrimaryLevelData(initialSpawn(noise)));
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, new ChunkGenerator(seed, noise), noise);
        this.dataStorage = new DimensionDataStorage(dataFolder, registryAccess());
    }

    /** The first dry, non-river column on a spiral of 16-block steps from 0,0. */
    private static BlockPos initialSpawn(RandomState noise) {
        // Minecraft picks the first spawn by searching the biome source's climate for a spawn
        // target and then a safe spot nearby, not by this spiral over 16-block steps.
        for (int r = 0; r < 64; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = dx * 16, z = dz * 16, h = noise.groundHeight(x, z);
                    if (h > RandomState.SEA_LEVEL && noise.biome(x, z) != Biomes.RIVER) return new BlockPos(x, h, z);
                }
            }
        }
        return new BlockPos(0, noise.groundHeight(0, 0), 0);
    }

    public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureTemplateManager getStructureManager() { return structureTemplateManager; }
    public StructureManager structureManager() { return structureManager; }

    public List<ServerPlayer> players() { return players; }
    public void addNewPlayer(ServerPlayer player) { players.add(player); }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        ((ServerLevelData) getLevelData()).setSpawn(pos.immutable(), angle);
    }

    @Override public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z); }

    @Override public Holder<Biome> getBiome(BlockPos pos) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), chunkSource.randomState().sampler());
    }

    /** Writes every dirty saved data (the host posts LevelEvent.Save first). */
    public void save() {
        // Only the dimension data is written. Minecraft's ServerLevel.save also saves the level's
        // chunks, which this stub does not write.
        dataStorage.save();
    }
}
