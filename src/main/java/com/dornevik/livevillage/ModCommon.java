package com.dornevik.livevillage;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

/**
 * Capa comun del mod: lo unico que necesita del loader (Fabric o NeoForge) se pide
 * a traves de {@link ModHost}.
 */
public final class ModCommon {
    private ModCommon() {
    }

    /** Lo que cada loader pone: carpeta de configuracion y envio de paquetes. */
    public interface ModHost {
        Path carpetaConfig();

        void mandarAlCliente(ServerPlayer jugador, ControlPayload carga);

        void mandarAlServidor(DonacionPayload carga);
    }

    private static ModHost host;

    public static void init(ModHost modHost) {
        host = modHost;
    }

    /** Carpeta de configuracion del loader, donde viven los .json del mod. */
    public static Path dataPath() {
        return host.carpetaConfig();
    }

    /** Cliente -> servidor. */
    public static void sendPayload(DonacionPayload donation) {
        host.mandarAlServidor(donation);
    }

    /** Servidor -> cliente del jugador. */
    public static void sendControl(ServerPlayer player, ControlPayload control) {
        host.mandarAlCliente(player, control);
    }
}
