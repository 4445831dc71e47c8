// Stand-in for Minecraft's IntTag: an NBT int (id 3).
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private IntTag(int value) {
        super(3, value);
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }
}
