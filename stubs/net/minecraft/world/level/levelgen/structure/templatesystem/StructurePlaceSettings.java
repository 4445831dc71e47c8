// Stand-in for Minecraft's StructurePlaceSettings: how a template is placed (here only its rotation matters).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    // Mirror has only NONE here.
    public StructurePlaceSettings setMirror(Mirror mirror) {
        return this;
    }

    // A template's entities are never placed here.
    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }
}
