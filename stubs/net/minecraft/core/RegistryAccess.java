// Stand-in for Minecraft's RegistryAccess: the server's registries by key (only the block registry is asked for).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess implements HolderLookup.Provider {
    @Override
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        if (!key.equals(Registries.BLOCK)) throw new IllegalStateException("Missing registry: " + key);
        return (HolderLookup.RegistryLookup<T>) (Object) BuiltInRegistries.BLOCK;
    }
}
