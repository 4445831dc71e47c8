// Stand-in for Minecraft's ServerLevel: a flat world (bedrock -64, stone, dirt 60-62, grass 63) with the changed blocks
// kept sparse over it, block entities, entities, day time, chunks loaded near players or forced; saved in region.dat.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Keeps only the differences from the flat layers in changedBlocks, so setting a block back to its
 * generated state drops the entry. columnTops remembers the highest block ever set in each column
 * and only grows, which gives getHeight its starting point. Block entities follow changes of block
 * type, entities are kept by UUID, and region.dat stores blocks, entities and forced chunks.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;
    private static final int GROUND_Y = 63;
    private static final int VIEW_CHUNKS = 8;
    private final MinecraftServer server;
    private final Path regionFile;
    private final DimensionDataStorage dataStorage;
    private final StructureTemplateManager structureManager;
    private final RandomSource random = RandomSource.create();
    private final Map<BlockPos, BlockState> changedBlocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<Long> forcedChunks = new HashSet<>();
    private long dayTime;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        regionFile = root.resolve("region.dat");
        dataStorage = new DimensionDataStorage(root.resolve("data"));
        structureManager = new StructureTemplateManager(server.getWorldPath(LevelResource.GENERATED_DIR));
        if (Files.isRegularFile(regionFile)) {
            try {
                load(NbtIo.readCompressed(regionFile, NbtAccounter.unlimitedHeap()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + regionFile, e);
            }
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public RandomSource getRandom() {
        return random;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    // ---- blocks ----

    private static BlockState generated(int y) {
        return (y == MIN_Y ? Blocks.BEDROCK : y < 60 ? Blocks.STONE : y < GROUND_Y ? Blocks.DIRT
                : y == GROUND_Y ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        // Outside the height range this gives plain air, where Minecraft gives void air.
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) return Blocks.AIR.defaultBlockState();
        BlockState changed = changedBlocks.get(pos);
        return changed != null ? changed : generated(pos.getY());
    }

    // Flags (neighbour updates, client sync) mean nothing here. A new block type brings its own block entity.
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) return false;
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.equals(generated(pos.getY()))) {
            changedBlocks.remove(pos);
        } else {
            changedBlocks.put(pos, state);
            columnTops.merge(pack(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            BlockEntity blockEntity = state.getBlock().newBlockEntity();
            if (blockEntity != null) blockEntities.put(pos, blockEntity);
        }
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * The heightmap type is ignored and any non-air block counts, where Minecraft's types differ
     * over leaves, fluids and blocks that don't stop motion. After a block is set at y 70, the
     * scan starts at 70 and returns 71.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = Math.max(GROUND_Y, columnTops.getOrDefault(pack(x, z), MIN_Y)); y >= MIN_Y; y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return MIN_Y;
    }

    // ---- chunks ----

    private static long pack(int x, int z) {
        return x & 0xffffffffL | (z & 0xffffffffL) << 32;
    }

    // Loaded: within 8 chunks of an online player, or forced.
    public boolean hasChunkAt(BlockPos pos) {
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        if (forcedChunks.contains(pack(chunkX, chunkZ))) return true;
        for (ServerPlayer player : players()) {
            BlockPos at = player.blockPosition();
            if (Math.max(Math.abs((at.getX() >> 4) - chunkX), Math.abs((at.getZ() >> 4) - chunkZ)) <= VIEW_CHUNKS) return true;
        }
        return false;
    }

    // True when the chunk's forced state changed.
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long chunk = pack(chunkX, chunkZ);
        return forced ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }

    // ---- entities (those in unloaded chunks exist and are saved, but are not seen) ----

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers();
    }

    public boolean addFreshEntity(Entity entity) {
        Entity present = entities.get(entity.getUUID());
        if (entity.isRemoved() || present != null && !present.isRemoved()) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }

    private boolean isSeen(Entity entity) {
        return !entity.isRemoved() && hasChunkAt(entity.blockPosition());
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        return entity != null && isSeen(entity) ? entity : null;
    }

    public Iterable<Entity> getAllEntities() {
        return entities.values().stream().filter(this::isSeen).toList();
    }

    // ---- time ----

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * Only the time of day decides here, with none of the darkening from rain or thunder that
     * Minecraft adds.
     */
    public boolean isDarkOutside() {
        long time = Math.floorMod(dayTime, 24000L);
        return time >= 13000 && time < 23000;
    }

    /**
     * Entities never tick here; a tick only advances the clock by one and drops discarded
     * entities.
     */
    public void tick() {
        dayTime++;
        entities.values().removeIf(Entity::isRemoved);
    }

    // ---- region.dat ----

    public void save() {
        // Everything goes into one compressed NBT file rather than Minecraft's per-chunk region
        // files, and players are left out.
        CompoundTag root = NbtUtils.addCurrentDataVersion(new CompoundTag());
        root.putLong("DayTime", dayTime);
        ListTag blocks = new ListTag();
        changedBlocks.forEach((pos, state) -> {
            CompoundTag block = NbtUtils.writeBlockState(state);
            block.putInt("x", pos.getX());
            block.putInt("y", pos.getY());
            block.putInt("z", pos.getZ());
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity != null) block.put("BlockEntity", blockEntity.saveWithoutMetadata());
            blocks.add(block);
        });
        root.put("Blocks", blocks);
        ListTag entityList = new ListTag();
        for (Entity entity : entities.values()) {
            if (entity.isRemoved() || entity instanceof ServerPlayer) continue;
            CompoundTag tag = new CompoundTag();
            tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            entityList.add(entity.saveWithoutId(tag));
        }
        root.put("Entities", entityList);
        ListTag forced = new ListTag();
        for (long chunk : forcedChunks) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("x", (int) chunk);
            tag.putInt("z", (int) (chunk >>> 32));
            forced.add(tag);
        }
        root.put("ForcedChunks", forced);
        try {
            Files.createDirectories(regionFile.getParent());
            NbtIo.writeCompressed(root, regionFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + regionFile, e);
        }
        dataStorage.saveAll();
    }

    private void load(CompoundTag root) {
        dayTime = root.getLongOr("DayTime", 0);
        ListTag blocks = root.getListOrEmpty("Blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompoundOrEmpty(i);
            BlockPos pos = new BlockPos(block.getIntOr("x", 0), block.getIntOr("y", 0), block.getIntOr("z", 0));
            setBlock(pos, NbtUtils.readBlockState(BuiltInRegistries.BLOCK, block), 0);
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity != null) blockEntity.loadWithComponents(block.getCompoundOrEmpty("BlockEntity"));
        }
        ListTag entityList = root.getListOrEmpty("Entities");
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag tag = entityList.getCompoundOrEmpty(i);
            Entity entity = EntityType.byString(tag.getStringOr("id", "")).map(t -> (Entity) t.create(this, EntitySpawnReason.LOAD)).orElse(null);
            if (entity == null) continue;
            entity.load(tag);
            addFreshEntity(entity);
        }
        ListTag forced = root.getListOrEmpty("ForcedChunks");
        for (int i = 0; i < forced.size(); i++) {
            setChunkForced(forced.getCompoundOrEmpty(i).getIntOr("x", 0), forced.getCompoundOrEmpty(i).getIntOr("z", 0), true);
        }
    }
}
