/*
 * Turns control payloads into TikTok actions: connect, disconnect, diagnostics, opening the help
 * screen, or a status report by default. One TikTokLibrary client is created on the first connect
 * and reused afterwards. Its listener turns each gift into a DonacionPayload handed to ModCommon
 * and echoes the gift in chat. The shared villageName is overwritten on every connect and read
 * when a gift arrives.
 */
package com.dornevik.livevillage.gui;

import com.dornevik.livevillage.ControlPayload;
import com.dornevik.livevillage.DonacionPayload;
import com.dornevik.livevillage.ModCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientHandler {
    private ClientHandler() {}

    /**
     * Stays null until the first connect, which is why disconnect and the status report check it
     * before use.
     */
    private static TikTokLibrary client;
    /**
     * Read when each gift arrives rather than captured at connect, so connecting again with
     * another village redirects later gifts from the same client.
     */
    private static String villageName = "";

    public static void init() { }

    /** Envía la donación al servidor. */
    public static void sendDonation(String villageName, long giftId, String gift, int coins, String user) {
        ModCommon.sendPayload(new DonacionPayload(villageName, giftId, gift, coins, user));
    }

    /**
     * Does nothing when there is no local player, so messages produced before joining a world are
     * lost.
     */
    private static void sendChat(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal("[LiveVillage] " + text));
        }
    }

    /**
     * Unknown actions fall through to the status report, and disconnect reports success even when
     * no client was ever created.
     */
    public static void handleControl(ControlPayload control) {
        switch (control.accion()) {
            case ControlPayload.CONECTAR -> connect(control.usuario(), control.pueblo());
            case ControlPayload.DESCONECTAR -> {
                if (client != null) client.disconnect();
                sendChat("Desconectado de TikTok.");
            }
            case ControlPayload.DIAG -> runDiagnostics();
            // The screen change is queued through execute so that it runs on the client's main
            // thread.
            case ControlPayload.GUI -> Minecraft.getInstance().execute(
                    () -> Minecraft.getInstance().setScreen(new CommandHelpScreen()));
            default -> sendChat(statusMessage());
        }
    }

    private static String statusMessage() {
        // Library availability is checked first, so a missing library shows its load result
        // instead of the connection state.
        if (!TikTokLibrary.isAvailable()) {
            return "Libreria de TikTok NO disponible (" + TikTokLibrary.getResult()
                    + "). Mira /lv tiktok diag.";
        }
        if (client != null && client.isConnected()) {
            return "Conectado a @" + client.getUsername() + " -> pueblo '" + villageName + "'.";
        }
        return "Sin conectar. Usa /lv tiktok connect <usuario> <pueblo>.";
    }

    private static void runDiagnostics() {
        sendChat("--- diagnostico TikTok ---");
        sendChat("Carpeta esperada: " + TikTokLibrary.getExpectedFolder());
        sendChat("Resultado: " + TikTokLibrary.getResult());
        if (TikTokLibrary.isAvailable()) {
            sendChat("Libreria OK. Ya puedes /lv tiktok connect <usuario> <pueblo>.");
        } else {
            sendChat("Como arreglarlo:");
            sendChat("  1) Instala 'LiveVillages Library' desde CurseForge o Modrinth");
            sendChat("     (si instalaste el mod con la app, deberia bajarla sola)");
            sendChat("  2) O deja los .jar de TikTokLiveJava en la carpeta de arriba");
            sendChat("  3) Reinicia Minecraft y repite /lv tiktok diag");
        }
    }

    private static void connect(String username, String village) {
        // Stored on every call, even when the client already exists; the listener below is built
        // only once.
        villageName = village;
        if (client == null) {
            client = new TikTokLibrary(new TikTokLibrary.TikTokListener() {
                @Override
                public void onGift(long giftId, String gift, int coins, int repeatCount, String user) {
                    sendDonation(villageName, giftId, gift, coins, user);
                    sendChat(user + ": " + gift + " x" + repeatCount + " (" + coins + " monedas)");
                }

                @Override
                public void onMessage(String text) {
                    sendChat(text);
                }
            });
        }
        sendChat("Conectando con @" + username + "...");
        client.connect(username);
    }

}
