// Stand-in for Minecraft's StructureTemplate: a structure block's .nbt (size, palette, blocks), placed with rotation.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private record Placed(BlockPos pos, int state, CompoundTag nbt) {
    }

    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<BlockState> palette = new ArrayList<>();
    private final List<Placed> blocks = new ArrayList<>();

    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        palette.clear();
        blocks.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        // Reads only the single palette key, while Minecraft also accepts the multi-palette list
        // and loads entities.
        ListTag paletteTag = tag.getListOrEmpty("palette");
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.readBlockState(blockGetter, paletteTag.getCompoundOrEmpty(i)));
        ListTag blocksTag = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag block = blocksTag.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            int state = block.getIntOr("state", -1);
            if (state < 0 || state >= palette.size()) continue;
            blocks.add(new Placed(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), state,
                    block.contains("nbt") ? block.getCompoundOrEmpty("nbt") : null));
        }
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) paletteTag.add(NbtUtils.writeBlockState(state));
        ListTag blocksTag = new ListTag();
        for (Placed placed : blocks) {
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(placed.pos));
            block.putInt("state", placed.state);
            if (placed.nbt != null) block.put("nbt", placed.nbt.copy());
            blocksTag.add(block);
        }
        tag.put("size", ints(size));
        tag.put("palette", paletteTag);
        tag.put("blocks", blocksTag);
        // Always writes an empty entity list, while Minecraft saves the entities the template
        // holds.
        tag.put("entities", new ListTag());
        return NbtUtils.addCurrentDataVersion(tag);
    }

    private static ListTag ints(Vec3i v) {
        ListTag list = new ListTag();
        list.add(IntTag.valueOf(v.getX()));
        list.add(IntTag.valueOf(v.getY()));
        list.add(IntTag.valueOf(v.getZ()));
        return list;
    }

    // Each block at local (x, y, z) goes to pos + (x, z) turned about the origin, its state turned the same way.
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        // Turns about the local origin and ignores pivot, mirror, processors and random, all of
        // which Minecraft's placement uses.
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return false;
        Rotation rotation = settings.getRotation();
        for (Placed placed : blocks) {
            int x = placed.pos.getX();
            int z = placed.pos.getZ();
            int[] turned = switch (rotation) {
                case CLOCKWISE_90 -> new int[]{-z, x};
                case CLOCKWISE_180 -> new int[]{-x, -z};
                case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
                default -> new int[]{x, z};
            };
            BlockPos at = new BlockPos(pos.getX() + turned[0], pos.getY() + placed.pos.getY(), pos.getZ() + turned[1]);
            level.setBlock(at, palette.get(placed.state).rotate(rotation), flags);
            BlockEntity blockEntity = level.getBlockEntity(at);
            if (placed.nbt != null && blockEntity != null) blockEntity.loadWithComponents(placed.nbt);
        }
        return true;
    }
}
