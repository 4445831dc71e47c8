// Stand-in for Minecraft's NbtAccounter: the read quota; only the unlimited one is asked for, so it counts nothing.
package net.minecraft.nbt;

public final class NbtAccounter {
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
