/*
 * Fixed values for the village builder, chunk forcing and donation handling. Nothing here changes
 * at runtime, so behaviour changes only by editing a value and rebuilding. Of the code shown,
 * ChunkForcer reads the chunk-forcing group (margin, the two chunk limits and the release delay),
 * and DonacionPayload reads VERBOSE.
 */
package com.dornevik.livevillage;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Ajustes constantes del auto-constructor.
 */
public final class Settings {
    public static final String STYLE = "japon";

    private Settings() {
    }

    public static final Block GOLD_BLOCK_TYPE = Blocks.GOLD_BLOCK;
    public static final Block EMERALD_BLOCK_TYPE = Blocks.EMERALD_BLOCK;
    public static final Block LAPIS_BLOCK_TYPE = Blocks.LAPIS_BLOCK;
    public static final boolean SIGNS_ENABLED = true;
    public static final Block SIGN_WOOD_TYPE = Blocks.BIRCH_SIGN;
    public static final boolean ANNOUNCE_ENABLED = true;
    /** Modo detallado: avisar al jugador tambien de las donaciones no colocadas. */
    public static final boolean VERBOSE = false;
    public static final int ANNOUNCE_LINES = 2;
    /**
     * ChunkForcer does not read this switch itself. It forces chunks whenever its methods are
     * called.
     */
    public static final boolean FORCE_CHUNKS = true;

    // --- Carga forzada de chunks ---------------------------------------------------

    /** Margen en bloques alrededor del area a forzar. */
    public static final int CHUNK_RADIUS = 16;
    /** Maximo de chunks forzados a la vez para un pueblo. */
    public static final int MAX_FORCED_CHUNKS = 400;
    /** Maximo de chunks que un lote puntual puede forzar. */
    public static final int MAX_CHUNK_AREA = 64;
    /**
     * The chunk constants just above combine in ChunkForcer. The 16-block margin turns a single
     * point at block 0,0 into blocks -16..16, which is chunks -1..1 on each axis, nine chunks in
     * all. A one-off batch covering more than 64 chunks forces nothing. A village covering more
     * than 400 chunks keeps only the 400 nearest its centre chunk. A released batch chunk stays
     * forced for 60 ChunkForcer.tick calls.
     */
    public static final int PLACE_RADIUS = 24;
    /** Ticks de espera antes de soltar un chunk forzado. */
    public static final int REBUILD_DELAY = 60;

