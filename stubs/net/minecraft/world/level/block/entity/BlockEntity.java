// Stand-in for Minecraft's BlockEntity: the extra data of a block (a sign's text, a chest's items), saved with the level.
package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;

public abstract class BlockEntity {
    // The level saves every block entity whole, so there is nothing to mark.
    public void setChanged() {
    }

    public final CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    public final void loadWithComponents(CompoundTag tag) {
        loadAdditional(tag);
    }

    protected abstract void saveAdditional(CompoundTag tag);

    protected abstract void loadAdditional(CompoundTag tag);
}
