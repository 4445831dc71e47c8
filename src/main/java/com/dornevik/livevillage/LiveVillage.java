package com.dornevik.livevillage;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * LiveVillage
 *
 * Clase principal del mod: carga de tablas, tick del servidor y reposición
 * de aldeanos tras arrancar.
 */
public final class LiveVillage {

    /** Identificador del mod. */
    public static final String MOD_ID = "livevillage";

    private LiveVillage() {}

    /** Logger compartido del mod. */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Carga las tablas configurables (regalos, mascotas, modelos y skins) desde
     * la ruta de datos del mod y avisa en el log de los errores de cada una.
     */
    public static void loadTables() {
        // Both the village loop and the startup repair read from data loaded through the
        // overworld. Villages whose level cannot be resolved are skipped.
        try {
            // A single try covers all three tables. An exception in one load skips the later loads
            // and the count summary, but "Cargado" is still logged.
            Path path = ModCommon.dataPath();
            GiftRules.load(path);
            String err = GiftRules.lastError();
            if (err != null) LOGGER.warn("[LiveVillage] Regalos: {}", err);
            MobRules.load(path);
            String perr = MobRules.lastError();
            if (perr != null) LOGGER.warn("[LiveVillage] Mascotas: {}", perr);
            StyleRegistry.load(path);
            String serr = StyleRegistry.lastError();
            if (serr != null) LOGGER.warn("[LiveVillage] Modelos: {}", serr);
            LOGGER.info("[LiveVillage] {} regla(s) de regalo, {} de mascota, {} modelo(s), {} skin(s).",
                GiftRules.rules().size(), MobRules.rules().size(),
                StyleRegistry.allModels().size(), StyleRegistry.skins().size());
        } catch (Exception e) {
            LOGGER.error("[LiveVillage] No pude cargar la tabla de regalos", e);
        }
        LOGGER.info("[LiveVillage] Cargado.");
    }

    /** Contador para procesar el bucle de IA cada 40 ticks. */
    private static int tickCounter = 0;

    /** Llamado en cada tick del servidor. */
    public static void onServerTick(MinecraftServer server) {
        ChunkForcer.tick();
        // Cuenta atrás para reponer aldeanos poco después de arrancar.
        if (repairCountdown > 0 && --repairCountdown == 0) {
            repairVillagersOnStartup(server);
        }
        // Pausa de IA, correa de mascotas y rescate nocturno: cada 40 ticks.
        if (++tickCounter < 40) return;
        tickCounter = 0;
        try {
            VillageSavedData data = VillageSavedData.getOrLoad(server.overworld());
            // Reset before the loop, so the counts cover only this pass over all villages.
            HouseFinisher.pausedCount = 0;
            HouseFinisher.rescuedCount = 0;
            for (Village v : data.villages.values()) {
                ServerLevel level = VillageBuilder.resolveLevel(server, v);
                if (level == null) continue;
                // Unlike the two steps below, this call has no try of its own. An exception here
                // ends the whole pass, skipping the remaining villages until the next 40-tick
                // cycle.
                HouseFinisher.pauseVillagerAi(level, v);
                // Each step has its own try, so a failure with pets still lets the night rescue
                // and later villages run.
                try {
                    MobRules.tetherPets(level, v);
                } catch (Exception e) {
                    LOGGER.error("[LiveVillage] Error en la correa de las mascotas", e);
                }
                try {
                    HouseFinisher.rescueAtNight(level, v);
                } catch (Exception e) {
                    LOGGER.error("[LiveVillage] Error en el rescate nocturno de aldeanos", e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[LiveVillage] Error en la pausa de IA", e);
        }
    }

    /** Cuenta atrás (en ticks) hasta la reposición de aldeanos tras arrancar; 0 = inactivo. */
    private static int repairCountdown = 0;

    /** Programa la reposición de aldeanos unos ticks más tarde. */
    public static void scheduleRepair(MinecraftServer server) {
        // Calling again restarts the countdown at 60 instead of adding to it.
        repairCountdown = 60; // ~3 segundos a 20 ticks por segundo
    }

    /**
     * Repone al aldeano de cada casa guardada cuyo chunk esté cargado y, si
     * había alguna casa cargada, marca los datos como modificados.
     */
    private static void repairVillagersOnStartup(MinecraftServer server) {
        try {
            VillageSavedData data = VillageSavedData.getOrLoad(server.overworld());
            int rescued = 0, houses = 0;
            for (Village v : data.villages.values()) {
                ServerLevel level = VillageBuilder.resolveLevel(server, v);
                if (level == null) continue;
                for (BuildingSite house : v.houses) {
                    // Houses in unloaded chunks are skipped and not counted, so the data is marked
                    // dirty only if at least one house was loaded.
                    if (!level.hasChunkAt(new BlockPos(house.x, house.y, house.z))) continue;
                    houses++;
                    if (HouseFinisher.restoreVillager(level, house)) rescued++;
                }
            }
            if (houses > 0) {
                data.setDirty();
                LOGGER.info("[LiveVillage] Aldeanos repuestos al arrancar: {} de {} casas cargadas.", rescued, houses);
            }
        } catch (Exception e) {
            LOGGER.error("[LiveVillage] Error reponiendo aldeanos al arrancar", e);
        }
    }
}
