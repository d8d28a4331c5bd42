// Stand-in for Minecraft 1.21.1's ChunkGenerator: plain noise terrain, structures and biome-modifier features.
package net.minecraft.world.level.chunk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Generates a chunk in three steps: the noise terrain (stone, biome surface, water up to y 62,
 * bedrock), the blocks of the structures whose box covers it (recording starts and references),
 * then trees and the features that biome modifiers on the classpath add.
 */
public class ChunkGenerator {
    private static final int SEA_LEVEL = RandomState.SEA_LEVEL;

    private final long seed;
    private final RandomState noise;
    private final BiomeSource biomeSource = new BiomeSource();
    private final Map<String, Optional<StructureStart>> starts = new ConcurrentHashMap<>();
    private volatile List<AddedFeature> features;

    private final java.util.Set<ResourceLocation> warned = ConcurrentHashMap.newKeySet();

    /** A feature a biome modifier adds: its placed feature, biomes and the feature type named by the configured feature. */
    private record AddedFeature(ResourceLocation id, Predicate<Holder<Biome>> biomes, ResourceLocation type) {}

    public ChunkGenerator(long seed, RandomState noise) {
        RegistryAccess.INSTANCE.registryOrThrow(Registries.STRUCTURE);
        this.seed = seed;
        this.noise = noise;
    }

    public BiomeSource getBiomeSource() { return biomeSource; }

    /** First free Y of the natural terrain: water counts for the surface kinds, not for the ocean floor. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int h = random.groundHeight(x, z);
        return type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG ? h : Math.max(h, SEA_LEVEL);
    }

    /** First free Y above the natural ground at the column. */
    public int groundHeight(int x, int z) { return noise.groundHeight(x, z); }

    private Holder<Biome> biomeAt(int x, int z) {
        return BuiltInRegistries.BIOME.getHolder(noise.biome(x, z)).orElseThrow();
    }

    // ---- terrain ----

