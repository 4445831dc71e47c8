package com.dornevik.livevillage;

import java.nio.file.Path;

import com.dornevik.livevillage.gui.ServerRelay;
import com.dornevik.livevillage.ModCommon.ModHost;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

/**
 * Arranque del mod LiveVillage para Fabric.
 *
 * <p>La logica real vive en la capa comun. Esta clase solo hace el "pegamento Fabric":
 * registros de comandos, ciclo de vida y paquetes.
 *
 * <p>Lo que llegue en un paquete NO lo ejecutamos aqui directamente: lo pasamos al
 * hilo del servidor (server.execute) para no tocar el mundo desde el hilo de red.
 */
public class ArranqueFabric implements ModHost, ModInitializer {
    @Override
    public void onInitialize() {
        // Gives the common layer this host before any callback below is registered, so later
        // common code can reach the config folder and packet sending.
        ModCommon.init(this);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment)
                -> LiveVillageCommands.registerCommands(dispatcher));
        // Repair is scheduled once the server has fully started, and the tick hook runs at the end
        // of every server tick.
        ServerLifecycleEvents.SERVER_STARTED.register(LiveVillage::scheduleRepair);
        ServerTickEvents.END_SERVER_TICK.register(LiveVillage::onServerTick);
        registrarPaquetes();
        LiveVillage.loadTables();
    }

    private void registrarPaquetes() {
        // Donacion: cliente -> servidor.
        PayloadTypeRegistry.serverboundPlay().register(DonacionPayload.TYPE, DonacionPayload.CODEC);
        // Control: servidor -> cliente.
        PayloadTypeRegistry.clientboundPlay().register(ControlPayload.TYPE, ControlPayload.CODEC);

        // Al recibir una donacion, validamos y colocamos en el hilo del servidor.
        ServerPlayNetworking.registerGlobalReceiver(DonacionPayload.TYPE, (payload, context) -> {
            // The player is read on the network thread, but the handling is queued on the server
            // thread, so manejar never runs alongside world ticking.
            ServerPlayer player = context.player();
            context.server().execute(() -> DonacionPayload.manejar(payload, player));
        });
    }

    // --- ModHost: lo que la capa comun necesita del loader --------------------

    @Override
    public Path carpetaConfig() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public void mandarAlCliente(ServerPlayer jugador, ControlPayload carga) {
        ServerPlayNetworking.send(jugador, carga);
    }

    @Override
    public void mandarAlServidor(DonacionPayload carga) {
        ServerRelay.sendDonation(carga);
    }
}
