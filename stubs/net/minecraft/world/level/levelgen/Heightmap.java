// Stand-in for Minecraft's Heightmap: the heightmap kinds the mod asks the level for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    // WORLD_SURFACE: one above the highest block that is not air.
    public enum Types { WORLD_SURFACE }
}
