// Stand-in for Minecraft's BuiltInRegistries: the block and entity type registries.
package net.minecraft.core.registries;

import java.util.Arrays;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    static {
        // Reading a field of Blocks and of EntityType loads them, and loading them registers their entries.
        Arrays.asList(Blocks.AIR, EntityType.VILLAGER);
    }

    private BuiltInRegistries() {
    }
}
