package com.dornevik.livevillage;

import com.dornevik.livevillage.gui.ClientHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Punto de entrada del cliente (Fabric).
 *
 * <p>Registra el receptor de los paquetes de control del servidor e inicializa la
 * parte cliente.
 */
public class ArranqueFabricCliente implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Control packets are handled on the client main thread through execute, not on the
        // network thread.
        ClientPlayNetworking.registerGlobalReceiver(ControlPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ClientHandler.handleControl(payload)));
        ClientHandler.init();
    }
}