    public void fillTerrain(ChunkAccess chunk) {
        ChunkPos cp = chunk.getPos();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = cp.getMinBlockX() + lx, z = cp.getMinBlockZ() + lz;
                int h = noise.groundHeight(x, z);
                ResourceKey<Biome> key = noise.biome(x, z);
                Biome biome = BuiltInRegistries.BIOME.get(key);
                boolean wet = h <= SEA_LEVEL;
                Block top = wet ? (key == Biomes.RIVER ? Blocks.SAND : key.location().getPath().contains("ocean") ? Blocks.GRAVEL : Blocks.DIRT)
                        : biome.topBlock();
                for (int y = ChunkAccess.MIN_Y; y < Math.max(h, SEA_LEVEL); y++) {
                    Block b;
                    if (y == ChunkAccess.MIN_Y) b = Blocks.BEDROCK;
                    else if (y >= h) b = Blocks.WATER;
                    else if (y == h - 1) b = top;
                    else if (y >= h - 4) b = biome.fillerBlock();
                    else b = y < 0 ? Blocks.DEEPSLATE : Blocks.STONE;
                    chunk.setBlockState(new BlockPos(x, y, z), b.defaultBlockState());
                }
            }
        }
        chunk.compact();
    }

    // ---- structures ----

    private StructureStart startIn(Structure.Placement placement, int regionX, int regionZ) {
        return starts.computeIfAbsent(placement.salt() + ":" + regionX + ":" + regionZ, k -> {
            ChunkPos c = placement.candidate(seed, regionX, regionZ);
            if (c == null) return Optional.empty();
            ResourceKey<Biome> biome = noise.biome(c.getMinBlockX() + 8, c.getMinBlockZ() + 8);
            for (Structure s : BuiltInRegistries.STRUCTURE) {
                if (s.placement().equals(placement) && s.canStartIn(biome)) return Optional.of(s.generate(noise, seed, c));
            }
            return Optional.empty();
        }).orElse(null);
    }

    /** Records the starts and references of this chunk and places the structures' blocks in it. */
    public void placeStructures(WorldGenLevel region, ChunkAccess chunk) {
        ChunkPos cp = chunk.getPos();
        BoundingBox clip = new BoundingBox(cp.getMinBlockX(), region.getMinBuildHeight(), cp.getMinBlockZ(),
                cp.getMaxBlockX(), region.getMaxBuildHeight() - 1, cp.getMaxBlockZ());
        for (Structure.Placement p : placements()) {
            int reach = 6;
            for (int rx = Math.floorDiv(cp.x - reach, p.spacing()); rx <= Math.floorDiv(cp.x + reach, p.spacing()); rx++) {
                for (int rz = Math.floorDiv(cp.z - reach, p.spacing()); rz <= Math.floorDiv(cp.z + reach, p.spacing()); rz++) {
                    StructureStart start = startIn(p, rx, rz);
                    if (start == null || !start.getBoundingBox().intersectsXZ(clip)) continue;
                    chunk.addReferenceForStructure(start.getStructure(), start.getChunkPos().toLong());
                    if (start.getChunkPos().equals(cp)) chunk.setStartForStructure(start.getStructure(), start);
                    start.placeInChunk(region, clip);
                }
            }
        }
    }

    private List<Structure.Placement> placements() {
        List<Structure.Placement> list = new ArrayList<>();
        for (Structure s : BuiltInRegistries.STRUCTURE) if (!list.contains(s.placement())) list.add(s.placement());
        return list;
    }

    /**
     * The nearest start of one of the structures, searching rings of placement regions around pos
     * out to searchRadius regions; each placement stops at its first ring with a hit.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                     BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        // The level and skipKnownStructures arguments are ignored here, so a start can be returned
        // again however often it was found before; Minecraft's version uses skipKnownStructures to
        // leave out starts that earlier searches already referenced, as explorer maps need.
        Map<Structure.Placement, List<Holder<Structure>>> byPlacement = new LinkedHashMap<>();
        for (Holder<Structure> h : structures) byPlacement.computeIfAbsent(h.value().placement(), k -> new ArrayList<>()).add(h);
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<Structure.Placement, List<Holder<Structure>>> e : byPlacement.entrySet()) {
            Structure.Placement p = e.getKey();
            int ox = Math.floorDiv(pos.getX() >> 4, p.spacing()), oz = Math.floorDiv(pos.getZ() >> 4, p.spacing());
            for (int r = 0; r <= searchRadius; r++) {
                boolean found = false;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                        ChunkPos c = p.candidate(seed, ox + dx, oz + dz);
                        if (c == null) continue;
                        ResourceKey<Biome> biome = noise.biome(c.getMinBlockX() + 8, c.getMinBlockZ() + 8);
                        for (Holder<Structure> h : e.getValue()) {
                            if (!h.value().canStartIn(biome)) continue;
                            BlockPos at = Structure.locatePos(noise, c);
                            double d = Math.hypot(at.getX() - pos.getX(), at.getZ() - pos.getZ());
                            if (d < bestDist) {
                                bestDist = d;
                                best = Pair.of(at, h);
                            }
                            found = true;
                            break;
                        }
                    }
                }
                if (found) break;
            }
        }
        return best;
    }

    // ---- trees and features ----

    /** Trees on the biome's ground away from structure pieces, then the biome-modifier features. */
    @SuppressWarnings("unchecked")
    public void applyBiomeDecoration(WorldGenLevel region, ChunkAccess chunk) {
        ChunkPos cp = chunk.getPos();
        // Only the biome at the chunk's centre decides which trees and features run here, while
        // Minecraft gathers the features of every biome found in the chunk.
        Biome biome = biomeAt(cp.getMinBlockX() + 8, cp.getMinBlockZ() + 8).value();
        Random r = new Random(seed ^ cp.toLong() * 31L);
        List<BoundingBox> pieces = new ArrayList<>();
        chunk.getAllReferences().forEach((s, refs) -> refs.forEach(ref -> {
            StructureStart st = startIn(s.placement(), Math.floorDiv(new ChunkPos(ref).x, s.placement().spacing()),
                    Math.floorDiv(new ChunkPos(ref).z, s.placement().spacing()));
            if (st != null) st.getPieces().forEach(p -> pieces.add(p.getBoundingBox().inflatedXZ(2)));
        }));
        // Trees come from this fixed shape built from the biome's log and leaves block, whereas in
        // Minecraft they are placed features listed by the biome.
        for (int i = 0; i < biome.treesPerChunk() && biome.treeLog() != null; i++) {
            int x = cp.getMinBlockX() + 2 + r.nextInt(12), z = cp.getMinBlockZ() + 2 + r.nextInt(12);
            int trunk = 4 + r.nextInt(biome.treeLog() == Blocks.JUNGLE_LOG ? 5 : 3);
            if (r.nextInt(3) == 0) continue;
            BoundingBox at = new BoundingBox(x, 0, z, x, 0, z);
            if (pieces.stream().anyMatch(b -> b.intersectsXZ(at))) continue;
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockState ground = chunk.getBlockState(new BlockPos(x, y, z));
            if (y < SEA_LEVEL || !(ground.is(biome.topBlock()) || ground.is(Blocks.DIRT))) continue;
            placeTree(chunk, x, y + 1, z, trunk, biome.treeLog(), biome.treeLeaves());
        }
        List<AddedFeature> added = features();
        for (int i = 0; i < added.size(); i++) {
            AddedFeature f = added.get(i);
            if (!f.biomes().test(biomeAt(cp.getMinBlockX() + 8, cp.getMinBlockZ() + 8))) continue;
            Feature<NoneFeatureConfiguration> feature = (Feature<NoneFeatureConfiguration>) BuiltInRegistries.FEATURE.get(f.type());
            if (feature == null) {
                if (warned.add(f.id())) System.err.println("[stand-in] feature " + f.type() + " of " + f.id() + " is not registered; skipped");
                continue;
            }
            RandomSource random = RandomSource.create(seed ^ cp.toLong() * 0x5DEECE66DL + i);
            // Each matching feature runs once per chunk from the chunk's lowest corner with
            // NoneFeatureConfiguration; the placed feature's placement modifiers and the
            // configured feature's own config are never read, while Minecraft applies the
            // placement modifiers to pick positions and passes the configured feature's config.
            BlockPos origin = new BlockPos(cp.getMinBlockX(), region.getMinBuildHeight(), cp.getMinBlockZ());
            feature.place(new FeaturePlaceContext<>(region, this, random, origin, NoneFeatureConfiguration.INSTANCE));
        }
    }

    private static void placeTree(ChunkAccess chunk, int x, int y, int z, int trunk, Block log, Block leaves) {
        int top = y + trunk - 1;
        for (int ly = top - 2; ly <= top + 1; ly++) {
            int rad = ly <= top - 1 ? 2 : 1;
            for (int dx = -rad; dx <= rad; dx++) {
                for (int dz = -rad; dz <= rad; dz++) {
                    if (rad == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    BlockPos p = new BlockPos(x + dx, ly, z + dz);
                    if (chunk.getBlockState(p).isAir()) chunk.setBlockState(p, leaves.defaultBlockState());
                }
            }
        }
        for (int ly = y; ly <= top; ly++) chunk.setBlockState(new BlockPos(x, ly, z), log.defaultBlockState());
    }

    /** Features of type neoforge:add_features modifiers found under data/<ns>/neoforge/biome_modifier on the classpath. */
    private List<AddedFeature> features() {
        if (features == null) {
            synchronized (this) {
                if (features == null) features = loadFeatures();
            }
        }
        return features;
    }

    private static List<AddedFeature> loadFeatures() {
        List<AddedFeature> list = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonObject> e : modifiers().entrySet()) {
            JsonObject mod = e.getValue();
            // Only add_features modifiers take effect here; NeoForge also applies its other
            // modifier types, such as remove_features and add_spawns.
            if (!"neoforge:add_features".equals(string(mod, "type"))) continue;
            Predicate<Holder<Biome>> biomes = biomeFilter(mod.get("biomes"));
            for (JsonElement placedId : array(mod.get("features"))) {
                JsonObject placed = json(ResourceLocation.parse(placedId.getAsString()), "worldgen/placed_feature");
                JsonElement conf = placed == null ? null : placed.get("feature");
                JsonObject configured = conf == null ? null
                        : conf.isJsonObject() ? conf.getAsJsonObject() : json(ResourceLocation.parse(conf.getAsString()), "worldgen/configured_feature");
                if (configured == null) throw new IllegalStateException("Biome modifier " + e.getKey() + " names missing feature " + placedId);
                list.add(new AddedFeature(ResourceLocation.parse(placedId.getAsString()), biomes, ResourceLocation.parse(string(configured, "type"))));
            }
        }
        return list;
    }

    private static Predicate<Holder<Biome>> biomeFilter(JsonElement spec) {
        List<Predicate<Holder<Biome>>> parts = new ArrayList<>();
        for (JsonElement el : array(spec)) {
            String s = el.getAsString();
            if (s.startsWith("#")) {
                TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(s.substring(1)));
                parts.add(h -> h.is(tag));
            } else {
                ResourceLocation id = ResourceLocation.parse(s);
                parts.add(h -> h.unwrapKey().map(k -> k.location().equals(id)).orElse(false));
            }
        }
        return h -> parts.stream().anyMatch(p -> p.test(h));
    }

    private static List<JsonElement> array(JsonElement el) {
        if (el == null) return List.of();
        if (el.isJsonArray()) return el.getAsJsonArray().asList();
        return List.of(el);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static JsonObject json(ResourceLocation id, String folder) {
        String path = "data/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".json";
        try (InputStream in = ChunkGenerator.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException ex) {
            throw new IllegalStateException("Could not read " + path, ex);
        }
    }

    /** Every data/<ns>/neoforge/biome_modifier/*.json of the classpath folders and jars, by id. */
    private static Map<ResourceLocation, JsonObject> modifiers() {
        Map<ResourceLocation, JsonObject> found = new HashMap<>();
        try {
            Enumeration<URL> roots = ChunkGenerator.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                Path data;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ex) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    data = fs.getPath("data");
                } else {
                    data = Path.of(uri);
                }
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path f : files.toList()) {
                        Path rel = data.relativize(f);
                        if (rel.getNameCount() != 4 || !rel.getName(1).toString().equals("neoforge")
                                || !rel.getName(2).toString().equals("biome_modifier") || !f.toString().endsWith(".json")) continue;
                        String name = rel.getName(3).toString();
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(), name.substring(0, name.length() - 5));
                        found.put(id, JsonParser.parseString(Files.readString(f)).getAsJsonObject());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the biome modifiers", e);
        }
        return found;
    }
}
