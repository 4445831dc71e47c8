// Stand-in for Minecraft's DoubleBlockHalf: the half of a two-block-high block (a door).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    LOWER, UPPER
}
