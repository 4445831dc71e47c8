// Stand-in for Minecraft's HolderGetter: finds a registry's entry by id (the blocks named in NBT).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface HolderGetter<T> {
    Optional<T> getOptional(Identifier id);
}
