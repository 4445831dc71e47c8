// Stand-in for Minecraft's LongTag: an NBT long (id 4).
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private LongTag(long value) {
        super(4, value);
    }

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }
}
