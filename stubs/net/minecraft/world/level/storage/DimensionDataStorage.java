// Stand-in for Minecraft's DimensionDataStorage: saved data read from and written to <world>/data/<ns>/<path>.dat
// as gzip NBT {DataVersion, data}.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Caches each saved data by id on first request, read from its file or newly made, and saveAll
 * writes back only the dirty entries, then clears their flags.
 */
public class DimensionDataStorage {
    private record Loaded<T extends SavedData>(SavedDataType<T> type, T data) {
        CompoundTag encode() {
            CompoundTag root = NbtUtils.addCurrentDataVersion(new CompoundTag());
            root.put("data", type.codec().encode(data));
            return root;
        }
    }

    private final Path dataDir;
    private final Map<Identifier, Loaded<?>> cache = new HashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Loaded<?> loaded = cache.get(type.id());
        if (loaded == null) {
            loaded = new Loaded<>(type, read(type));
            cache.put(type.id(), loaded);
        }
        return (T) loaded.data();
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.isRegularFile(file)) return type.constructor().get();
        try {
            // Decodes the stored tag as is, unlike Minecraft, which first upgrades it from its
            // DataVersion with the type's data fixer.
            return type.codec().decode(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("data"));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    public void saveAll() {
        for (Loaded<?> loaded : cache.values()) {
            if (!loaded.data().isDirty()) continue;
            Path file = file(loaded.type().id());
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(loaded.encode(), file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save saved data " + file, e);
            }
            loaded.data().setDirty(false);
        }
    }

    private Path file(Identifier id) {
        return dataDir.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }
}
