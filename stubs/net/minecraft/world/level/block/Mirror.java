// Stand-in for Minecraft's Mirror: the mod only ever places structures unmirrored.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE
}
