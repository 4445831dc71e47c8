// Stand-in for Minecraft's Container: a block entity that holds items (chests, barrels).
package net.minecraft.world;

public interface Container {
    void clearContent();
}
