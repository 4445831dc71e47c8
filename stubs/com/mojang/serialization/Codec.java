// Stand-in for DataFixerUpper's Codec: turns a value into NBT and back (saved data is all it codes here).
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public final class Codec<A> {
    private final Function<A, Tag> encoder;
    private final Function<Tag, A> decoder;

    public Codec(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public Tag encode(A value) {
        return encoder.apply(value);
    }

    public A decode(Tag tag) {
        return decoder.apply(tag);
    }

    public <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return new Codec<>(value -> encode(from.apply(value)), tag -> to.apply(decode(tag)));
    }
}
