// Stand-in for Minecraft's LocalPlayer: the client's own player; its chat goes to standard output.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final String name;
    private final UUID uuid;

    public LocalPlayer(String name, UUID uuid, ClientPacketListener connection) {
        this.name = name;
        this.uuid = uuid;
        this.connection = connection;
    }

    public String getScoreboardName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat " + name + "] " + message.getString());
    }
}
