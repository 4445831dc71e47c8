// Stand-in for NeoForge's ClientPacketDistributor: client to the integrated server, as the local player.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // Needs an integrated server; NeoForge sends over the connection to any server.
        PayloadRegistrar.deliver(true, payload, new IPayloadContext(
                server.getPlayerList().getPlayerByName(mc.player.getScoreboardName()), server::execute));
    }
}
