// Stand-in for Minecraft's EntitySpawnReason: why an entity is created (LOAD: read back from the saved world).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    EVENT, LOAD
}
