// Stand-in for Fabric API's ServerPlayNetworking: server receivers, and payloads sent to the local client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) { }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // A second registration replaces the handler here; Fabric keeps the first one and just
        // returns false.
        return RECEIVERS.put(type, handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload sent = PayloadTypeRegistry.clientboundPlay().wire(payload);
        if (Minecraft.getInstance().isLocalPlayer(player.getUUID())) ClientPlayNetworking.receive(sent);
        else System.out.println("[net] " + player.getScoreboardName() + " has no client here: " + payload.type().id() + " dropped");
    }

    /** Stand-in: a payload from the player's client reaches the server. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        // The handler runs at once on the caller's thread; Fabric hands play payloads to the
        // server thread.
        if (handler != null) handler.receive(payload, new Context(player.level().getServer(), player));
    }
}
