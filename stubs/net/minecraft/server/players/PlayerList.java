// Stand-in for Minecraft's PlayerList: the players online; join() stands in for a client logging in.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players stay in join order and are found by name regardless of case; broadcasts ignore the
 * overlay flag, which in Minecraft sends to the action bar.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }

    // An offline-mode login: the player (operator level 4 or 0) stands on the ground at 0.5 64 0.5.
    public ServerPlayer join(String name, boolean op) {
        ServerPlayer player = getPlayerByName(name);
        if (player != null) return player;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, server.overworld(), new GameProfile(uuid, name), op ? 4 : 0);
        player.setPos(0.5, 64, 0.5);
        players.add(player);
        server.overworld().addFreshEntity(player);
        return player;
    }
}
