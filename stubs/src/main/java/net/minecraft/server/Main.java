// Stand-in for the host's start-up (NeoForge's mod loader, Minecraft's dedicated server main and, with --client, its client): plain, the host's part only.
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
import java.util.function.IntSupplier;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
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
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Usage: {@code Main [--client] <world folder> <seed> [player name]}; config goes to config/ beside the world folder.
 * Loads the mod from the classpath, starts the overworld, then ticks 20 times a second on this
 * thread (the server thread) and runs the console lines read from stdin. With {@code --client}
 * the client side is loaded too (see {@link Client}). Tests drive it through start, join,
 * runCommand, tick and stop.
 */
public final class Main {
    private static final String MOD_ID = "rota_roads";
    private static final int SPAWN_RADIUS = 2;
    /**
     * Fixed at 3 chunks, where a dedicated server reads view-distance from server.properties,
     * which defaults to 10.
     */
    private static final int VIEW_DISTANCE = 3;

    // The loader runs once per JVM, as the game's does: a world started again reuses the loaded mod.
    private static IEventBus gameBus;
    private static ModContainer container;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private MinecraftServer server;
    private ServerLevel level;
    private Client client;
    private volatile int spawnChunksLoaded;

    public static void main(String[] args) throws Exception {
        boolean clientSide = args.length > 0 && args[0].equals("--client");
        if (clientSide) args = Arrays.copyOfRange(args, 1, args.length);
        if (args.length < 2) {
            System.err.println("Usage: Main [--client] <world folder> <seed> [player name]");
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
        // The run folder is the one holding the world folder, as a server folder holds world/ and config/.
        Path world = Path.of(args[0]).toAbsolutePath();
        FMLPaths.CONFIGDIR.set(world.getParent().resolve("config"));
        Main main = new Main();
        if (clientSide) main.client = new Client();
        main.run(world, parseSeed(args[1]), args.length > 2 ? args[2] : null);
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
        start(worldFolder, seed, client != null ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        if (playerName != null && !playerName.isBlank()) join(playerName);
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

    /** Loads the mod for the given side (first start in this JVM only), then creates or reopens the world and starts it. */
    public void start(Path worldFolder, long seed, Dist dist) throws Exception {
        Files.createDirectories(worldFolder);
        loadMod(dist);
        gameBus.post(new RegisterCommandsEvent(dispatcher));

        System.out.println("Starting world " + worldFolder + " (seed " + seed + ")");
        server = new MinecraftServer(worldFolder, seed);
        level = server.overworld();
        level.getChunkSource().setLoadListener(chunk -> gameBus.post(new ChunkEvent.Load(chunk, level)));
        int square = (2 * SPAWN_RADIUS + 1) * (2 * SPAWN_RADIUS + 1);
        if (client != null) client.showLoading(() -> spawnChunksLoaded * 100 / square);
        gameBus.post(new LevelEvent.Load(level));
        BlockPos spawn = level.getSharedSpawnPos();
        for (int dx = -SPAWN_RADIUS; dx <= SPAWN_RADIUS; dx++) {
            for (int dz = -SPAWN_RADIUS; dz <= SPAWN_RADIUS; dz++) {
                level.getChunk((spawn.getX() >> 4) + dx, (spawn.getZ() >> 4) + dz);
                spawnChunksLoaded++;
            }
        }
        gameBus.post(new ServerStartedEvent(server));
        if (client != null) client.joined(level);
        System.out.println("Done: spawn at " + xyz(level.getSharedSpawnPos()) + ". Type /stop to save and quit.");
    }

    public ServerPlayer join(String playerName) {
        ServerPlayer player = server.placeNewPlayer(playerName);
        System.out.println(playerName + " joined the game at " + xyz(player.blockPosition()));
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public ServerLevel level() {
        return level;
    }

    public ModContainer modContainer() {
        return container;
    }

    /**
     * Finds the mod's classes where its META-INF/neoforge.mods.toml is (a folder or a jar), picks
     * those whose bytes name the loader annotations, and reads the annotations without initialising
     * the classes, so a client-only subscriber is never initialised on the server.
     */
    private static synchronized void loadMod(Dist dist) throws Exception {
        if (gameBus != null) {
            if (FMLEnvironment.dist != dist) throw new IllegalStateException("The mod is already loaded for " + FMLEnvironment.dist);
            return;
        }
        FMLEnvironment.dist = dist;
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

        IEventBus modBus = BusBuilder.builder().build();
        gameBus = BusBuilder.builder().build();
        container = new ModContainer();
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
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        // Only RegisterEvent reaches the mod bus here. NeoForge also posts setup events such as
        // FMLCommonSetupEvent on that bus.
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key()));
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

    public void tick() {
        server.runAllTasks();
        for (String line = console.poll(); line != null && server.isRunning(); line = console.poll()) runCommand(line.trim());
        if (!server.isRunning()) return;
        // Each player gets only PlayerTickEvent.Post and a chunk load around it. NeoForge also
        // posts PlayerTickEvent.Pre and the server and level tick events, and Minecraft also ticks
        // entities and blocks.
        for (ServerPlayer player : level.players()) {
            player.tickCount++;
            gameBus.post(new PlayerTickEvent.Post(player));
            BlockPos pos = player.blockPosition();
            loadChunksAround(pos.getX() >> 4, pos.getZ() >> 4, VIEW_DISTANCE);
        }
    }

    /** Loads (generating when new) each chunk in the square; new chunks post ChunkEvent.Load through the listener. */
    private void loadChunksAround(int chunkX, int chunkZ, int radius) {
        // Chunks are only ever loaded here and never unloaded. Minecraft unloads chunks once no
        // player keeps them in view.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) level.getChunk(chunkX + dx, chunkZ + dz);
        }
    }

    /** Runs a console line as the console (permission level 4); returns what the command sent back, or its error. */
    public List<String> runCommand(String line) {
        return runCommand(line, 4);
    }

    public List<String> runCommand(String line, int permissionLevel) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (command.isEmpty()) return List.of();
        String[] words = command.split("\\s+");
        try {
            if (client != null && !line.startsWith("/") && client.handle(line)) return List.of();
            // stop, save-all and tp are handled here before Brigadier sees them, so they ignore
            // permissionLevel and send nothing back. In Minecraft they are dispatcher commands
            // with permission checks.
            switch (words[0]) {
                case "stop" -> stop();
                case "save-all" -> save();
                case "tp" -> teleport(words);
                default -> {
                    BlockPos spawn = level.getSharedSpawnPos();
                    // The console source sits at the centre of the spawn block. Minecraft's server
                    // source uses the block's lower corner, with no 0.5 offset.
                    Vec3 at = new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
                    CommandSourceStack source = new CommandSourceStack(level, at, permissionLevel);
                    dispatcher.execute(command, source);
                    return source.getMessages();
                }
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
            return List.of(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("Command failed: " + e);
            return List.of("Command failed: " + e);
        }
        return List.of();
    }

    /** What /stop does: save, then stop the server. */
    public void stop() {
        save();
        server.halt(false);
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

    /**
     * Takes only absolute x y z and moves every player at once. Minecraft's /tp also takes targets
     * and ~ or ^ coordinates, and with coordinates alone it moves only the source entity, which
     * the console lacks. Here a relative coordinate fails in parseDouble and is reported as
     * "Command failed".
     */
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

    /**
     * The client side of {@code --client}: frames of the loading screen while the world loads, then
     * console lines passed to the open screen (config, click X Y, rclick X Y, drag X Y from the last
     * mouse position, scroll X Y D, type TEXT, key esc|backspace), each followed by one frame's strings.
     */
    private static final class Client {
        private static final Map<String, Integer> KEYS = Map.of("esc", 256, "backspace", 259);
        private final Minecraft mc = Minecraft.getInstance();
        private Thread renderer;
        private volatile boolean loading;
        private double mouseX = -1;
        private double mouseY = -1;

        /** Shows the loading screen and prints its frames every 250 ms (when they change) from a render thread. */
        void showLoading(IntSupplier percent) {
            mc.setScreen(new LevelLoadingScreen(percent));
            loading = true;
            renderer = new Thread(() -> {
                String last = "";
                while (loading) {
                    String frame = frame();
                    if (!frame.equals(last)) System.out.println(last = frame);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "Render thread");
            renderer.start();
        }

        void joined(ServerLevel level) throws InterruptedException {
            loading = false;
            renderer.join();
            System.out.println(frame());
            mc.level = new ClientLevel(level.registryAccess());
            mc.setScreen(null);
        }

        boolean handle(String line) {
            String[] words = line.split("\\s+");
            Screen screen = mc.screen;
            switch (words[0]) {
                case "config" -> mc.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
                case "click", "rclick", "drag", "scroll", "type", "key" -> {
                    if (screen == null) {
                        System.out.println("No screen is open (type config)");
                        return true;
                    }
                    input(screen, words, line);
                }
                default -> {
                    return false;
                }
            }
            System.out.println(frame());
            return true;
        }

        private void input(Screen screen, String[] words, String line) {
            double fromX = mouseX, fromY = mouseY;
            if (words.length >= 3 && !words[0].equals("type") && !words[0].equals("key")) {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
            }
            switch (words[0]) {
                case "click", "rclick" -> {
                    int button = words[0].equals("click") ? 0 : 1;
                    screen.mouseClicked(mouseX, mouseY, button);
                    screen.mouseReleased(mouseX, mouseY, button);
                }
                case "drag" -> {
                    screen.mouseClicked(fromX, fromY, 0);
                    screen.mouseDragged(mouseX, mouseY, 0, mouseX - fromX, mouseY - fromY);
                    screen.mouseReleased(mouseX, mouseY, 0);
                }
                case "scroll" -> screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                case "type" -> line.substring(Math.min(5, line.length())).chars().forEach(c -> screen.charTyped((char) c, 0));
                default -> {
                    Integer key = KEYS.get(words.length > 1 ? words[1] : "");
                    if (key != null) screen.keyPressed(key, 0, 0);
                    else System.out.println("Keys: " + KEYS.keySet());
                }
            }
        }

        /** Renders one frame at the mouse position; one line per string drawn, as "x,y: text". */
        private String frame() {
            if (mc.screen == null) return "(no screen open)";
            GuiGraphics graphics = mc.renderFrame(gameBus, (int) mouseX, (int) mouseY);
            StringBuilder out = new StringBuilder("[" + mc.screen.getClass().getSimpleName() + "]");
            for (GuiGraphics.DrawnString s : graphics.strings()) out.append('\n').append(s.x()).append(',').append(s.y()).append(": ").append(s.text());
            return out.toString();
        }
    }
}
