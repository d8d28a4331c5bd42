// Stand-in for the host's start-up (NeoForge's mod loader and Minecraft's dedicated server main): plain, the host's part only.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Usage: {@code Main <world folder> <seed> [player name]}, run from the run folder (config goes to ./config).
 * Loads the mod from the classpath, starts the overworld, then ticks 20 times a second on this
 * thread (the server thread) and runs the console lines read from stdin.
 */
public final class Main {
    private static final String MOD_ID = "rota_roads";
    private static final int SPAWN_RADIUS = 2;
    private static final int VIEW_DISTANCE = 3;

    private final IEventBus gameBus = BusBuilder.builder().build();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private MinecraftServer server;
    private ServerLevel level;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Main <world folder> <seed> [player name]");
            System.exit(2);
        }
        Thread.currentThread().setName("Server thread");
        // The console shows texts without their formatting codes, as the game's console does.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, System.out.charset()) {
            @Override
            public void println(String text) {
                super.println(text == null ? null : text.replaceAll("§.", ""));
            }
        });
        new Main().run(Path.of(args[0]).toAbsolutePath(), parseSeed(args[1]), args.length > 2 ? args[2] : null);
    }

    /** A number is the seed itself; any other text uses its hash, as the game does. */
    private static long parseSeed(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return text.hashCode();
        }
    }

    private void run(Path worldFolder, long seed, String playerName) throws Exception {
        Files.createDirectories(worldFolder);
        FMLPaths.CONFIGDIR.set(Path.of("config"));
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;

        IEventBus modBus = BusBuilder.builder().build();
        loadMod(modBus);
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key()));
        gameBus.post(new RegisterCommandsEvent(dispatcher));

        System.out.println("Starting world " + worldFolder + " (seed " + seed + ")");
        server = new MinecraftServer(worldFolder, seed);
        level = server.overworld();
        level.getChunkSource().setLoadListener(chunk -> gameBus.post(new ChunkEvent.Load(chunk, level)));
        gameBus.post(new LevelEvent.Load(level));
        BlockPos spawn = level.getSharedSpawnPos();
        loadChunksAround(spawn.getX() >> 4, spawn.getZ() >> 4, SPAWN_RADIUS);
        gameBus.post(new ServerStartedEvent(server));
        System.out.println("Done: spawn at " + xyz(level.getSharedSpawnPos()) + ". Type /stop to save and quit.");

        if (playerName != null && !playerName.isBlank()) {
            ServerPlayer player = server.placeNewPlayer(playerName);
            System.out.println(playerName + " joined the game at " + xyz(player.blockPosition()));
            gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }

        startConsoleReader();
        long next = System.nanoTime();
        while (server.isRunning()) {
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        System.out.println("Server stopped");
    }

    /**
     * Finds the mod's classes where its META-INF/neoforge.mods.toml is (a folder or a jar), picks
     * those whose bytes name the loader annotations, and reads the annotations without initialising
     * the classes, so a client-only subscriber is never initialised on the server.
     */
    private void loadMod(IEventBus modBus) throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
        URI uri = toml.toURI();
        if (uri.getScheme().equals("jar")) FileSystems.newFileSystem(uri, Map.of());
        Path root = Path.of(uri).getParent().getParent();

        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> p.toString().endsWith(".class") && namesLoaderAnnotation(p)).sorted().toList();
        }
        for (Path file : files) {
            String name = root.relativize(file).toString().replace('/', '.').replace('\\', '.').replaceAll("\\.class$", "");
            Class<?> c = Class.forName(name, false, loader);
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(MOD_ID)) modClass = c;
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(MOD_ID))
                    && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                subscribers.add(c);
            }
        }
        if (modClass == null) throw new IllegalStateException("No @Mod(\"" + MOD_ID + "\") class under " + root);

        ModContainer container = new ModContainer();
        Constructor<?> constructor = modClass.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) params[i] = modBus;
            else if (types[i] == ModContainer.class) params[i] = container;
            else if (types[i] == Dist.class) params[i] = FMLEnvironment.dist;
            else throw new IllegalStateException("Unsupported mod constructor parameter " + types[i]);
        }
        constructor.newInstance(params);
        for (Class<?> c : subscribers) gameBus.register(c);
        System.out.println("Loaded mod " + MOD_ID + " (" + modClass.getName() + ") with subscribers "
                + subscribers.stream().map(Class::getSimpleName).toList());
    }

    private static boolean namesLoaderAnnotation(Path classFile) {
        try {
            String bytes = new String(Files.readAllBytes(classFile), StandardCharsets.ISO_8859_1);
            return bytes.contains("Lnet/neoforged/fml/common/Mod;") || bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Stdin lines go to the server thread; the end of input stops the server. */
    private void startConsoleReader() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) console.add(line);
            } catch (IOException e) {
                System.err.println("Console read failed: " + e.getMessage());
            }
            console.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
    }

    private void tick() {
        server.runAllTasks();
        for (String line = console.poll(); line != null && server.isRunning(); line = console.poll()) runCommand(line.trim());
        if (!server.isRunning()) return;
        for (ServerPlayer player : level.players()) {
            player.tickCount++;
            gameBus.post(new PlayerTickEvent.Post(player));
            BlockPos pos = player.blockPosition();
            loadChunksAround(pos.getX() >> 4, pos.getZ() >> 4, VIEW_DISTANCE);
        }
    }

    /** Loads (generating when new) each chunk in the square; new chunks post ChunkEvent.Load through the listener. */
    private void loadChunksAround(int chunkX, int chunkZ, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) level.getChunk(chunkX + dx, chunkZ + dz);
        }
    }

    private void runCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (command.isEmpty()) return;
        String[] words = command.split("\\s+");
        try {
            switch (words[0]) {
                case "stop" -> {
                    save();
                    server.halt(false);
                }
                case "save-all" -> save();
                case "tp" -> teleport(words);
                default -> {
                    BlockPos spawn = level.getSharedSpawnPos();
                    Vec3 at = new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
                    dispatcher.execute(command, new CommandSourceStack(level, at, 4));
                }
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("Command failed: " + e);
        }
    }

    private static String xyz(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    private void save() {
        System.out.println("Saving the game");
        gameBus.post(new LevelEvent.Save(level));
        server.saveAll();
        System.out.println("Saved the game");
    }

    private void teleport(String[] words) {
        if (words.length != 4) {
            System.out.println("Usage: /tp <x> <y> <z>");
            return;
        }
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            System.out.println("No player to teleport");
            return;
        }
        double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]), z = Double.parseDouble(words[3]);
        for (ServerPlayer player : players) {
            player.teleportTo(level, x, y, z, player.getYRot(), player.getXRot());
            System.out.println("Teleported " + player.getName().getString() + " to " + x + ", " + y + ", " + z);
        }
    }
}
