// Stand-in for Minecraft's FluidState: the fluid in a block space (water, lava) or none.
package net.minecraft.world.level.material;

public record FluidState(String fluid) {
    public static final FluidState EMPTY = new FluidState("empty");

    public boolean isEmpty() {
        return equals(EMPTY);
    }
}
