// Stand-in for Minecraft's DoubleTag: an NBT double (id 6).
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super(6, value);
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }
}
