/*
 * Sends a donation payload from the client to the server with NeoForge's ClientPacketDistributor,
 * passing the payload on unchanged.
 */
package com.dornevik.livevillage.gui;

import com.dornevik.livevillage.DonacionPayload;

import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class ServerSender {
    private ServerSender() { }

    /** Envía la donación al servidor. */
    public static void sendDonation(DonacionPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
