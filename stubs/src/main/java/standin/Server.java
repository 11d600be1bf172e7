// Stand-in dedicated server with its mod loader (Fabric or NeoForge): the host's part and no more.
// Run inside a server folder: java -jar modbeacon-stubs-<version>-server.jar fabric|neoforge
// It reads the jars in mods/, starts their entry classes, registers commands, fires starting and
// started, ticks 20 times a second running posted tasks on this one thread, and fires stopping on
// halt or the console's "stop". Console lines: a command (leading / optional), "join <name> [op]",
// "as <name> <command>", "complete <partial line>", "tick sprint <ticks>" (run them without
// waiting, as the game's /tick sprint does), "stop".
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class Server {
    /** One mod as Fabric Loader reports it. */
    record FabricMod(String getId, String getName, String version, List<Path> getPaths)
            implements net.fabricmc.loader.api.ModContainer, ModMetadata, ModOrigin, Version {
        public ModMetadata getMetadata() { return this; }
        public ModOrigin getOrigin() { return this; }
        public Version getVersion() { return this; }
        public String getFriendlyString() { return version; }
    }

    /** One mod as NeoForge's mod list reports it. */
    record NeoForgeMod(String getModId, String getDisplayName, ArtifactVersion getVersion, Path getFilePath)
            implements net.neoforged.fml.ModContainer, net.neoforged.neoforgespi.language.IModInfo,
            net.neoforged.neoforgespi.language.IModFileInfo, net.neoforged.neoforgespi.locating.IModFile {
        public NeoForgeMod getModInfo() { return this; }
        public NeoForgeMod getOwningFile() { return this; }
        public NeoForgeMod getFile() { return this; }
    }

    private final boolean fabric;
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack console;
    private Thread thread;
    private volatile int sprintTicks;

    public Server(String loader, Path dir) throws Exception {
        if (!loader.equals("fabric") && !loader.equals("neoforge"))
            throw new IllegalArgumentException("loader must be fabric or neoforge");
        fabric = loader.equals("fabric");
        server = new MinecraftServer(dir);
        console = new CommandSourceStack(new LevelBasedPermissionSet(PermissionLevel.OWNERS), server,
                c -> System.out.println(c.getString()));
        List<Path> jars;
        try (Stream<Path> s = Files.list(dir.resolve("mods"))) {
            jars = s.filter(p -> p.toString().endsWith(".jar")).map(Path::toAbsolutePath).sorted().toList();
        }
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = jars.get(i).toUri().toURL();
        ClassLoader classes = new URLClassLoader(urls, Server.class.getClassLoader());
        if (fabric) loadFabric(dir, jars, classes);
        else loadNeoForge(jars, classes);
    }

    private void loadFabric(Path dir, List<Path> jars, ClassLoader classes) throws Exception {
        Event.clearAll();
        List<net.fabricmc.loader.api.ModContainer> mods = new ArrayList<>();
        List<String> entrypoints = new ArrayList<>();
        for (Path jar : jars) {
            try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                Path meta = fs.getPath("fabric.mod.json");
                if (!Files.exists(meta)) continue;
                JsonObject o = JsonParser.parseString(Files.readString(meta)).getAsJsonObject();
                String id = o.get("id").getAsString();
                mods.add(new FabricMod(id, o.has("name") ? o.get("name").getAsString() : id,
                        o.get("version").getAsString(), List.of(jar)));
                JsonObject ep = o.getAsJsonObject("entrypoints");
                if (ep != null && ep.has("main"))
                    for (JsonElement e : ep.getAsJsonArray("main")) entrypoints.add(e.getAsString());
            }
        }
        // Entrypoints run in sorted jar path order with no dependency check and no nested jars,
        // whereas Fabric Loader loads jar-in-jar mods and refuses to start when a required
        // dependency is missing.
        new FabricLoader(dir, mods);
        for (String e : entrypoints)
            ((ModInitializer) classes.loadClass(e).getConstructor().newInstance()).onInitialize();
    }

    private void loadNeoForge(List<Path> jars, ClassLoader classes) throws Exception {
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        List<net.neoforged.fml.ModContainer> mods = new ArrayList<>();
        List<Class<?>> entryClasses = new ArrayList<>();
        for (Path jar : jars) {
            try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                Path meta = fs.getPath("META-INF/neoforge.mods.toml");
                if (!Files.exists(meta)) continue;
                String toml = Files.readString(meta);
                String id = tomlValue(toml, "modId");
                String name = tomlValue(toml, "displayName");
                mods.add(new NeoForgeMod(id, name != null ? name : id,
                        new DefaultArtifactVersion(tomlValue(toml, "version")), jar));
                try (Stream<Path> files = Files.walk(fs.getPath("/"))) {
                    for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                        String cls = f.toString().substring(1, f.toString().length() - 6).replace('/', '.');
                        try {
                            Mod mod = Class.forName(cls, false, classes).getAnnotation(Mod.class);
                            if (mod != null && mod.value().equals(id)) entryClasses.add(Class.forName(cls, false, classes));
                        } catch (LinkageError | ClassNotFoundException ignored) {
                            // a class whose dependencies aren't here can't be a loadable entry class
                        }
                    }
                }
            }
        }
        new ModList(mods);
        for (Class<?> c : entryClasses) {
            IEventBus modBus = BusBuilder.builder().build();
            // Only a constructor taking the mod bus is tried, and that bus never gets an event,
            // whereas NeoForge also accepts constructors that take the ModContainer or Dist and
            // posts setup events such as FMLCommonSetupEvent on the mod bus.
            c.getConstructor(IEventBus.class).newInstance(modBus);
        }
    }

    /**
     * The first line with the key anywhere in the file wins, and a placeholder such as
     * ${file.jarVersion} is kept as written, while NeoForge parses the TOML by its [[mods]] tables
     * and fills that placeholder from the jar's manifest.
     */
    private static String tomlValue(String toml, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return m.find() ? m.group(1) : null;
    }

    /** Runs the server's life on the calling thread until halt or "stop". */
    public void run() {
        if (fabric) {
            // The registry access and the environment are passed as null, whereas Fabric passes
            // the server's CommandBuildContext and its registration environment.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServer(server);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServer(server);
        } else {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }
        System.out.println("Done! The server is running (" + (fabric ? "Fabric" : "NeoForge") + ").");
        while (server.isRunning()) {
            long next = System.nanoTime() + 50_000_000L;
            server.runTasks();
            if (fabric) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            else NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (sprintTicks > 0) sprintTicks--;
            else LockSupport.parkNanos(next - System.nanoTime());
        }
        System.out.println("Stopping the server");
        // Only the stopping event fires here; the real server also fires the stopped event
        // (Fabric's SERVER_STOPPED, NeoForge's ServerStoppedEvent) once shutdown is done.
        if (fabric) ServerLifecycleEvents.SERVER_STOPPING.invoker().onServer(server);
        else NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** Starts the server on a thread of its own (for tests in the same JVM). */
    public void start() {
        thread = new Thread(this::run, "Server thread");
        thread.start();
    }

    /** Types "stop" and waits for the server to end. */
    public void stop() throws InterruptedException {
        console("stop");
        thread.join(30_000);
    }

    /** A line typed at the console; it runs on the server thread. */
    public void console(String line) {
        server.execute(() -> handle(line.stripLeading()));
    }

    private void handle(String line) {
        String[] w = line.strip().split(" +");
        switch (w[0]) {
            case "stop" -> server.halt(false);
            case "tick" -> sprintTicks = Integer.parseInt(w[2]);
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "as" -> server.getPlayerList().getPlayers().stream()
                    .filter(p -> p.getGameProfile().name().equals(w[1])).findFirst()
                    .ifPresent(p -> command(line.strip().substring(4 + w[1].length()),
                            new CommandSourceStack(p.permissions(), server, p::sendSystemMessage)));
            case "complete" -> System.out.println("Completions: " + dispatcher.complete(
                    line.substring("complete".length()).replaceFirst("^ /?", ""), console));
            default -> command(line, console);
        }
    }

    private void command(String line, CommandSourceStack source) {
        try {
            dispatcher.execute(line.strip().replaceFirst("^/", ""), source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    /** The host's player connection: an op gets the owner level, as op-permission-level 4 gives. */
    private void join(String name, boolean op) {
        ServerPlayer player = new ServerPlayer(
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name),
                new LevelBasedPermissionSet(op ? PermissionLevel.OWNERS : PermissionLevel.ALL));
        server.getPlayerList().add(player, op);
        System.out.println(name + " joined the game");
        if (fabric)
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), null, server);
        else NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public static void main(String[] args) throws Exception {
        Server s = new Server(args.length > 0 ? args[0] : "", Path.of("").toAbsolutePath());
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) s.console(line);
            } catch (Exception ignored) {
                // no console: the server runs on until halted
            }
        }, "Console");
        input.setDaemon(true);
        input.start();
        s.run();
        System.exit(0);
    }
}
