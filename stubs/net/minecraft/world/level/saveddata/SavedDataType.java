// Stand-in for Minecraft's SavedDataType: where a saved data lives (data/<ns>/<path>.dat), how to make and code it.
// No data fixers run here, so the last component is only carried.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
