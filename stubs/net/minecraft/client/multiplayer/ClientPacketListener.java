// Stand-in for Minecraft's ClientPacketListener: a typed command goes to the integrated server as this player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The command without its slash; the server runs it at its next tick, as a packet would arrive. */
    public void sendCommand(String command) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        String name = minecraft.player.getScoreboardName();
        server.execute(() -> server.getCommands().performPrefixedCommand(
                server.getPlayerList().getPlayerByName(name).createCommandSourceStack(), command));
    }
}
