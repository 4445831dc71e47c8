// Stand-in host: starts the mod under Fabric or NeoForge with a flat-world server and one local client, "Dev".
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Main {
    private static final String SYMBOLS = "#%=+*o^&$:;!?<>[]{}|/0123456789";
    private final boolean fabric;
    private final Minecraft client = new Minecraft();
    private final MinecraftServer server;

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !List.of("fabric", "neoforge").contains(args[0])) {
            System.err.println("usage: Main <fabric|neoforge> <folder>");
            System.exit(2);
        }
        Main main = new Main(args[0], Path.of(args[1]));
        // The reader thread feeds standard input into a queue and adds stop at end of input, so
        // closing the console still saves the world. The loop takes at most one line per tick,
        // keeps going after a RuntimeException, and aims at 20 ticks a second.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) { }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            try {
                String l = lines.poll();
                if (l != null && !main.run(l)) System.exit(0);
                main.tick(1);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
            long wait = next + 50_000_000L - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L);
        }
    }

    public Main(String loader, Path folder) throws Exception {
        fabric = loader.equals("fabric");
        // A new start in the same JVM (tests) begins with no listeners of the last one.
        for (Event<?> e : List.of(CommandRegistrationCallback.EVENT, ServerLifecycleEvents.SERVER_STARTED, ServerTickEvents.END_SERVER_TICK))
            e.callbacks().clear();
        NeoForge.EVENT_BUS.clear();
        Files.createDirectories(folder.resolve("config"));
        if (fabric) {
            FabricLoader.getInstance().setGameDir(folder);
            JsonObject entrypoints = JsonParser.parseString(resource("fabric.mod.json"))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
            for (String kind : List.of("main", "client")) {
                for (JsonElement e : entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray()) {
                    Object entry = Class.forName(e.getAsString()).getDeclaredConstructor().newInstance();
                    if (kind.equals("main")) ((ModInitializer) entry).onInitialize();
                    else ((ClientModInitializer) entry).onInitializeClient();
                }
            }
        } else {
            FMLPaths.loadAbsolutePaths(folder);
            Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(resource("META-INF/neoforge.mods.toml"));
            if (!id.find()) throw new IllegalStateException("no modId in neoforge.mods.toml");
            IEventBus modBus = new IEventBus();
            // Only payload handler registration is posted on the mod bus here, whereas NeoForge
            // also posts other lifecycle events there, such as common setup.
            modClass(id.group(1)).getConstructor(IEventBus.class).newInstance(modBus);
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        server = new MinecraftServer(folder.resolve("world"));
        if (fabric) {
            // Fabric's command callback gets null for the build context and the environment here,
            // where Fabric passes real values.
            CommandRegistrationCallback.EVENT.callbacks().forEach(c -> c.register(server.getCommands().getDispatcher(), null, null));
            ServerLifecycleEvents.SERVER_STARTED.callbacks().forEach(c -> c.onServerStarted(server));
        } else {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }
        ServerPlayer dev = server.getPlayerList().join("Dev", true);
        client.joinWorld(server, dev.getScoreboardName(), dev.getUUID());
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException(name + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The @Mod class with that id, found in the class path's directories. */
    private static Class<?> modClass(String modId) throws Exception {
        for (URL url : Collections.list(Main.class.getClassLoader().getResources(""))) {
            if (!url.getProtocol().equals("file")) continue;
            Path root = Path.of(url.toURI());
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path p : classes) {
                if (!new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), ".");
                Class<?> c = Class.forName(name.substring(0, name.length() - 6));
                if (c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId)) return c;
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class on the class path");
    }

    /** Does what the console line says, then runs one tick. */
    public void line(String consoleLine) {
        if (run(consoleLine)) tick(1);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            if (fabric) ServerTickEvents.END_SERVER_TICK.callbacks().forEach(c -> c.onEndTick(server));
            else NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            client.runTasks();
        }
    }

    public void stop() {
        server.saveAll();
    }

    private boolean run(String line) {
        String l = line.strip(), rest = l.contains(" ") ? l.substring(l.indexOf(' ') + 1).strip() : "";
        String word = l.split(" ")[0];
        Screen screen = client.screen;
        if (l.startsWith("/")) {
            client.player.connection.sendCommand(l.substring(1));
        } else if (word.equals("as") && rest.contains(" /")) {
            String name = rest.substring(0, rest.indexOf(' '));
            ServerPlayer p = server.getPlayerList().getPlayerByName(name);
            if (p == null) p = server.getPlayerList().join(name, false);
            server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), rest.substring(name.length()).strip());
        } else if (word.equals("console") && !rest.isEmpty()) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest);
        } else if (word.equals("map")) {
            map(rest.matches("\\d{1,3}") ? Math.min(Integer.parseInt(rest), 64) : 12);
        } else if (word.equals("stop")) {
            stop();
            return false;
        } else if (List.of("click", "type", "esc").contains(word) && screen == null) {
            System.out.println("[screen] no screen is open");
        } else if (word.equals("esc")) {
            screen.onClose();
        } else if (word.equals("click") && !rest.isEmpty()) {
            List<AbstractWidget> ws = screen.children();
            AbstractWidget w = ws.stream().filter(x -> x.getMessage().getString().equalsIgnoreCase(rest)).findFirst()
                    .orElse(rest.matches("[1-9]\\d{0,2}") && Integer.parseInt(rest) <= ws.size() ? ws.get(Integer.parseInt(rest) - 1) : null);
            if (!(w instanceof Button b)) System.out.println("[screen] no button \"" + rest + "\"");
            else if (!b.active) System.out.println("[screen] \"" + rest + "\" is inactive");
            else {
                b.onPress();
                if (client.screen == screen) client.showScreen();
            }
        } else if (word.equals("type") && rest.matches("\\d{1,3}( .*)?")) {
            int n = Integer.parseInt(rest.split(" ")[0]);
            List<EditBox> boxes = screen.children().stream().filter(x -> x instanceof EditBox).map(x -> (EditBox) x).toList();
            if (n < 1 || n > boxes.size()) System.out.println("[screen] no box " + n);
            else boxes.get(n - 1).setValue(rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : "");
            client.showScreen();
        } else if (!l.isEmpty()) {
            System.out.println("[host] unknown line; use /command, as NAME /command, console /command, map [radius],"
                    + " click TEXT, type N TEXT, esc, stop");
        }
        return true;
    }

    /** Top-down view around the local player: the top block of each column, entities as letters, north up. */
    private void map(int r) {
        ServerPlayer me = server.getPlayerList().getPlayerByName(client.player.getScoreboardName());
        ServerLevel level = me.level();
        BlockPos c = me.blockPosition();
        Map<String, Character> legend = new LinkedHashMap<>();
        char[][] grid = new char[2 * r + 1][2 * r + 1];
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                BlockState top = null;
                for (int y = 319; y >= -64 && (top == null || top.isAir()); y--)
                    top = level.getBlockState(new BlockPos(c.getX() + dx, y, c.getZ() + dz));
                String id = BuiltInRegistries.BLOCK.getKey(top.getBlock()).toString();
                grid[dz + r][dx + r] = legend.computeIfAbsent(id, k -> switch (k) {
                    case "minecraft:grass_block" -> '.';
                    case "minecraft:water" -> '~';
                    case "minecraft:air" -> ' ';
                    default -> SYMBOLS.charAt(legend.size() % SYMBOLS.length());
                });
            }
        }
        for (Entity e : level.getAllEntities()) {
            int x = e.blockPosition().getX() - c.getX() + r, z = e.blockPosition().getZ() - c.getZ() + r;
            if (e == me || x < 0 || z < 0 || x > 2 * r || z > 2 * r) continue;
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
            grid[z][x] = legend.computeIfAbsent(id, k -> {
                String path = k.substring(k.indexOf(':') + 1);
                for (char ch : (Character.toUpperCase(path.charAt(0)) + path.toLowerCase().substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray())
                    if (!legend.containsValue(ch)) return ch;
                return '?';
            });
        }
        grid[r][r] = '@';
        System.out.println("[map] " + client.player.getScoreboardName() + " (@) at " + c.getX() + " " + c.getY() + " "
                + c.getZ() + ", radius " + r + ", north up");
        for (char[] row : grid) System.out.println("[map] " + new String(row));
        StringBuilder sb = new StringBuilder("[map] legend:");
        legend.forEach((id, ch) -> sb.append(" '").append(ch).append("' ").append(id));
        System.out.println(sb);
    }
}
