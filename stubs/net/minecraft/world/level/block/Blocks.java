// Stand-in for Minecraft's Blocks: the blocks the mod and its tests name, registered with properties, tags and traits.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    private static final Set<String> SMALL_FLOWERS = Set.of("dandelion", "poppy", "azure_bluet", "oxeye_daisy", "cornflower");
    private static final Set<String> FACING_BLOCKS = Set.of("chest", "bell", "lectern", "blast_furnace", "smoker", "loom",
            "stonecutter", "grindstone");

    public static final Block AIR = register("air"), CAVE_AIR = register("cave_air"), BEDROCK = register("bedrock"),
            STONE = register("stone"), DIRT = register("dirt"), GRASS_BLOCK = register("grass_block"),
            WATER = register("water"), LAVA = register("lava"), SAND = register("sand"), GRAVEL = register("gravel"),
            COBBLESTONE = register("cobblestone"), POLISHED_ANDESITE = register("polished_andesite"),
            STONE_BRICKS = register("stone_bricks"), DEEPSLATE_BRICKS = register("deepslate_bricks"),
            DEEPSLATE_BRICK_WALL = register("deepslate_brick_wall"), DEEPSLATE_TILES = register("deepslate_tiles"),
            DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab"), OAK_PLANKS = register("oak_planks"),
            OAK_LOG = register("oak_log"), SPRUCE_LOG = register("spruce_log"), OAK_LEAVES = register("oak_leaves"),
            OAK_SAPLING = register("oak_sapling"), OAK_DOOR = register("oak_door"), SPRUCE_DOOR = register("spruce_door"),
            OAK_FENCE = register("oak_fence"), DARK_OAK_FENCE = register("dark_oak_fence"),
            OAK_STAIRS = register("oak_stairs"), OAK_SLAB = register("oak_slab"), GLASS = register("glass"),
            GLASS_PANE = register("glass_pane"), WHITE_WOOL = register("white_wool"),
            GOLD_BLOCK = register("gold_block"), EMERALD_BLOCK = register("emerald_block"),
            LAPIS_BLOCK = register("lapis_block"), SHORT_GRASS = register("short_grass"), FERN = register("fern"),
            DANDELION = register("dandelion"), POPPY = register("poppy"), AZURE_BLUET = register("azure_bluet"),
            RED_TULIP = register("red_tulip"), WHITE_TULIP = register("white_tulip"), PINK_TULIP = register("pink_tulip"),
            OXEYE_DAISY = register("oxeye_daisy"), CORNFLOWER = register("cornflower"), TORCH = register("torch"),
            LANTERN = register("lantern"), BELL = register("bell"), CHEST = register("chest"),
            BARREL = register("barrel"), BIRCH_SIGN = register("birch_sign"),
            BIRCH_WALL_SIGN = register("birch_wall_sign"), STRUCTURE_BLOCK = register("structure_block"),
            COMPOSTER = register("composter"), LECTERN = register("lectern"),
            CARTOGRAPHY_TABLE = register("cartography_table"), SMITHING_TABLE = register("smithing_table"),
            FLETCHING_TABLE = register("fletching_table"), BLAST_FURNACE = register("blast_furnace"),
            SMOKER = register("smoker"), BREWING_STAND = register("brewing_stand"), LOOM = register("loom"),
            STONECUTTER = register("stonecutter"), GRINDSTONE = register("grindstone"), CAULDRON = register("cauldron");

    private Blocks() {
    }

    private static Block register(String id) {
        boolean air = id.equals("air") || id.equals("cave_air");
        boolean fluid = id.equals("water") || id.equals("lava");
        boolean flower = SMALL_FLOWERS.contains(id) || id.endsWith("_tulip");
        Set<TagKey<Block>> tags = new HashSet<>();
        // Tags come only from these name rules, not from data-pack tag files as in Minecraft.
        if (flower) tags.add(BlockTags.FLOWERS);
        if (id.endsWith("_leaves")) tags.add(BlockTags.LEAVES);
        if (id.endsWith("_log")) tags.add(BlockTags.LOGS);
        if (id.endsWith("_sapling")) tags.add(BlockTags.SAPLINGS);
        // Many blocks get fewer properties than in Minecraft: doors lack hinge and powered, stairs
        // lack half and shape, logs get no axis and water no level.
        List<Property<?>> properties = id.endsWith("_door") ? List.of(HORIZONTAL_FACING, DOUBLE_BLOCK_HALF, OPEN)
                : id.endsWith("_stairs") || id.endsWith("_wall_sign") ? List.of(HORIZONTAL_FACING, WATERLOGGED)
                : id.endsWith("_slab") ? List.of(SLAB_TYPE, WATERLOGGED)
                : id.endsWith("_sign") ? List.of(ROTATION_16, WATERLOGGED)
                : id.equals("lantern") ? List.of(HANGING, WATERLOGGED)
                : FACING_BLOCKS.contains(id) ? List.of(HORIZONTAL_FACING) : List.of();
        // Only signs, chest and barrel get a block entity here, while in Minecraft bells,
        // lecterns, furnaces, brewing stands and structure blocks have one too.
        Supplier<BlockEntity> blockEntity = id.endsWith("_sign") ? SignBlockEntity::new
                : id.equals("chest") || id.equals("barrel") ? BaseContainerBlockEntity::new : null;
        // Small flowers and tulips count as replaceable here, unlike in Minecraft.
        Block block = new Block(properties, air, air || fluid || flower || id.equals("short_grass") || id.equals("fern"),
                fluid ? new FluidState(id) : FluidState.EMPTY, tags, blockEntity);
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block);
    }
}
