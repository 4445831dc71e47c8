package com.dornevik.livevillage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Una casa del pueblo: donde esta, de quien es, y cada bloque que cambio con su estado
 * original, para poder deshacerla aunque el servidor se haya reiniciado.
 */
public class BuildingSite {
    /**
     * The number decides the workstation: HouseFinisher takes it modulo the workstation table, so
     * changing it on a saved house changes which block a rebuild places.
     */
    public int index;
    public String label;
    public String donor;
    public String houseId;
    public final int x;
    public final int y;
    public final int z;
    public final int centerX;
    public final int centerZ;
    public String facing;
    public int sizeX = Settings.HOUSE_WIDTH;
    public int sizeZ = Settings.HOUSE_DEPTH;
    /** Marcas de oro, esmeralda y lapis (aldeano, puesto de trabajo y cartel); null si no hay. */
    public BlockPos villagerPos;
    public BlockPos workstationPos;
    public BlockPos signPos;
    public UUID villagerUuid;
    public final List<String> petMobs = new ArrayList<>();
    public final List<UUID> petUuids = new ArrayList<>();
    /**
     * Kept in step with originalStates: entry i of both lists is one change. Only
     * recordOriginalState should append, so the two lists always have the same length.
     */
    public final List<BlockPos> changedPositions = new ArrayList<>();
    public final List<BlockState> originalStates = new ArrayList<>();

    public BuildingSite(String label, String donor, int x, int y, int z, String facing) {
        this.label = label;
        this.donor = donor;
        this.x = x;
        this.y = y;
        this.z = z;
        // The center is always the given x and z. fromTag rebuilds it from the saved x and z, so
        // it is never stored on its own.
        this.centerX = x;
        this.centerZ = z;
        this.facing = facing;
    }

    /** Apunta el estado que tenia el bloque antes de cambiarlo. */
    public void recordOriginalState(BlockPos pos, BlockState oldState) {
        // Nothing is deduplicated, so a block changed twice gets two entries, each with the state
        // it had just before that change.
        changedPositions.add(pos);
        originalStates.add(oldState);
    }

    public int halfWidth() {
        // Integer division: a house 7 wide gives 3, one block each side of the center being the
        // center itself.
        return sizeX / 2;
    }

    public int halfDepth() {
        return sizeZ / 2;
    }

    /** Mitad del lado mayor: lo que la casa ocupa desde su centro. */
    public int reach() {
        // A 7 by 5 house reaches max(3, 2) = 3 blocks from its center.
        return Math.max(halfWidth(), halfDepth());
    }

    /** Huella en X desde el centro; lo que cae fuera es camino u otros anadidos. */
    public int extentX() {
        return halfWidth();
    }

    public int extentZ() {
        return halfDepth();
    }

    /** Posicion desde la que se construyo la casa (la que se da a placeHouse al rehacerla). */
    public BlockPos doorPos() {
        return new BlockPos(centerX, y, centerZ);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("index", index);
        tag.putString("label", label);
        if (donor != null) tag.putString("donor", donor);
        if (houseId != null) tag.putString("houseId", houseId);
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        tag.putString("facing", facing);
        tag.putInt("sizeX", sizeX);
        tag.putInt("sizeZ", sizeZ);
        // The three markers are saved under lanternA, lanternB and lanternC. fromTag reads the
        // same keys, so renaming one side loses the markers of saved houses.
        putPos(tag, "lanternA", villagerPos);
        putPos(tag, "lanternB", workstationPos);
        putPos(tag, "lanternC", signPos);
        if (villagerUuid != null) tag.putString("villager", villagerUuid.toString());
        ListTag mobs = new ListTag();
        for (String mob : petMobs) mobs.add(StringTag.valueOf(mob));
        tag.put("petMobs", mobs);
        ListTag pets = new ListTag();
        for (UUID pet : petUuids) pets.add(StringTag.valueOf(pet.toString()));
        tag.put("petUuids", pets);
        // Cada cambio: el estado original (Name/Properties) mas su x, y, z.
        ListTag changes = new ListTag();
        // Relies on both change lists having the same length; the index pairs each position with
        // its state.
        for (int i = 0; i < changedPositions.size(); i++) {
            CompoundTag change = NbtUtils.writeBlockState(originalStates.get(i));
            BlockPos pos = changedPositions.get(i);
            change.putInt("x", pos.getX());
            change.putInt("y", pos.getY());
            change.putInt("z", pos.getZ());
            changes.add(change);
        }
        tag.put("changes", changes);
        return tag;
    }

