// Stand-in for Minecraft's client: the start's local player, its open screen (printed) and its task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public LocalPlayer player;
    public Screen screen;
    private MinecraftServer singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Stand-in: the client joins the integrated server as the player of that name and id. */
    public void joinWorld(MinecraftServer server, String name, UUID id) {
        singleplayerServer = server;
        player = new LocalPlayer(name, id, new ClientPacketListener(this));
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean isLocalPlayer(UUID id) {
        return player != null && player.getUUID().equals(id);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in for the client tick: runs the queued tasks, those they queue included. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void setScreen(Screen newScreen) {
        screen = newScreen;
        if (newScreen == null) {
            System.out.println("[screen] closed");
            return;
        }
        newScreen.init(320, 240);
        showScreen();
    }

    /** Stand-in for drawing a frame: the open screen's title and widgets as text, numbered as click and type use them. */
    public void showScreen() {
        screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0);
        System.out.println("[screen] " + screen.getTitle().getString());
        int n = 0, box = 0;
        for (AbstractWidget w : screen.children()) {
            String label = w.getMessage().getString();
            if (w instanceof EditBox e) label = "box " + ++box + " " + label + ": \"" + e.getValue() + "\"";
            System.out.println("  [" + ++n + "] " + label + (w.active ? "" : " (inactive)"));
            if (w.getTooltip() != null)
                System.out.println("      " + w.getTooltip().message().getString().replaceAll("\n+", " | "));
        }
    }
}