    public static final int VILLAGE_RADIUS = 40;
    public static final int SEARCH_RADIUS = 48;
    /**
     * The two gap values bound one range, 40 to 60 here. Keep the minimum no larger than the
     * maximum.
     */
    public static final int MIN_VILLAGE_GAP = 40;
    public static final int MAX_VILLAGE_GAP = 60;
    public static final int MAX_VILLAGE_RADIUS = 64;
    public static final long COOLDOWN_MS = 1500L;
    public static final int RETRY_LIMIT = 40;
    public static final int Y_OFFSET = 0;
    public static final boolean WAYSTONE_ENABLED = true;
    /**
     * Unlike the other block settings, this one is a namespaced id string rather than a Block
     * taken from Blocks.
     */
    public static final String WAYSTONE_BLOCK_ID = "waystones:waystone";
    public static final Block BELL_TYPE = Blocks.BELL;
    public static final boolean FLOWERS_ENABLED = true;
    public static final int FLOWER_SPACING = 5;
    /**
     * SHORT_GRASS is listed twice, so it fills 2 of the 11 entries. Removing one copy changes its
     * share of the array.
     */
    public static final Block[] FLOWER_TYPES = {Blocks.POPPY, Blocks.DANDELION, Blocks.AZURE_BLUET, Blocks.OXEYE_DAISY,
            Blocks.CORNFLOWER, Blocks.PINK_TULIP, Blocks.RED_TULIP, Blocks.WHITE_TULIP, Blocks.SHORT_GRASS,
            Blocks.SHORT_GRASS, Blocks.FERN};
    /**
     * The tree height pair bounds a range of 3 to 6. Keep the minimum at or below the maximum when
     * editing either value.
     */
    public static final int TREE_RADIUS = 2;
    public static final int TREE_MIN_HEIGHT = 3;
    public static final int TREE_MAX_HEIGHT = 6;
    public static final int HOUSE_SPACING = 4;
    public static final int PATH_HALF_WIDTH = 2;
    public static final int HOUSE_WIDTH = 5;
    public static final int HOUSE_DEPTH = 5;
    public static final int SEARCH_RETRIES = 10;
    public static final int PATH_DEPTH = 14;
    public static final int PATH_STEP = 5;
    public static final int PATH_MAX_NODES = 500;
    public static final int PATH_MAX_STEP_UP = 1;
    public static final int PATH_MAX_DROP = 2;
    public static final int PATH_MARGIN = 1;
    public static final int SEARCH_TIMEOUT = 60000;
    public static final int MAX_PER_TICK = 10;
    public static final int MIN_COINS = 1;
    public static final int WALL_HEIGHT = 8;
    public static final int WALL_MARGIN = 6;
    public static final int WALL_SEGMENT = 40;
    public static final int TOWER_SIZE = 6;
    public static final int LAMP_SPACING = 18;
    public static final int STAIR_WIDTH = 3;
    public static final int ARCH_STEP = 3;
    public static final Block TEMPLE_ROOF_TYPE = Blocks.DEEPSLATE_TILES;
    public static final Block ALT_FENCE_TYPE = Blocks.DARK_OAK_FENCE;
    public static final int ROOF_OVERHANG = 2;
    public static final int TEMPLE_WIDTH = 10;
    public static final int TEMPLE_DEPTH = 7;
    public static final int TEMPLE_FLOORS = 2;
    public static final int TEMPLE_FLOOR_HEIGHT = 4;
    public static final Block TOWER_WALL_TYPE = Blocks.DEEPSLATE_BRICKS;
    public static final Block TOWER_FENCE_TYPE = Blocks.DARK_OAK_FENCE;
    public static final Block TOWER_ROOF_TYPE = Blocks.DEEPSLATE_TILE_SLAB;
    public static final Block DEEPSLATE_BRICK_WALL_TYPE = Blocks.DEEPSLATE_BRICK_WALL;
    public static final boolean ANIMATION_ENABLED = true;
    public static final int ANIMATION_RANGE = 23;
    public static final int MAX_SHUTTER_DOORS = 12;
    public static final int SHUTTER_WIDTH = 6;
    public static final int ANIMATION_STEP = 2;
    public static final int CHIMNEY_HEIGHT = 4;
    public static final boolean CHIMNEY_ENABLED = true;
    public static final boolean SHUTTERS_ENABLED = true;
    public static final int SMOKE_RATE = 6;
    public static final int WAIT_TICKS = 30;
    public static final int RETRY_TICKS = 15;
    public static final int MAX_WAIT_TICKS = 90;
    public static final double SCALE = 1.0;
    public static final int SCALE_STEP = 2;
    public static final boolean PATH_ENABLED = true;
    public static final int PATH_WIDTH = 5;
    public static final int HEDGE_HEIGHT = 4;
    public static final int HEDGE_WIDTH = 3;
    public static final int GRASS_SPACING = 16;
    public static final Block ROOF_TYPE = Blocks.DEEPSLATE_TILES;
    public static final Block STONE_BRICK_TYPE = Blocks.STONE_BRICKS;
    public static final Block WALL_PLANKS_TYPE = Blocks.OAK_PLANKS;
    public static final Block OAK_PLANKS_TYPE = Blocks.OAK_PLANKS;
    public static final Block PATH_BLOCK_TYPE = Blocks.POLISHED_ANDESITE;
    public static final Block FILL_TYPE = Blocks.DIRT;
}
