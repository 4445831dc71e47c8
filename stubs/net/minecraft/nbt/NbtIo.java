// Stand-in for Minecraft's NbtIo: gzip-compressed NBT files in the Java Edition binary format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    /**
     * The accounter is ignored, so nothing limits size or nesting depth; Minecraft throws once the
     * accounter's quota is passed.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        if (data.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
        data.readUTF();
        return (CompoundTag) read(10, data);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(10);
            out.writeUTF("");
            tag.write(out);
        }
    }

    private static Tag read(int id, DataInput in) throws IOException {
        return switch (id) {
            case 1 -> new NumericTag(1, in.readByte());
            case 2 -> new NumericTag(2, in.readShort());
            case 3 -> IntTag.valueOf(in.readInt());
            case 4 -> LongTag.valueOf(in.readLong());
            case 5 -> new NumericTag(5, in.readFloat());
            case 6 -> DoubleTag.valueOf(in.readDouble());
            case 8 -> StringTag.valueOf(in.readUTF());
            case 9 -> {
                byte type = in.readByte();
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) list.add(read(type, in));
                yield list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (byte type; (type = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    compound.put(key, read(type, in));
                }
                yield compound;
            }
            case 7, 11, 12 -> {
                int n = in.readInt();
                Object array = Array.newInstance(id == 7 ? byte.class : id == 11 ? int.class : long.class, n);
                for (int i = 0; i < n; i++) {
                    Array.set(array, i, id == 7 ? (Object) in.readByte() : id == 11 ? (Object) in.readInt() : (Object) in.readLong());
                }
                yield new ArrayTag((byte) id, array);
            }
            default -> throw new IOException("Invalid tag id " + id);
        };
    }
}

// Byte, int and long arrays (ids 7, 11, 12): kept whole so that a file holding them is read and written back.
final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    ArrayTag(byte id, Object array) {
        this.id = id;
        this.array = array;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        int n = Array.getLength(array);
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            Number v = (Number) Array.get(array, i);
            if (id == 7) out.writeByte(v.byteValue());
            else if (id == 11) out.writeInt(v.intValue());
            else out.writeLong(v.longValue());
        }
    }

    @Override
    public Tag copy() {
        // Returns this same tag, so a copy shares the array; Minecraft's array tags copy it.
        return this;
    }
}
