// Stand-in for Minecraft's ListTag: an NBT list (id 9) of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(isEmpty() ? 0 : get(0).getId());
        out.writeInt(size());
        for (Tag tag : this) tag.write(out);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this) copy.add(tag.copy());
        return copy;
    }

    public CompoundTag getCompoundOrEmpty(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public int getIntOr(int i, int fallback) {
        // A DoubleTag of -1.5 gives -1 here because intValue truncates, but Minecraft's DoubleTag
        // floors it to -2.
        return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.value.intValue() : fallback;
    }

    public String getStringOr(int i, String fallback) {
        return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.value() : fallback;
    }
}
