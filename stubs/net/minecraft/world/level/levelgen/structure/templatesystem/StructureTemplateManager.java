// Stand-in for Minecraft's StructureTemplateManager: templates saved in the world's generated/<ns>/structures folder.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Path generatedDir;

    public StructureTemplateManager(Path generatedDir) {
        this.generatedDir = generatedDir;
    }

    // Read from disk on every call, so a structure saved while the server runs is found.
    public Optional<StructureTemplate> get(Identifier id) {
        Path file = generatedDir.resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ".nbt");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK, NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException e) {
            LogUtils.getLogger().error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }
}
