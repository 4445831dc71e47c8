package com.dornevik.livevillage;

import com.mojang.serialization.Codec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persistent storage for all villages. Stored as a single world SavedData file.
 */
public class VillageSavedData extends SavedData {

    public static final String DATA_NAME = "livevillage_data";

    /** Villages indexed by name (lowercase for case-insensitive lookup). */
    public final Map<String, Village> villages = new LinkedHashMap<>();

    /** The currently active village name. */
    public String activeVillage = null;

    /** Jugadores autorizados en el ambito global (todos los pueblos): nombre -> valor. */
    public final Map<String, String> authorizedPlayers = new LinkedHashMap<>();

    /** Ya se miro el fichero de 1.21.1, o los datos vienen de la ruta de 26.1: no se migra otra vez. */
    private boolean legacyChecked = false;

    // === Tipo de SavedData con Codec ===
    /**
     * El Codec del SavedData convierte el NBT { villages, active, autorizados }
     * en un VillageSavedData completo y viceversa.
     */
    private static SavedDataType<VillageSavedData> createDataType(ServerLevel level) {
        RegistryAccess registryAccess = level.registryAccess();
        // Codec<CompoundTag> xmap a VillageSavedData con el acceso a los registros del mundo
        Codec<VillageSavedData> codec = CompoundTag.CODEC.xmap(
                tag -> VillageSavedData.fromNbt(tag, registryAccess),
                data -> data.save(new CompoundTag(), registryAccess)
        );
        return new SavedDataType<>(
                Identifier.fromNamespaceAndPath("livevillage", DATA_NAME),
                VillageSavedData::new,
                codec,
                null  // sin DataFixTypes
        );
    }

    /**
     * Obtiene o carga el VillageSavedData desde el DataStorage del mundo.
     *
     * Antes de devolverlo: si no tenia datos, intenta migrar el
     * livevillage_data.dat de la ruta de 1.21.1 (sin perder los pueblos).
     */
    public static VillageSavedData getOrLoad(ServerLevel level) {
        VillageSavedData data = level.getDataStorage().computeIfAbsent(createDataType(level));
        migrateLegacyFile(level, data);
        return data;
    }

    /**
     * Migracion del fichero data/livevillage_data.dat de 1.21.1 en la raiz del mundo.
     * Lee el fichero viejo, reconstruye el VillageSavedData con el mismo formato NBT
     * y lo combina con los datos actuales.
     *
     * Seguridad:
     *  - Solo actua si en memoria no habia ningun pueblo, y una sola vez: nunca sobre
     *    datos ya guardados en la ruta de 26.1 (borrar todos los pueblos no los trae de vuelta).
     *  - El fichero original NO se toca: se deja en su sitio.
     */
    private static void migrateLegacyFile(ServerLevel level, VillageSavedData saved) {
        // Only an instance built by the no-argument constructor, when storage had no data, reaches
        // the migration.
        if (saved.legacyChecked || !saved.villages.isEmpty()) return; // ya tenia datos, no hay nada que migrar
        // Set before the file checks, so a missing, empty or unreadable file is tried only once
        // per in-memory instance.
        saved.legacyChecked = true;

        Path legacy = level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve(DATA_NAME + ".dat");
        if (!Files.isRegularFile(legacy)) return; // no hay fichero viejo

        try {
            CompoundTag root = NbtIo.readCompressed(legacy, NbtAccounter.unlimitedHeap());
            // The old file keeps its payload under a "data" compound; when that is absent there is
            // nothing to merge.
            CompoundTag data = root.getCompoundOrEmpty("data");
            if (data.isEmpty()) return;

            VillageSavedData legacyData = fromNbt(data, level.registryAccess());
            if (legacyData.villages.isEmpty()) return;

            // The current map is empty here, so no village is overwritten; for players, legacy
            // values replace current ones with the same key.
            saved.villages.putAll(legacyData.villages);
            saved.authorizedPlayers.putAll(legacyData.authorizedPlayers);
            if (saved.activeVillage == null) saved.activeVillage = legacyData.activeVillage;
            // Without this the migrated villages stay in memory only and are not written to the
            // new storage.
            saved.setDirty();

            LiveVillage.LOGGER.info("[LiveVillage] Mundo de 1.21.1: se han migrado {} pueblo(s) desde {} a la ruta de 26.1. "
                            + "El fichero viejo se deja donde estaba por si acaso.",
                    legacyData.villages.size(), legacy);
        } catch (Exception e) {
            // Any read or parse failure is logged and leaves the current data unchanged; it is not
            // retried, because legacyChecked is already set.
            LiveVillage.LOGGER.error("[LiveVillage] No se ha podido leer el fichero de 1.21.1 en {}. Los pueblos NO se han migrado; "
                    + "el fichero sigue ahi y no se ha tocado.", legacy, e);
        }
    }

