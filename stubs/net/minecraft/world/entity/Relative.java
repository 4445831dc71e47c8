// Stand-in for Minecraft's Relative: the teleport coordinates taken as offsets from where the entity is.
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
