// Stand-in for Minecraft's Property: a named block state property and its possible values (the first is the default).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class Property<T> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public Optional<T> getValue(String valueName) {
        return values.stream().filter(v -> valueName(v).equals(valueName)).findFirst();
    }

    // How a value is written in NBT: enums in lower case, numbers and booleans as text.
    public static String valueName(Object value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : value.toString();
    }

    @Override
    public String toString() {
        return name;
    }
}