    // === Guardado ===

    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registryLookup) {
        ListTag villageList = new ListTag();
        for (Village villageData : villages.values()) {
            villageList.add(villageData.toTag());
        }
        nbt.put("villages", villageList);

        if (activeVillage != null) {
            nbt.putString("active", activeVillage);
        }

        CompoundTag authNbt = new CompoundTag();
        for (var entry : authorizedPlayers.entrySet()) {
            authNbt.putString(entry.getKey(), entry.getValue());
        }
        nbt.put("autorizados", authNbt);
        return nbt;
    }

    public static VillageSavedData fromNbt(CompoundTag nbt, HolderLookup.Provider registryLookup) {
        VillageSavedData data = new VillageSavedData();
        // Marks every loaded instance as checked, so data already stored at the new path is never
        // merged with the old file, even after all villages are deleted.
        data.legacyChecked = true;
        HolderLookup.RegistryLookup<Block> blockRegistry = registryLookup.lookupOrThrow(Registries.BLOCK);
        ListTag villageList = nbt.getListOrEmpty("villages");
        for (int i = 0; i < villageList.size(); i++) {
            CompoundTag tag = villageList.getCompoundOrEmpty(i);
            Village villageData = Village.fromTag(tag, blockRegistry);
            // Two villages whose names differ only in case share one key, and the later one in the
            // list wins.
            data.villages.put(villageData.name.toLowerCase(), villageData);
        }
        // An absent key leaves activeVillage null instead of an empty string, matching how save
        // omits it.
        if (nbt.contains("active")) {
            data.activeVillage = nbt.getStringOr("active", "");
        }

        // Cargar jugadores autorizados globales
        CompoundTag authNbt = nbt.getCompoundOrEmpty("autorizados");
        for (String key : authNbt.keySet()) {
            data.authorizedPlayers.put(key, authNbt.getStringOr(key, ""));
        }
        return data;
    }

    // === Gestion de pueblos ===

    public Village getVillage(String name) {
        return villages.get(name.toLowerCase());
    }

    public Village getActiveVillage() {
        // activeVillage keeps the original case, so the key is lowered here.
        return activeVillage == null ? null : villages.get(activeVillage.toLowerCase());
    }

    public void addVillage(Village villageData) {
        villages.put(villageData.name.toLowerCase(), villageData);
        setDirty();
    }

    public boolean renameVillage(Village villageData, String newName) {
        String newKey = newName.toLowerCase();
        // Renaming to the same key is allowed only for this same village, e.g. "Norte" to "NORTE".
        if (villages.containsKey(newKey) && villages.get(newKey) != villageData) return false;
        // Taken before the name changes, because the check compares against the old name.
        boolean wasActive = activeVillage != null && activeVillage.equalsIgnoreCase(villageData.name);
        // Remove then put moves the village to the end of the map order, so it is also saved last,
        // even when only the case of the name changes.
        villages.remove(villageData.name.toLowerCase());
        villageData.name = newName;
        villages.put(newKey, villageData);
        if (wasActive) activeVillage = newName;
        setDirty();
        return true;
    }

    public void removeVillage(String name) {
        villages.remove(name.toLowerCase());
        if (activeVillage != null && activeVillage.equalsIgnoreCase(name)) {
            activeVillage = null;
        }
        setDirty();
    }
}