    public static BuildingSite fromTag(CompoundTag tag, HolderLookup.RegistryLookup<Block> blocks) {
        // Missing keys become an empty label, a null donor, coordinates 0 and facing "north".
        BuildingSite site = new BuildingSite(tag.getStringOr("label", ""), tag.getStringOr("donor", null),
                tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0), tag.getStringOr("facing", "north"));
        site.index = tag.getIntOr("index", 0);
        site.houseId = tag.getStringOr("houseId", null);
        site.sizeX = tag.getIntOr("sizeX", Settings.HOUSE_WIDTH);
        site.sizeZ = tag.getIntOr("sizeZ", Settings.HOUSE_DEPTH);
        site.villagerPos = readPos(tag, "lanternA");
        site.workstationPos = readPos(tag, "lanternB");
        site.signPos = readPos(tag, "lanternC");
        // The contains check only covers a missing key; a malformed UUID string makes
        // UUID.fromString throw, and the whole site fails to load.
        if (tag.contains("villager")) site.villagerUuid = UUID.fromString(tag.getStringOr("villager", ""));
        ListTag mobs = tag.getListOrEmpty("petMobs");
        for (int i = 0; i < mobs.size(); i++) site.petMobs.add(mobs.getStringOr(i, ""));
        ListTag pets = tag.getListOrEmpty("petUuids");
        // The same applies to pets: one unreadable UUID aborts reading the site.
        for (int i = 0; i < pets.size(); i++) site.petUuids.add(UUID.fromString(pets.getStringOr(i, "")));
        ListTag changes = tag.getListOrEmpty("changes");
        for (int i = 0; i < changes.size(); i++) {
            CompoundTag change = changes.getCompoundOrEmpty(i);
            // Changes are re-added in their saved order, so entries for the same block keep their
            // order.
            site.recordOriginalState(new BlockPos(change.getIntOr("x", 0), change.getIntOr("y", 0),
                    change.getIntOr("z", 0)), NbtUtils.readBlockState(blocks, change));
        }
        return site;
    }

    // --- ayudas de NBT compartidas con Village ---

    static void putPos(CompoundTag tag, String key, BlockPos pos) {
        if (pos == null) return;
        CompoundTag p = new CompoundTag();
        p.putInt("x", pos.getX());
        p.putInt("y", pos.getY());
        p.putInt("z", pos.getZ());
        tag.put(key, p);
    }

    static BlockPos readPos(CompoundTag tag, String key) {
        // A missing key reads back as null, matching putPos, which writes nothing for a null
        // position.
        if (!tag.contains(key)) return null;
        CompoundTag p = tag.getCompoundOrEmpty(key);
        return new BlockPos(p.getIntOr("x", 0), p.getIntOr("y", 0), p.getIntOr("z", 0));
    }

    /** Celdas empaquetadas (x en los 32 bits bajos, z en los altos) como pares x, z. */
    static ListTag cellsTag(Set<Long> cells) {
        ListTag list = new ListTag();
        for (long cell : cells) {
            // Set order is arbitrary, but each x is always followed by its own z.
            list.add(IntTag.valueOf(VillageRoadBuilder.unpackX(cell)));
            list.add(IntTag.valueOf(VillageRoadBuilder.unpackZ(cell)));
        }
        return list;
    }

    static void readCells(ListTag list, Set<Long> cells) {
        // The i + 1 bound skips a trailing odd element; an empty list adds nothing.
        for (int i = 0; i + 1 < list.size(); i += 2) {
            cells.add(VillageRoadBuilder.packPos(list.getIntOr(i, 0), list.getIntOr(i + 1, 0)));
        }
    }
}
