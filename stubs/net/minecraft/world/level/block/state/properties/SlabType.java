// Stand-in for Minecraft's SlabType: where a slab sits.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    BOTTOM, TOP, DOUBLE
}
