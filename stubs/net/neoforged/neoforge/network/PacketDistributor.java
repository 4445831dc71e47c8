// Stand-in for NeoForge's PacketDistributor: server to the player's client (only the local one exists).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // A payload for a non-local player is printed and dropped, where NeoForge sends it.
        if (mc.isLocalPlayer(player.getUUID())) PayloadRegistrar.deliver(false, payload, new IPayloadContext(null, mc::execute));
        else System.out.println("[net] " + player.getScoreboardName() + " has no client here: " + payload.type().id() + " dropped");
    }
}
