/*
 * Sends a donation payload from the client to the server through Fabric's ClientPlayNetworking.
 */
package com.dornevik.livevillage.gui;

import com.dornevik.livevillage.DonacionPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class ServerRelay {
    private ServerRelay() { }

    public static void sendDonation(DonacionPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
