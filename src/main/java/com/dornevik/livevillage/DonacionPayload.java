/*
 * Client-to-server donation naming a village, a gift id and name, a coin count and a donor. Each
 * loader's receiver calls manejar on the server thread. manejar checks the donate permission
 * first, then looks up the village and checks that the sender owns it. Only after all three checks
 * pass does it pass the fields to DonationProcessor. Each rejection sends the sender a chat line
 * and stops. A placement that DonationProcessor reports as not ok is always logged, and is shown
 * to the sender only when Settings.VERBOSE is true.
 */
package com.dornevik.livevillage;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * La donacion que viaja del cliente al servidor.
 * Identificador "donacion".
 */
public record DonacionPayload(String pueblo, long giftId, String regalo, int monedas, String donador)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DonacionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("livevillage", "donacion"));

    /**
     * Both ends must keep this order. The three names are limited to 64 UTF-8 characters, giftId
     * is sent as a VarLong and monedas as a VarInt. A negative monedas still encodes, taking the
     * full five bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, DonacionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), DonacionPayload::pueblo,
            ByteBufCodecs.VAR_LONG, DonacionPayload::giftId,
            ByteBufCodecs.stringUtf8(64), DonacionPayload::regalo,
            ByteBufCodecs.VAR_INT, DonacionPayload::monedas,
            ByteBufCodecs.stringUtf8(64), DonacionPayload::donador,
            DonacionPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Exige permiso para donar, que el pueblo exista y sea del remitente, y recien
     * entonces coloca la donacion.
     */
    public static void manejar(DonacionPayload payload, ServerPlayer remitente) {
        // One command source built from the sender serves both the permission check and the
        // ownership check below.
        CommandSourceStack fuente = remitente.createCommandSourceStack();
        if (!Permissions.canDonate(fuente)) {
            remitente.sendSystemMessage(Component.literal(
                    "[LiveVillage] No tienes permiso para enviar donaciones. Pide /lv perm grant a un admin."));
            return;
        }

        // The village is always resolved in the overworld's saved data, whatever dimension the
        // sender stands in.
        ServerLevel world = remitente.level().getServer().overworld();
        Village village = VillageSavedData.getOrLoad(world).getVillage(payload.pueblo());
        if (village == null) {
            remitente.sendSystemMessage(Component.literal(
                    "[LiveVillage] No existe el pueblo '" + payload.pueblo() + "'."));
            return;
        }
        if (!Permissions.isOwner(fuente, village)) {
            remitente.sendSystemMessage(Component.literal(
                    "[LiveVillage] El pueblo '" + village.name + "' no es tuyo."));
            return;
        }

        DonationProcessor.Result result = DonationProcessor.donate(remitente.level().getServer(), village,
                payload.giftId(), payload.regalo(), payload.monedas(), payload.donador());
        if (!result.ok()) {
            // Siempre queda en la bitacora; al jugador solo se le avisa en modo detallado.
            LiveVillage.LOGGER.info("[LiveVillage] Donacion no colocada ({}): {}", result.code, result.message);
            if (!Settings.VERBOSE) {
                return;
            }
            remitente.sendSystemMessage(Component.literal("[LiveVillage] Donacion no colocada: " + result.message));
        }
    }
}
