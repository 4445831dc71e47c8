// Stand-in for Minecraft's chest and barrel block entities: their items, kept as the NBT list they came in.
package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;

public class BaseContainerBlockEntity extends BlockEntity implements Container {
    private ListTag items = new ListTag();

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        tag.put("Items", items.copy());
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        items = tag.getListOrEmpty("Items").copy();
    }
}
