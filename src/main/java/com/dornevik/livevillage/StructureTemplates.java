/*
 * Loads structure templates, first from the world's structure manager and otherwise from `.nbt`
 * files bundled under `/structures/` in the mod's resources, and derives placement data from their
 * saved NBT. `getStructureInfo` reads the template's size, palette and block list to find which
 * marker blocks appear, which way the building faces (from its doors, else from a lapis block), a
 * ground anchor and a lantern-based front direction. The rotation helpers turn that data into
 * world coordinates for a chosen `Rotation`, and the area helpers snapshot, place, search and
 * empty a box of blocks. Three static maps, keyed by the identifier's string form, are shared by
 * every level until `clearCaches` empties them.
 */
package com.dornevik.livevillage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class StructureTemplates {
    private StructureTemplates() {
    }

    /**
     * Placement data for one template, in the template's own unrotated local coordinates. `facing`
     * and `frontFacing` may be null, and `frontX`/`frontZ` are -1 when no door was found.
     */
    public static final class TemplateInfo {
        public final int sizeX;
        public final int sizeY;
        public final int sizeZ;
        public final Direction facing;
        public final boolean hasGold;
        public final boolean hasEmerald;
        public final boolean hasLapis;
        public final int anchorX;
        public final int anchorZ;
        public final Direction frontFacing;
        public final int frontX;
        public final int frontZ;

        TemplateInfo(int sizeX, int sizeY, int sizeZ, Direction facing, boolean hasGold,
                     boolean hasEmerald, boolean hasLapis, int anchorX, int anchorZ,
                     Direction frontFacing, int frontX, int frontZ) {
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.facing = facing;
            this.hasGold = hasGold;
            this.hasEmerald = hasEmerald;
            this.hasLapis = hasLapis;
            this.anchorX = anchorX;
            this.anchorZ = anchorZ;
            this.frontFacing = frontFacing;
            this.frontX = frontX;
            this.frontZ = frontZ;
        }

        /**
         * True only when both horizontal sizes are odd, so that a single middle column exists; for
         * example, 5 by 7 has middle column (2, 3), while 4 by 5 has none.
         */
        public boolean isCentered() {
            return this.sizeX % 2 == 1 && this.sizeZ % 2 == 1;
        }
    }

    /**
     * Holds computed `TemplateInfo`s only; null results are never stored, so a template that
     * cannot be found or has no size is looked up again on every call.
     */
    private static final Map<String, TemplateInfo> infoCache = new HashMap<>();
    /**
     * Templates read from the mod's resources; templates served by the world's structure manager
     * are not stored here.
     */
    private static final Map<String, StructureTemplate> templateCache = new HashMap<>();
    /**
     * Jar lookups that found no file or failed to parse, so they return null at once until
     * `clearCaches` runs.
     */
    private static final Set<String> missingIds = new HashSet<>();
    public static final String SOURCE_WORLD_DATAPACK = "mundo/datapack";
    public static final String SOURCE_MOD_JAR = "jar del mod";
    public static final String SOURCE_NOT_FOUND = "no encontrada";

    /**
     * The world copy wins over the bundled one, so a datapack can replace a bundled template with
     * the same identifier.
     */
    public static Optional<StructureTemplate> getTemplate(ServerLevel level, Identifier identifier) {
        Optional<StructureTemplate> fromWorld = level.getStructureManager().get(identifier);
        return fromWorld.isPresent() ? fromWorld : Optional.ofNullable(loadTemplateFromJar(level, identifier));
    }

    /**
     * Checks sources in the same order as `getTemplate`. As a side effect it may load a jar
     * template into `templateCache`.
     */
    public static String getTemplateSource(ServerLevel level, Identifier identifier) {
        if (level.getStructureManager().get(identifier).isPresent()) {
            return SOURCE_WORLD_DATAPACK;
        } else {
            return loadTemplateFromJar(level, identifier) != null ? SOURCE_MOD_JAR : SOURCE_NOT_FOUND;
        }
    }

    // Loads a bundled .nbt template from the mod's resources; failures are remembered so they are not retried
    private static StructureTemplate loadTemplateFromJar(ServerLevel level, Identifier identifier) {
        String key = identifier.toString();
        StructureTemplate cached = templateCache.get(key);
        if (cached != null) {
            return cached;
        } else if (missingIds.contains(key)) {
            return null;
        } else {
            // For an identifier `example:hut`, this builds `/structures/example/hut.nbt`.
            String path = "/structures/" + identifier.getNamespace() + "/" + identifier.getPath() + ".nbt";

            try (InputStream stream = StructureTemplates.class.getResourceAsStream(path)) {
                if (stream == null) {
                    missingIds.add(key);
                    return null;
                }

                // The unlimited heap accounter puts no size limit on the NBT read.
                CompoundTag data = NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
                StructureTemplate template = new StructureTemplate();
                template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), data);
                templateCache.put(key, template);
                return template;
            } catch (Exception e) {
                missingIds.add(key);
                return null;
            }
        }
    }

    public static TemplateInfo getStructureInfo(ServerLevel level, Identifier identifier) {
        TemplateInfo cached = infoCache.get(identifier.toString());
        if (cached != null) {
            return cached;
        } else {
            Optional<StructureTemplate> loaded = getTemplate(level, identifier);
            if (loaded.isEmpty()) {
                return null;
            } else {
                StructureTemplate template = loaded.get();
                // The template is saved back to NBT so that the raw `size`, `palette` and `blocks`
                // lists can be inspected directly.
                CompoundTag data = template.save(new CompoundTag());
                ListTag sizeTag = data.getListOrEmpty("size");
                // Without all three dimensions the template is not usable here, and this null
                // result is not cached.
                if (sizeTag.size() < 3) {
                    return null;
                } else {
                    int sizeX = sizeTag.getIntOr(0, 0);
                    int sizeY = sizeTag.getIntOr(1, 0);
                    int sizeZ = sizeTag.getIntOr(2, 0);
                    String goldId = blockId(Settings.GOLD_BLOCK_TYPE);
                    String emeraldId = blockId(Settings.EMERALD_BLOCK_TYPE);
                    String lapisId = blockId(Settings.LAPIS_BLOCK_TYPE);
                    ListTag palette = data.getListOrEmpty("palette");
                    int paletteSize = palette.size();
                    int goldIndex = -1;
                    int emeraldIndex = -1;
                    int lapisIndex = -1;
                    // Indexed by palette entry: holds the door's `facing` for lower door halves
                    // and stays null for everything else.
                    Direction[] doorFacings = new Direction[paletteSize];

                    // If several palette entries share a marker block's name, for example in
                    // different states, the last one's index is kept. The `has...` flags count a
                    // marker that sits in the palette even if no block uses it.
                    for (int i = 0; i < paletteSize; i++) {
                        CompoundTag entry = palette.getCompoundOrEmpty(i);
                        String name = entry.getStringOr("Name", "");
                        if (name.equals(goldId)) {
                            goldIndex = i;
                        } else if (name.equals(emeraldId)) {
                            emeraldIndex = i;
                        } else if (name.equals(lapisId)) {
                            lapisIndex = i;
                        }

                        // Only the lower half of a door carries the facing that counts
                        if (name.endsWith("_door")) {
                            CompoundTag properties = entry.getCompoundOrEmpty("Properties");
                            if ("lower".equals(properties.getStringOr("half", ""))) {
                                doorFacings[i] = parseFacing(properties.getStringOr("facing", ""));
                            }
                        }
                    }

                    int lanternIndex = -1;

                    // Only the first palette entry named exactly `minecraft:lantern` is matched,
                    // so lanterns stored under later palette entries are not found.
                    for (int i = 0; i < paletteSize; i++) {
                        if (palette.getCompoundOrEmpty(i).getStringOr("Name", "").equals("minecraft:lantern")) {
                            lanternIndex = i;
                            break;
                        }
                    }

                    // This is the midpoint in block coordinates: size 5 gives 2.0, and size 4
                    // gives 1.5.
                    double centerX = (sizeX - 1) / 2.0;
                    double centerZ = (sizeZ - 1) / 2.0;
                    ListTag blocks = data.getListOrEmpty("blocks");
                    Direction bestFacing = null;
                    double bestScore = Double.NEGATIVE_INFINITY;
                    int[] lapisPos = null;
                    int[] doorPos = null;
                    int[] lanternPos = null;
                    int[] anchorPos = null;

                    for (int i = 0; i < blocks.size(); i++) {
                        CompoundTag block = blocks.getCompoundOrEmpty(i);
                        // A block with no `state` tag counts as palette entry 0.
                        int stateIndex = block.getIntOr("state", 0);
                        ListTag posTag = block.getListOrEmpty("pos");
                        if (posTag.size() >= 3) {
                            int localX = posTag.getIntOr(0, 0);
                            int localY = posTag.getIntOr(1, 0);
                            int localZ = posTag.getIntOr(2, 0);
                            if (stateIndex == lanternIndex && lanternPos == null) {
                                lanternPos = new int[]{localX, localZ};
                            }

                            // The anchor is the first non-air block at y 0 in block-list order.
                            // Only `minecraft:air` is excluded here, and both anchor fields fall
                            // back to 0 when nothing qualifies.
                            if (localY == 0 && anchorPos == null && stateIndex >= 0 && stateIndex < paletteSize) {
                                String stateName = palette.getCompoundOrEmpty(stateIndex).getStringOr("Name", "");
                                if (!stateName.equals("minecraft:air")) {
                                    anchorPos = new int[]{localX, localZ};
                                }
                            }

                            if (stateIndex == lapisIndex && lapisPos == null) {
                                lapisPos = new int[]{localX, localZ};
                            }

                            // The door furthest out along its outward direction decides the facing
                            if (stateIndex >= 0 && stateIndex < paletteSize && doorFacings[stateIndex] != null) {
                                // The door's `facing` is reversed, and the score is the door's
                                // offset from the centre projected onto that direction. In a 5 by
                                // 5 template with centre (2, 2), a door at (2, 4) whose reversed
                                // facing is SOUTH scores (4 - 2) * 1 = 2. The strict comparison
                                // keeps the earliest door on a tie.
                                Direction facing = doorFacings[stateIndex].getOpposite();
                                double score = (localX - centerX) * facing.getStepX()
                                        + (localZ - centerZ) * facing.getStepZ();
                                if (score > bestScore) {
                                    bestScore = score;
                                    bestFacing = facing;
                                    doorPos = new int[]{localX, localZ};
                                }
                            }
                        }
                    }

                    // This fallback is used only when no lower door half was found. The direction
                    // from the centre to the first lapis block is taken along its larger axis, and
                    // a tie goes to east/west. With centre (2, 2) and lapis at (0, 3), dx is -2
                    // and dz is 1, so the result is WEST.
                    if (bestFacing == null && lapisPos != null) {
                        double dx = lapisPos[0] - centerX;
                        double dz = lapisPos[1] - centerZ;
                        if (Math.abs(dx) >= Math.abs(dz)) {
                            bestFacing = dx >= 0 ? Direction.EAST : Direction.WEST;
                        } else {
                            bestFacing = dz >= 0 ? Direction.SOUTH : Direction.NORTH;
                        }
                    }

                    int anchorX = anchorPos != null ? anchorPos[0] : 0;
                    int anchorZ = anchorPos != null ? anchorPos[1] : 0;
                    Direction frontFacing = null;
                    // The front is the direction from the anchor to the first lantern along the
                    // larger axis, with x winning ties. It stays null when the two positions
                    // coincide or either is missing. For example, anchor (0, 0) and lantern (1, 3)
                    // give SOUTH.
                    if (anchorPos != null && lanternPos != null) {
                        int deltaX = lanternPos[0] - anchorPos[0];
                        int deltaZ = lanternPos[1] - anchorPos[1];
                        if (Math.abs(deltaX) >= Math.abs(deltaZ) && deltaX != 0) {
                            frontFacing = deltaX > 0 ? Direction.EAST : Direction.WEST;
                        } else if (deltaZ != 0) {
                            frontFacing = deltaZ > 0 ? Direction.SOUTH : Direction.NORTH;
                        }
                    }

                    TemplateInfo info = new TemplateInfo(
                            sizeX, sizeY, sizeZ, bestFacing, goldIndex >= 0, emeraldIndex >= 0, lapisIndex >= 0,
                            anchorX, anchorZ, frontFacing,
                            doorPos != null ? doorPos[0] : -1,
                            doorPos != null ? doorPos[1] : -1);
                    infoCache.put(identifier.toString(), info);
                    return info;
                }
            }
        }
    }

    private static String blockId(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    private static Direction parseFacing(String name) {
        switch (name) {
            case "north":
                return Direction.NORTH;
            case "south":
                return Direction.SOUTH;
            case "east":
                return Direction.EAST;
            case "west":
                return Direction.WEST;
            default:
                return null;
        }
    }

    public static void clearCaches() {
        infoCache.clear();
        templateCache.clear();
        missingIds.clear();
    }

    /**
     * Uses the horizontal data values (SOUTH 0, WEST 1, NORTH 2, EAST 3), where each +1 step is a
     * clockwise quarter turn. Java's `%` can return a negative number, hence the +4. For EAST to
     * SOUTH, (0 - 3) % 4 = -3, which becomes 1, giving CLOCKWISE_90. A null argument yields NONE.
     */
    public static Rotation rotationBetween(Direction from, Direction to) {
        if (from != null && to != null) {
            int steps = (to.get2DDataValue() - from.get2DDataValue()) % 4;
            if (steps < 0) {
                steps += 4;
            }

            switch (steps) {
                case 1:
                    return Rotation.CLOCKWISE_90;
                case 2:
                    return Rotation.CLOCKWISE_180;
                case 3:
                    return Rotation.COUNTERCLOCKWISE_90;
                default:
                    return Rotation.NONE;
            }
        } else {
            return Rotation.NONE;
        }
    }

    /**
     * Rotates an offset about the origin in the same sense as `Rotation`; with CLOCKWISE_90, (2,
     * 0) becomes (0, 2), turning east into south.
     */
    public static int[] rotatePoint(int x, int z, Rotation rotation) {
        if (rotation == Rotation.CLOCKWISE_90) {
            return new int[]{-z, x};
        } else if (rotation == Rotation.CLOCKWISE_180) {
            return new int[]{-x, -z};
        } else {
            return rotation == Rotation.COUNTERCLOCKWISE_90 ? new int[]{z, -x} : new int[]{x, z};
        }
    }

    /**
     * Gives the minimum x of the rotated footprint, measured from the placement position. Relative
     * to the position, CLOCKWISE_90 spreads the footprint over x from -(sizeZ - 1) to 0, and
     * CLOCKWISE_180 over -(sizeX - 1) to 0.
     */
    private static int originOffsetX(Rotation rotation, int sizeX, int sizeZ) {
        if (rotation == Rotation.CLOCKWISE_90) {
            return -(sizeZ - 1);
        } else {
            return rotation == Rotation.CLOCKWISE_180 ? -(sizeX - 1) : 0;
        }
    }

    /**
     * Gives the minimum z of the rotated footprint in the same way: CLOCKWISE_180 spans -(sizeZ -
     * 1) to 0, and COUNTERCLOCKWISE_90 spans -(sizeX - 1) to 0.
     */
    private static int originOffsetZ(Rotation rotation, int sizeX, int sizeZ) {
        if (rotation == Rotation.CLOCKWISE_180) {
            return -(sizeZ - 1);
        } else {
            return rotation == Rotation.COUNTERCLOCKWISE_90 ? -(sizeX - 1) : 0;
        }
    }

    /**
     * Converts a placement position x into the footprint's minimum x; `rotatedBlockPos` does the
     * reverse.
     */
    public static int rotatedX(Rotation rotation, int sizeX, int sizeZ, int x) {
        return x + originOffsetX(rotation, sizeX, sizeZ);
    }

    public static int rotatedZ(Rotation rotation, int sizeX, int sizeZ, int z) {
        return z + originOffsetZ(rotation, sizeX, sizeZ);
    }

    /**
     * A quarter turn swaps width and depth; NONE and CLOCKWISE_180 keep them.
     */
    public static int rotatedSizeX(Rotation rotation, int sizeX, int sizeZ) {
        return isQuarterTurn(rotation) ? sizeZ : sizeX;
    }

    public static int rotatedSizeZ(Rotation rotation, int sizeX, int sizeZ) {
        return isQuarterTurn(rotation) ? sizeX : sizeZ;
    }

    private static boolean isQuarterTurn(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
    }

    /**
     * Converts the desired minimum corner of the rotated footprint into the position to pass to
     * `placeInWorld`. With CLOCKWISE_90, sizeX 5 and sizeZ 3, corner (100, 200) becomes (102,
     * 200).
     */
    public static BlockPos rotatedBlockPos(Rotation rotation, int sizeX, int sizeZ, int x, int y, int z) {
        return new BlockPos(
                x - originOffsetX(rotation, sizeX, sizeZ),
                y,
                z - originOffsetZ(rotation, sizeX, sizeZ));
    }

    /**
     * Returns the world x and z of a local template point when `anchorX`/`anchorZ` is taken as the
     * rotated footprint's minimum corner. Continuing the case above, local (4, 2) rotates to (-2,
     * 4) and lands at (100, 204).
     */
    public static int[] rotatedPlacementXZ(Rotation rotation, int anchorX, int anchorZ,
                                           int sizeX, int sizeZ, int localX, int localZ) {
        BlockPos anchored = rotatedBlockPos(rotation, sizeX, sizeZ, anchorX, 0, anchorZ);
        int[] rotated = rotatePoint(localX, localZ, rotation);
        return new int[]{anchored.getX() + rotated[0], anchored.getZ() + rotated[1]};
    }

    // Places the template and reports every block in the area that changed, with its previous state
    public static boolean placeTemplateRecording(ServerLevel level, BuildingSite site, StructureTemplate template,
                                                 Rotation rotation, BlockPos placePos, int originX, int originY,
                                                 int originZ, int sizeX, int sizeY, int sizeZ) {
        // The origin and size describe the world box to snapshot, which should cover the rotated
        // footprint. Changes outside that box are not reported.
        BlockState[] before = new BlockState[sizeX * sizeY * sizeZ];

        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    BlockPos pos = new BlockPos(originX + x, originY + y, originZ + z);
                    // The index is flattened in x, y, z order; with sizeY 4 and sizeZ 3, cell (1,
                    // 2, 0) maps to (1 * 4 + 2) * 3 + 0 = 18.
                    before[(x * sizeY + y) * sizeZ + z] = level.getBlockState(pos);
                }
            }
        }

        // Entities in the template are ignored. The final argument is the block-update flag value
        // handed to the game, and the method returns `placeInWorld`'s own result.
        boolean result = template.placeInWorld(level, placePos, placePos,
                new StructurePlaceSettings().setRotation(rotation).setMirror(Mirror.NONE).setIgnoreEntities(true),
                level.getRandom(), 2);

        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    BlockPos pos = new BlockPos(originX + x, originY + y, originZ + z);
                    BlockState old = before[(x * sizeY + y) * sizeZ + z];
                    // When `site` is null, the snapshot is still taken but nothing is recorded. A
                    // position that ends up with an equal state is not recorded.
                    if (site != null && !old.equals(level.getBlockState(pos))) {
                        site.recordOriginalState(pos, old);
                    }
                }
            }
        }

        return result;
    }

    public static BlockPos findBlockInArea(ServerLevel level, Block target, int originX, int originY,
                                           int originZ, int sizeX, int sizeY, int sizeZ) {
        // Y is the outer loop, so the first match found is in the lowest layer that holds the
        // target. The method returns null if no block matches.
        for (int y = 0; y < sizeY; y++) {
            for (int x = 0; x < sizeX; x++) {
                for (int z = 0; z < sizeZ; z++) {
                    BlockPos pos = new BlockPos(originX + x, originY + y, originZ + z);
                    if (level.getBlockState(pos).is(target)) {
                        return pos;
                    }
                }
            }
        }

        return null;
    }

    public static int clearContainersInArea(ServerLevel level, int originX, int originY, int originZ,
                                            int sizeX, int sizeY, int sizeZ) {
        int cleared = 0;

        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    BlockEntity blockEntity = level.getBlockEntity(new BlockPos(originX + x, originY + y, originZ + z));
                    // Only block entities that implement `Container` are emptied and counted, and
                    // `setChanged` marks each one as modified. The return value is the number of
                    // containers cleared, not the number of items removed.
                    if (blockEntity instanceof Container container) {
                        container.clearContent();
                        blockEntity.setChanged();
                        cleared++;
                    }
                }
            }
        }

        return cleared;
    }
}
