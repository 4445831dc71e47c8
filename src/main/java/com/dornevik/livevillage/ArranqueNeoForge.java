package com.dornevik.livevillage;

import com.dornevik.livevillage.gui.ClientHandler;
import com.dornevik.livevillage.gui.ServerSender;

import java.nio.file.Path;

import com.dornevik.livevillage.ModCommon.ModHost;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Arranque del mod LiveVillage para NeoForge.
 *
 * <p>Todo lo que no depende del loader vive en la capa comun de {@link ModCommon}.
 * Aqui solo va lo propio de NeoForge: registro de comandos, ciclo de vida, paquetes y
 * carpeta de configuracion.
 *
 * <p>En un servidor dedicado el paquete de control se registra con un manejador vacio,
 * sin tocar ClientHandler.
 */
@Mod("livevillage")
public class ArranqueNeoForge implements ModHost {

    public ArranqueNeoForge(IEventBus bus) {
        ModCommon.init(this);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e)
                -> LiveVillageCommands.registerCommands(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) ->
                LiveVillage.scheduleRepair(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                LiveVillage.onServerTick(e.getServer()));
        bus.addListener(this::onRegisterPayloads);
        // Client-only setup runs only on the client distribution, so a dedicated server never
        // loads ClientHandler.
        if (esCliente()) ClientHandler.init();
        LiveVillage.loadTables();
    }

    private static boolean esCliente() {
        return FMLEnvironment.getDist() == Dist.CLIENT;
    }

    private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // "1" is the payload protocol version; both sides must register the same string to
        // connect.
        var registrar = event.registrar("1");
        registrar.playToServer(DonacionPayload.TYPE, DonacionPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The donation is handled only when the sender is a ServerPlayer; otherwise it
                    // is dropped without any message.
                    if (context.player() instanceof ServerPlayer player)
                        DonacionPayload.manejar(payload, player);
                }));
        // The clientbound type is registered on both sides so the server can send ControlPayload.
        // On a dedicated server the handler is empty, so ClientHandler is never referenced there.
        if (esCliente()) {
            registrar.playToClient(ControlPayload.TYPE, ControlPayload.CODEC,
                    (payload, context) -> context.enqueueWork(() -> ClientHandler.handleControl(payload)));
        } else {
            registrar.playToClient(ControlPayload.TYPE, ControlPayload.CODEC, (payload, context) -> {});
        }
    }

    // --- ModHost ---

    @Override
    public Path carpetaConfig() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void mandarAlCliente(ServerPlayer jugador, ControlPayload carga) {
        PacketDistributor.sendToPlayer(jugador, carga);
    }

    @Override
    public void mandarAlServidor(DonacionPayload carga) {
        ServerSender.sendDonation(carga);
    }
}
