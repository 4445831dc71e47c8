/*
 * Holds one village's saved state (identity and owner, flags, plaza and center positions,
 * waystone, eight packed cell sets and the house sites) and turns it into an NBT compound and
 * back. toTag and fromTag mirror each other: each scalar goes under its own key, positions and
 * cells go through BuildingSite's helpers, and both take their key-to-set pairs from cellSets, so
 * a set listed there is saved and loaded alike. The constructor starts center, plaza and ground
 * level at one position; fromTag then overwrites center, ground and radius from the tag, with the
 * plaza as their default.
 */
package com.dornevik.livevillage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Block;

/**
 * Un pueblo: su plaza, su skin, sus banderas, sus casas y las celdas que ocupan sus
 * caminos y adornos (empaquetadas en un long: x en los 32 bits bajos, z en los altos).
 */
public class Village {
    public String name;
    /**
     * Owner and dimension are fixed once built; fromTag fills them with "" and
     * "minecraft:overworld" when their keys are missing.
     */
    public final String ownerUuid;
    public String ownerName = "";
    public final String dimensionId;
    /** Nombre de la skin del catalogo (StyleRegistry). */
    public String skin = Settings.STYLE;
    /** Cerrado: solo donan quienes ya tienen casa. */
    public boolean open = true;
    public boolean aiPaused;
    public boolean chunksLoaded;
    /**
     * Kept in load order; houseAt finds a house by its own index field, not by its position in
     * this list.
     */
    public final List<BuildingSite> houses = new ArrayList<>();
    public int centerX;
    public int centerY;
    public int centerZ;
    public int plazaX;
    public int plazaY;
    public int plazaZ;
    /**
     * Starts at the plaza's Y, and fromTag also falls back to the plaza's Y when groundY is
     * absent.
     */
    public int groundY;
    /** Media anchura de la plaza; 0 hasta que se construye. */
    public int radius;
    /**
     * Null until placed; fromTag leaves it null when the tag holds no waystone position.
     */
    public BlockPos waystonePos;
    /**
     * Each set from here down is saved under a key spelled like its field name (see cellSets).
     */
    public final Set<Long> roadTiles = new HashSet<>();
    public final Set<Long> roadNodes = new HashSet<>();
    public final Set<Long> reservedTiles = new HashSet<>();
    public final Set<Long> templateTiles = new HashSet<>();
    public final Set<Long> occupiedCells = new HashSet<>();
    public final Set<Long> placedCells = new HashSet<>();
    public final Set<Long> reservedCells = new HashSet<>();
    public final Set<Long> extraPositions = new HashSet<>();

    /**
     * plaza must not be null; center, plaza and groundY all start from it, with radius at 0 and
     * waystonePos at null.
     */
    public Village(String name, String ownerUuid, String dimensionId, BlockPos plaza) {
        this.name = name;
        this.ownerUuid = ownerUuid;
        this.dimensionId = dimensionId;
        centerX = plazaX = plaza.getX();
        centerY = plazaY = groundY = plaza.getY();
        centerZ = plazaZ = plaza.getZ();
    }

    /** Media anchura de la plaza; sin plaza construida, la del aplanado de respaldo (9x9). */
    public int radius() {
        // Example: radius 0 gives 4, a 9-block square with 4 blocks on each side of the plaza
        // block; radius 6 is returned as is, and a negative value also falls back to 4.
        return radius > 0 ? radius : 4;
    }

    public BlockPos plazaPos() {
        return new BlockPos(plazaX, plazaY, plazaZ);
    }

    /** La casa con ese numero (el de /lv house list), o null. */
    public BuildingSite houseAt(int n) {
        // Linear scan; if two sites share an index, the first in the list wins.
        for (BuildingSite site : houses) {
            if (site.index == n) return site;
        }
        return null;
    }

    /** Los conjuntos de celdas, por su clave en el NBT. */
    private Map<String, Set<Long>> cellSets() {
        // Built anew on each call around the live sets, so readCells in fromTag fills this
        // village's own sets; Map.of has no fixed order, which does no harm because each key is
        // handled on its own.
        return Map.of("roadTiles", roadTiles, "roadNodes", roadNodes, "reservedTiles", reservedTiles,
                "templateTiles", templateTiles, "occupiedCells", occupiedCells, "placedCells", placedCells,
                "reservedCells", reservedCells, "extraPositions", extraPositions);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("owner", ownerUuid);
        tag.putString("ownerName", ownerName);
        tag.putString("dimension", dimensionId);
        tag.putString("skin", skin);
        tag.putBoolean("open", open);
        tag.putBoolean("aiPaused", aiPaused);
        tag.putBoolean("chunksLoaded", chunksLoaded);
        tag.putInt("centerX", centerX);
        tag.putInt("centerY", centerY);
        tag.putInt("centerZ", centerZ);
        // The plaza is stored as one position through BuildingSite.putPos, while the center stays
        // as three ints.
        BuildingSite.putPos(tag, "plaza", plazaPos());
        tag.putInt("groundY", groundY);
        tag.putInt("radius", radius);
        BuildingSite.putPos(tag, "waystone", waystonePos);
        cellSets().forEach((key, cells) -> tag.put(key, BuildingSite.cellsTag(cells)));
        ListTag list = new ListTag();
        // Houses are written in list order, and fromTag adds them back in that order.
        for (BuildingSite site : houses) list.add(site.toTag());
        tag.put("houses", list);
        return tag;
    }

    public static Village fromTag(CompoundTag tag, HolderLookup.RegistryLookup<Block> blocks) {
        BlockPos plaza = BuildingSite.readPos(tag, "plaza");
        // With no plaza position in the tag, the center ints stand in for it, each 0 when absent.
        if (plaza == null) plaza = new BlockPos(tag.getIntOr("centerX", 0), tag.getIntOr("centerY", 0), tag.getIntOr("centerZ", 0));
        Village village = new Village(tag.getStringOr("name", ""), tag.getStringOr("owner", ""),
                tag.getStringOr("dimension", "minecraft:overworld"), plaza);
        village.ownerName = tag.getStringOr("ownerName", "");
        village.skin = tag.getStringOr("skin", Settings.STYLE);
        village.open = tag.getBooleanOr("open", true);
        village.aiPaused = tag.getBooleanOr("aiPaused", false);
        village.chunksLoaded = tag.getBooleanOr("chunksLoaded", false);
        // Center and ground default to the plaza when their keys are missing; a missing radius
        // loads as 0, which radius() reads as 4.
        village.centerX = tag.getIntOr("centerX", plaza.getX());
        village.centerY = tag.getIntOr("centerY", plaza.getY());
        village.centerZ = tag.getIntOr("centerZ", plaza.getZ());
        village.groundY = tag.getIntOr("groundY", plaza.getY());
        village.radius = tag.getIntOr("radius", 0);
        village.waystonePos = BuildingSite.readPos(tag, "waystone");
        // getListOrEmpty gives an empty list for a missing key, so that set stays empty.
        village.cellSets().forEach((key, cells) -> BuildingSite.readCells(tag.getListOrEmpty(key), cells));
        ListTag list = tag.getListOrEmpty("houses");
        for (int i = 0; i < list.size(); i++) village.houses.add(BuildingSite.fromTag(list.getCompoundOrEmpty(i), blocks));
        return village;
    }
}
