// Stand-in for Minecraft's Block: a block type with its state properties, traits, tags and block entity.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class Block {
    public final List<Property<?>> properties;
    public final boolean air;
    public final boolean replaceable;
    public final FluidState fluid;
    public final Set<TagKey<Block>> tags;
    private final Supplier<BlockEntity> blockEntity;
    private final BlockState defaultState;

    Block(List<Property<?>> properties, boolean air, boolean replaceable, FluidState fluid, Set<TagKey<Block>> tags,
          Supplier<BlockEntity> blockEntity) {
        this.properties = properties;
        this.air = air;
        this.replaceable = replaceable;
        this.fluid = fluid;
        this.tags = tags;
        this.blockEntity = blockEntity;
        Map<Property<?>, Object> values = new LinkedHashMap<>();
        // Each property starts at its first possible value here, while Minecraft blocks pick their
        // default state themselves through registerDefaultState.
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().get(0));
        defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    // The block entity a newly set block of this type gets, or null.
    public BlockEntity newBlockEntity() {
        return blockEntity == null ? null : blockEntity.get();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
