// Stand-in for Minecraft's BlockStateProperties: the state properties the mod's blocks carry.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing",
            List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
    /**
     * LOWER comes first here, but Minecraft's DoubleBlockHalf declares UPPER first.
     */
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half", List.of(DoubleBlockHalf.values()));
    /**
     * BOTTOM comes first here, but Minecraft's SlabType declares TOP first.
     */
    public static final Property<SlabType> SLAB_TYPE = new Property<>("type", List.of(SlabType.values()));
    public static final Property<Integer> ROTATION_16 = new Property<>("rotation", IntStream.range(0, 16).boxed().toList());
    public static final Property<Boolean> HANGING = bool("hanging");
    public static final Property<Boolean> OPEN = bool("open");
    public static final Property<Boolean> WATERLOGGED = bool("waterlogged");

    private BlockStateProperties() {
    }

    private static Property<Boolean> bool(String name) {
        return new Property<>(name, List.of(false, true));
    }
}
