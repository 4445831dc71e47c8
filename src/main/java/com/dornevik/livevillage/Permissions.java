package com.dornevik.livevillage;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Quien puede hacer que. Los operadores (y la consola) lo pueden todo; un jugador
 * autorizado con /lv perm grant usa /lv y maneja SUS pueblos, no los de otros.
 */
public final class Permissions {
    private Permissions() {
    }

    public static boolean isOperator(CommandSourceStack source) {
        return source.hasPermission(2);
    }

    /** UUID del jugador que manda el comando; null desde la consola. */
    public static UUID playerUuid(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        return player == null ? null : player.getUUID();
    }

    /** Operador, o jugador en la lista de autorizados. */
    public static boolean canUse(CommandSourceStack source) {
        if (isOperator(source)) return true;
        UUID uuid = playerUuid(source);
        return uuid != null && VillageSavedData.getOrLoad(source.getServer().overworld())
                .authorizedPlayers.containsKey(uuid.toString());
    }

    public static boolean canDonate(CommandSourceStack source) {
        return canUse(source);
    }

    /** El pueblo es suyo (a un operador le valen todos). */
    public static boolean isOwner(CommandSourceStack source, Village village) {
        if (isOperator(source)) return true;
        UUID uuid = playerUuid(source);
        return uuid != null && uuid.toString().equals(village.ownerUuid);
    }

    /** Puede manejar el pueblo; si no, se lo dice a quien lo pide. */
    public static boolean canManage(CommandSourceStack source, Village village) {
        if (!canUse(source)) {
            source.sendFailure(Component.literal("No tienes permiso para usar /lv. Pide /lv perm grant a un admin."));
            return false;
        }
        if (!isOwner(source, village)) {
            source.sendFailure(Component.literal("El pueblo '" + village.name + "' no es tuyo."));
            return false;
        }
        return true;
    }
}
