/*
 * Server-to-client control message carrying an action code and two names. The loader entry points
 * register TYPE with CODEC for the clientbound direction, so both ends read the same three-field
 * layout. The receiving client handler then runs on the client thread.
 */
package com.dornevik.livevillage;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Paquete de control que viaja del servidor al cliente.
 *
 * <p>Identificador "control".
 */
public record ControlPayload(int accion, String usuario, String pueblo) implements CustomPacketPayload {
    // Acciones posibles del paquete.
    public static final int CONECTAR = 0;
    public static final int DESCONECTAR = 1;
    public static final int ESTADO = 2;
    public static final int DIAG = 3;
    /**
     * The action codes are plain ints. The record checks nothing, so any int in accion reaches the
     * receiver as is.
     */
    public static final int GUI = 4;

    public static final CustomPacketPayload.Type<ControlPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("livevillage", "control"));

    /**
     * Fields are written in the listed order: accion as a VarInt, then each name as UTF-8 limited
     * to 64 characters. A longer name makes encoding or decoding fail.
     */
    public static final StreamCodec<FriendlyByteBuf, ControlPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ControlPayload::accion,
            ByteBufCodecs.stringUtf8(64), ControlPayload::usuario,
            ByteBufCodecs.stringUtf8(64), ControlPayload::pueblo,
            ControlPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
