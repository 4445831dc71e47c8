package com.dornevik.livevillage;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Construcción de la aldea: posiciona la plantilla central según el estilo de
 * la aldea, encuentra huecos para casas, coloca cada casa como una plantilla
 * pre-diseñada (rotada mirando al centro) y anuncia la donación en el chat del
 * servidor.
 * Los bloques se colocan directamente y cada cambio se guarda en el
 * BuildingSite para poder deshacerlo al dar de baja una casa.
 */
public final class VillageBuilder {

    private VillageBuilder() {}

    /** flags de setBlock al construir. */
    private static final int UPDATE_FLAGS = 35;
    /** flags de setBlock al restaurar los bloques originales. */
    private static final int CLEAR_FLAGS = 51;

    /** Resuelve el nivel donde nació la aldea. */
    public static ServerLevel resolveLevel(MinecraftServer server, Village village) {
        // Identifier.parse throws on a malformed dimension id. That case and an unloaded or
        // unknown dimension both fall back to the overworld.
        try {
            ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, Identifier.parse(village.dimensionId)));
            return level != null ? level : server.overworld();
        } catch (Exception e) {
            return server.overworld();
        }
    }

    /** Coloca el bloque (las casas escriben a través de aquí para que queden registradas). */
    public static void placeBlock(ServerLevel level, BlockPos pos, BlockState state, BuildingSite site) {
        placeTrackedIfChanged(level, pos, state, site);
    }

    /**
     * Skips unchanged blocks so they add no undo entry. The original state is read and recorded
     * before setBlock overwrites it. A position may be recorded more than once, which
     * restoreHouseBlocks handles by replaying in reverse. A null site places the block untracked.
     */
    private static void placeTrackedIfChanged(ServerLevel level, BlockPos pos, BlockState state, BuildingSite site) {
        BlockState currentState = level.getBlockState(pos);
        if (currentState.equals(state)) {
            return;
        }

        if (site != null) {
            site.recordOriginalState(pos, currentState);
        }
        level.setBlock(pos, state, UPDATE_FLAGS);
    }

    /** Versión sin seguimiento, para el centro de la aldea (no se deshace). */
    private static void placeBlock(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, UPDATE_FLAGS);
    }

    /** Altura media del terreno en un área 5x5 alrededor del punto. */
    public static int averageSurfaceHeight(ServerLevel level, int x, int z) {
        return averageSurfaceHeightArea(level, x, z, 2, 2);
    }

    /** Altura media del terreno en un área (2*halfWidth+1)x(2*halfDepth+1) alrededor del punto. */
    public static int averageSurfaceHeightArea(ServerLevel level, int x, int z, int halfWidth, int halfDepth) {
        // The area must have non-negative half sizes. With a negative one the loops never run,
        // count stays 0, and the division gives NaN, which rounds to 0.
        long sum = 0;
        int count = 0;
        for (int dx = -halfWidth; dx <= halfWidth; dx++) {
            for (int dz = -halfDepth; dz <= halfDepth; dz++) {
                sum += findSurfaceY(level, x + dx, z + dz);
                count++;
            }
        }
        // Rounded mean, e.g. 25 columns (half sizes 2,2) summing to 1601 give 64.04, so 64.
        return (int) Math.round((double) sum / count);
    }

    /** Encuentra la superficie real del terreno (ignora árboles y vegetación). */
    public static int findSurfaceY(ServerLevel level, int x, int z) {
        // WORLD_SURFACE gives the first free block above the column, so the scan starts there and
        // walks down past foliage and trunks.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        int guard = 0;
        // At most 80 steps down. If no terrain block is found, the topmost non-air block is
        // returned even if it is foliage.
        while (guard++ < 80) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (isTerrainBlock(state)) {
                return y;
            }
            y--;
        }
        return level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
    }

    /**
     * Terrain excludes air, anything holding fluid (waterlogged blocks too), replaceable plants
     * and snow, leaves, logs, flowers and saplings.
     */
    private static boolean isTerrainBlock(BlockState state) {
        if (state.isAir()) return false;
        if (!state.getFluidState().isEmpty()) return false;
        if (state.canBeReplaced()) return false;
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)) return false;
        return true;
    }

    // ============================================================
    // =================   CENTRO DE LA ALDEA   ==================
    // ============================================================

    public static void buildCenter(ServerLevel level, Village village, BlockPos pos) {
        // A village without a skin uses the configured default style.
        StyleRegistry.StyleEntry style = StyleRegistry.find(
                village.skin == null ? Settings.STYLE : village.skin);
        StructureTemplates.TemplateInfo info =
                style == null ? null : StructureTemplates.getStructureInfo(level, style.templateName);
        StructureTemplate template = style == null ? null
                : StructureTemplates.getTemplate(level, style.templateName).orElse(null);

        // A missing style, template info or template all take the 9x9 flattened-plaza path. No
        // radius or waystone is set there.
        if (info == null || template == null) {
            // sin plantilla: terreno plano civilizado como respaldo
            flattenArea(level, pos);
            return;
        }

        // The box is centred with integer halves. A size of 11 spans x-5..x+5. An even size of 10
        // spans x-5..x+4, one block off centre.
        int sizeX = info.sizeX;
        int sizeZ = info.sizeZ;
        int sizeY = info.sizeY;

        // la plantilla queda centrada en X/Z sobre la posición dada, con el piso a su altura
        int minX = pos.getX() - sizeX / 2;
        int minZ = pos.getZ() - sizeZ / 2;
        int floorTopY = pos.getY();

        // Uses the smaller side, e.g. 11x15 gives a radius of 5.
        village.radius = Math.min(sizeX, sizeZ) / 2;

        // primero se limpia y aplana toda el área, guardando el terreno original
        BlockState airBlock = Blocks.AIR.defaultBlockState();
        BlockState dirtBlock = Settings.FILL_TYPE.defaultBlockState();
        // One entry per column, indexed dx * sizeZ + dz. The same layout is used when refilling
        // the floor.
        BlockState[] originalSurface = new BlockState[sizeX * sizeZ];

        for (int dx = 0; dx < sizeX; dx++) {
            for (int dz = 0; dz < sizeZ; dz++) {
                int x = minX + dx;
                int z = minZ + dz;
                // The surface is sampled before clearing, because clearing changes what
                // findSurfaceY would return.
                int surfaceY = findSurfaceY(level, x, z);
                originalSurface[dx * sizeZ + dz] = level.getBlockState(new BlockPos(x, surfaceY, z));

                // Clears sizeY + 7 blocks from the floor level up. The extra space above the
                // template removes overhanging trees and terrain.
                for (int y = 0; y <= sizeY + 6; y++) {
                    placeBlock(level, new BlockPos(x, floorTopY + y, z), airBlock);
                }

                int fillY = floorTopY - 1;
                int guard = 0;
                // Fills downward with at most 16 blocks and stops at the first solid, dry,
                // non-replaceable block. Water and plants in the way become fill, and deeper holes
                // stay partly open.
                while (guard++ < 16) {
                    BlockState existing = level.getBlockState(new BlockPos(x, fillY, z));
                    if (!existing.isAir() && existing.getFluidState().isEmpty() && !existing.canBeReplaced()) break;
                    placeBlock(level, new BlockPos(x, fillY, z), dirtBlock);
                    fillY--;
                }
            }
        }

        // se coloca la plantilla del centro en el área limpia (sin rotación)
        BlockPos templateOrigin = StructureTemplates.rotatedBlockPos(Rotation.NONE, sizeX, sizeZ, minX, floorTopY, minZ);
        // A null site means the centre is not recorded for undo.
        boolean placed = StructureTemplates.placeTemplateRecording(
                level, null, template, Rotation.NONE, templateOrigin,
                minX, floorTopY, minZ, sizeX, sizeY, sizeZ);

        // If placement fails, the area stays cleared and the plain plaza is built over it.
        if (!placed) {
            flattenArea(level, pos);
            return;
        }

        // donde el piso de la plantilla quedó vacío se repone el terreno original
        for (int dx = 0; dx < sizeX; dx++) {
            // Only empty or replaceable floor cells are refilled, with the surface sampled before
            // clearing. If that sample was missing or air, fill is used instead.
            for (int dz = 0; dz < sizeZ; dz++) {
                BlockPos floorPos = new BlockPos(minX + dx, floorTopY, minZ + dz);
                BlockState current = level.getBlockState(floorPos);
                if (current.isAir() || current.canBeReplaced()) {
                    BlockState original = originalSurface[dx * sizeZ + dz];
                    placeBlock(level, floorPos, (original == null || original.isAir()) ? dirtBlock : original);
                }
            }
        }

        StructureTemplates.clearContainersInArea(level, minX, floorTopY, minZ, sizeX, sizeY, sizeZ);

        // el marcador de esmeralda de la plantilla indica dónde va el waystone
        BlockPos emeraldPos = StructureTemplates.findBlockInArea(
                level, Settings.EMERALD_BLOCK_TYPE,
                minX, floorTopY, minZ, sizeX, sizeY, sizeZ);
        // Set even when no emerald marker exists, so a rebuilt centre without one leaves
        // waystonePos null.
        village.waystonePos = emeraldPos;

        if (emeraldPos != null) {
            Block waystoneBlock = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(Settings.WAYSTONE_BLOCK_ID))
                    .orElse(null);
            // The waystone block is used only if that id is registered. Otherwise a bell replaces
            // the marker.
            Block markerBlock = waystoneBlock != null ? waystoneBlock : Settings.BELL_TYPE;
            placeBlock(level, emeraldPos, markerBlock.defaultBlockState());
        }
    }

    /** Limpieza y aplanado del área (respaldo cuando no hay plantilla). */
    public static void flattenArea(ServerLevel level, BlockPos pos) {
        int floorY = pos.getY();
        BlockState stoneBlock = Settings.PATH_BLOCK_TYPE.defaultBlockState();
        BlockState airBlock = Blocks.AIR.defaultBlockState();
        BlockState dirtBlock = Settings.FILL_TYPE.defaultBlockState();

        // A fixed 9x9 area, none of it tracked. Only air directly under the floor is filled, one
        // block deep.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                int x = pos.getX() + dx;
                int z = pos.getZ() + dz;

                if (level.getBlockState(new BlockPos(x, floorY - 1, z)).isAir()) {
                    placeBlock(level, new BlockPos(x, floorY - 1, z), dirtBlock);
                }

                placeBlock(level, new BlockPos(x, floorY, z), stoneBlock);

                for (int y = 1; y <= 6; y++) {
                    placeBlock(level, new BlockPos(x, floorY + y, z), airBlock);
                }
            }
        }
    }

    // ============================================================
    // ==================   BUSCAR HUECO DE CASA   =================
    // ============================================================

    /** Devuelve una posición de huella 5x5 libre, seca y lejos de casas (o null). */
    public static BlockPos findHouseSpot(ServerLevel level, Village village) {
        // Half sizes 2,2 give a 5x5 footprint.
        return findHouseSpotWithin(level, village, 2, 2);
    }

    /**
     * Devuelve una posición libre, seca y lejos del centro para un contenedor de
     * (2*halfWidth+1)x(2*halfDepth+1) columnas, o null. Se prueban puntos al azar
     * en un anillo alrededor del centro; en agua no se construye.
     *
     * Devuelve el primer puesto válido. Cada 20 intentos fallidos aleja el anillo
     * de búsqueda para que el abanico siga creciendo a medida que se llena.
     */
    public static BlockPos findHouseSpotWithin(ServerLevel level, Village village, int halfWidth, int halfDepth) {
        RandomSource random = level.getRandom();
        int floorY = village.groundY;

        // distancias mínimas para no tocar el centro ni otras casas
        double houseReach = 2 * Math.max(halfWidth, halfDepth) + 5;
        // Euclidean distance of the farthest existing house from the centre.
        double maxOccupied = 0;
        for (BuildingSite other : village.houses) {
            double distance = Math.sqrt(
                    (other.centerX - village.centerX) * (double) (other.centerX - village.centerX)
                            + (other.centerZ - village.centerZ) * (double) (other.centerZ - village.centerZ));
            maxOccupied = Math.max(maxOccupied, distance);
        }
        // Starts the search near the outer edge of the built area. For example, the farthest house
        // at 40 with houseReach 9 (half size 2) gives 22. The floor of 14 keeps houses off the
        // plaza.
        double minRing = Math.max(14, maxOccupied - 2 * houseReach);

        // Each attempt draws a radius in [minRing, minRing + 5). After every 20 failures the band
        // moves out by 5, so the last 20 of the 500 attempts search 115 blocks beyond the start.
        for (int attempt = 1; attempt <= 500; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double ring = minRing + random.nextDouble() * 5;
            int candidateX = village.centerX + (int) Math.round(Math.cos(angle) * ring);
            int candidateZ = village.centerZ + (int) Math.round(Math.sin(angle) * ring);
            // Y is the village ground level. placeHouse works out the real floor height itself.
            BlockPos candidate = new BlockPos(candidateX, floorY, candidateZ);

            // The cheap check against the house list runs first, then world reads, then the cell
            // set.
            if (isFarFromHouses(village, candidate, Math.max(halfWidth, halfDepth))
                    && isAreaDry(level, candidateX, candidateZ, halfWidth, halfDepth)
                    && isAreaUnoccupied(village, candidateX, candidateZ, halfWidth, halfDepth)) {
                return candidate;
            }

            if (attempt % 20 == 0) {
                minRing += 5; // frente de búsqueda más lejos: abre puestos nuevos
            }
        }
        return null;
    }

    /** Comprueba que el área no caiga sobre agua. */
    private static boolean isAreaDry(ServerLevel level, int centerX, int centerZ, int halfWidth, int halfDepth) {
        for (int dx = -halfWidth; dx <= halfWidth; dx++) {
            for (int dz = -halfDepth; dz <= halfDepth; dz++) {
                if (isWaterAt(level, centerX + dx, centerZ + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** ¿Hay fluido en el bloque superior de la columna? */
    private static boolean isWaterAt(ServerLevel level, int x, int z) {
        // Only the top block of the column is checked. Ice or a solid block over water counts as
        // dry.
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        return !level.getBlockState(new BlockPos(x, surfaceY, z)).getFluidState().isEmpty();
    }

    /** Comprueba que el área (más un margen) no esté ocupada. */
    private static boolean isAreaUnoccupied(Village village, int centerX, int centerZ, int halfWidth, int halfDepth) {
        // The margin of 1 widens the check, e.g. to 7x7 cells for a 5x5 footprint.
        int margin = 1;
        for (int dx = -halfWidth - margin; dx <= halfWidth + margin; dx++) {
            for (int dz = -halfDepth - margin; dz <= halfDepth + margin; dz++) {
                // clave de celda: x en los 32 bits bajos, z en los altos
                long key = VillageRoadBuilder.packPos(centerX + dx, centerZ + dz);
                if (village.occupiedCells.contains(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** ¿Está el punto lo bastante lejos de las demás casas? */
    private static boolean isFarFromHouses(Village village, BlockPos pos, int halfSize) {
        for (BuildingSite other : village.houses) {
            // Chebyshev distance. The gap grows with both houses' sizes, e.g. halfSize 2 and reach
            // 2 need 9, so a house 8 blocks away on either axis rejects the spot.
            int distX = Math.abs(other.centerX - pos.getX());
            int distZ = Math.abs(other.centerZ - pos.getZ());
            int neededGap = halfSize + other.reach() + 5;
            if (Math.max(distX, distZ) < neededGap) {
                return false;
            }
        }
        return true;
    }

    // ============================================================
    // ===================   CONSTRUIR UNA CASA   =================
    // ============================================================

    /**
     * Construye la casa como una plantilla pre-diseñada (rotada mirando al centro),
     * nivelada y conectada al camino, y registra todo lo que coloca en el
     * BuildingSite para poder deshacerlo.
     */
    public static void placeHouse(ServerLevel level, Village village, BuildingSite site, BlockPos pos) {
        // Missing model data or template info falls back to the coded house.
        StyleRegistry.HouseTemplate houseTemplate = StyleRegistry.findModel(site.houseId);
        if (houseTemplate != null) {
            StructureTemplates.TemplateInfo info =
                    StructureTemplates.getStructureInfo(level, houseTemplate.structure);
            if (info != null) {
                placeHouseTemplate(level, village, site, pos, houseTemplate, info);
                return;
            }
        }
        placeFallbackHouse(level, village, site, pos); // si falta la plantilla
    }

    /** Casa hecha con una plantilla .nbt, rotada hacia el centro y nivelada. */
    private static void placeHouseTemplate(ServerLevel level, Village village, BuildingSite site,
                                           BlockPos pos, StyleRegistry.HouseTemplate houseTemplate,
                                           StructureTemplates.TemplateInfo info) {
        int centerX = pos.getX();
        int centerZ = pos.getZ();

        // el frente de la casa mira hacia el centro de la aldea
        Direction front = facingTowardCenter(village, centerX, centerZ);
        site.facing = front.getName();
        // Sizes are taken after rotation, so the box, the site extents and the clearing all use
        // the rotated footprint.
        Rotation rotation = StructureTemplates.rotationBetween(info.facing, front);
        int sizeX = StructureTemplates.rotatedSizeX(rotation, info.sizeX, info.sizeZ);
        int sizeZ = StructureTemplates.rotatedSizeZ(rotation, info.sizeX, info.sizeZ);
        int sizeY = info.sizeY;
        site.houseId = houseTemplate.id;
        site.sizeX = sizeX;
        site.sizeZ = sizeZ;

        int minX = centerX - sizeX / 2;
        int minZ = centerZ - sizeZ / 2;

        // punto exterior frente a la casa (hacia el centro): se ajusta con el
        // punto de pivote de la plantilla si lo tiene, o se toma de la caja
        int entranceX = centerX + front.getStepX() * (sizeX / 2 + 1);
        int entranceZ = centerZ + front.getStepZ() * (sizeZ / 2 + 1);
        // A negative frontX means the template has no pivot. With a pivot, only the cross-axis
        // coordinate comes from it. The distance along the facing axis stays one block outside the
        // box, e.g. sizeX 7 facing east puts the entrance at centerX + 4.
        if (info.frontX >= 0) {
            int[] doorSpot = StructureTemplates.rotatedPlacementXZ(rotation, minX, minZ,
                    info.sizeX, info.sizeZ, info.frontX, info.frontZ);
            if (front.getStepX() != 0) {
                entranceZ = doorSpot[1];
            } else {
                entranceX = doorSpot[0];
            }
        }
        // The footprint's average ground height, raised by up to 2 if the ground just outside the
        // entrance is higher.
        int yDesign = findGroundLevelNear(level, averageSurfaceHeightArea(level, centerX, centerZ, sizeX / 2, sizeZ / 2), entranceX, entranceZ, site.facing);
        int floorTopY = yDesign + houseTemplate.yOffset();

        // primero se limpia y aplana toda el área, guardando el terreno original
        BlockState airBlock = Blocks.AIR.defaultBlockState();
        BlockState dirtBlock = Settings.FILL_TYPE.defaultBlockState();
        BlockState[] originalSurface = new BlockState[sizeX * sizeZ];

        for (int dx = 0; dx < sizeX; dx++) {
            for (int dz = 0; dz < sizeZ; dz++) {
                int x = minX + dx;
                int z = minZ + dz;
                int surfaceY = findSurfaceY(level, x, z);
                originalSurface[dx * sizeZ + dz] = level.getBlockState(new BlockPos(x, surfaceY, z));

                for (int y = 0; y <= sizeY + 6; y++) {
                    placeTrackedIfChanged(level, new BlockPos(x, floorTopY + y, z), airBlock, site);
                }

                int fillY = floorTopY - 1;
                int guard = 0;
                while (guard++ < 16) {
                    BlockState existing = level.getBlockState(new BlockPos(x, fillY, z));
                    if (!existing.isAir() && existing.getFluidState().isEmpty() && !existing.canBeReplaced()) break;
                    placeTrackedIfChanged(level, new BlockPos(x, fillY, z), dirtBlock, site);
                    fillY--;
                }
            }
        }

        // The template is loaded after clearing. The fallback house reuses the same site, so the
        // clearing already recorded is still undone with it.
        StructureTemplate template = StructureTemplates.getTemplate(level, houseTemplate.structure).orElse(null);
        if (template == null) {
            placeFallbackHouse(level, village, site, pos);
            return;
        }

        // ---- colocar la plantilla de la casa ----
        BlockPos templateOrigin = StructureTemplates.rotatedBlockPos(rotation, info.sizeX, info.sizeZ, minX, floorTopY, minZ);
        boolean placed = StructureTemplates.placeTemplateRecording(
                level, site, template, rotation, templateOrigin,
                minX, floorTopY, minZ, sizeX, sizeY, sizeZ);

        if (!placed) {
            placeFallbackHouse(level, village, site, pos);
            return;
        }

        // sin desplazamiento vertical: donde el piso de la plantilla quedó vacío
        // se repone el terreno original
        if (houseTemplate.yOffset() == 0) {
            for (int dx = 0; dx < sizeX; dx++) {
                for (int dz = 0; dz < sizeZ; dz++) {
                    BlockPos floorPos = new BlockPos(minX + dx, floorTopY, minZ + dz);
                    BlockState current = level.getBlockState(floorPos);
                    if (current.isAir() || current.canBeReplaced()) {
                        BlockState original = originalSurface[dx * sizeZ + dz];
                        placeTrackedIfChanged(level, floorPos,
                                (original == null || original.isAir()) ? dirtBlock : original, site);
                    }
                }
            }
        }

        // Gold, emerald and lapis markers are located before they are turned to air. A template
        // lacking a marker leaves that position null.
        site.villagerPos = StructureTemplates.findBlockInArea(level, Settings.GOLD_BLOCK_TYPE, minX, floorTopY, minZ, sizeX, sizeY, sizeZ);
        site.workstationPos = StructureTemplates.findBlockInArea(level, Settings.EMERALD_BLOCK_TYPE, minX, floorTopY, minZ, sizeX, sizeY, sizeZ);
        site.signPos = StructureTemplates.findBlockInArea(level, Settings.LAPIS_BLOCK_TYPE, minX, floorTopY, minZ, sizeX, sizeY, sizeZ);
        if (site.villagerPos != null) placeTrackedIfChanged(level, site.villagerPos, airBlock, site);
        if (site.workstationPos != null) placeTrackedIfChanged(level, site.workstationPos, airBlock, site);
        if (site.signPos != null) placeTrackedIfChanged(level, site.signPos, airBlock, site);

        StructureTemplates.clearContainersInArea(level, minX, floorTopY, minZ, sizeX, sizeY, sizeZ);

        HouseFinisher.finish(level, site);

        // se enlaza la casa con el camino de la plaza
        VillageRoadBuilder.generateRoad(level, village, site, entranceX, entranceZ, yDesign, site.facing);
    }

    /** Hacia qué eje apunta la casa (hacia el centro de la aldea). */
    private static Direction facingTowardCenter(Village village, int centerX, int centerZ) {
        int toCenterX = village.centerX - centerX;
        int toCenterZ = village.centerZ - centerZ;
        // Ties go to the X axis. A house exactly on the centre faces east.
        if (Math.abs(toCenterX) >= Math.abs(toCenterZ)) {
            return toCenterX >= 0 ? Direction.EAST : Direction.WEST;
        }
        return toCenterZ >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Casa de respaldo, hecha a código, por si no se encuentra ninguna plantilla. */
    private static void placeFallbackHouse(ServerLevel level, Village village, BuildingSite site, BlockPos pos) {
        int centerX = pos.getX();
        int centerZ = pos.getZ();
        // La casa queda hacia el centro de la aldea
        int toCenterX = village.centerX - centerX;
        int toCenterZ = village.centerZ - centerZ;
        String facing;
        // Same rule as facingTowardCenter, kept as a string for the road and ground helpers.
        if (Math.abs(toCenterX) >= Math.abs(toCenterZ)) {
            facing = toCenterX >= 0 ? "east" : "west";
        } else {
            facing = toCenterZ >= 0 ? "south" : "north";
        }
        site.facing = facing;

        // The entrance is radius + 1 = 3 blocks out, just past the 5x5 walls.
        int entranceX = centerX;
        int entranceZ = centerZ;
        switch (facing) {
            case "east" -> entranceX = centerX + 3;
            case "west" -> entranceX = centerX - 3;
            case "south" -> entranceZ = centerZ + 3;
            default -> entranceZ = centerZ - 3;
        }

        // Starts from the spot's Y (the village ground level) instead of a footprint average.
        int floorY = findGroundLevelNear(level, pos.getY(), entranceX, entranceZ, facing);
        BlockState floor = Settings.STONE_BRICK_TYPE.defaultBlockState();
        BlockState wall  = Settings.OAK_PLANKS_TYPE.defaultBlockState();
        BlockState roof  = Settings.ROOF_TYPE.defaultBlockState();
        BlockState air   = Blocks.AIR.defaultBlockState();
        BlockState dirt  = Settings.FILL_TYPE.defaultBlockState();

        int radius = 2; // 5x5

        // despeje de vegetación y relleno del área limpia
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = centerX + dx;
                int z = centerZ + dz;
                for (int y = 1; y <= 6; y++) {
                    placeTrackedIfChanged(level, new BlockPos(x, floorY + y, z), air, site);
                }
                placeTrackedIfChanged(level, new BlockPos(x, floorY, z), floor, site);

                // relleno con tierra hacia abajo hasta tocar terreno sólido
                int fillY = floorY - 1;
                int guard = 0;
                while (guard++ < 16) {
                    BlockState existing = level.getBlockState(new BlockPos(x, fillY, z));
                    if (!existing.isAir() && existing.getFluidState().isEmpty() && !existing.canBeReplaced()) break;
                    placeTrackedIfChanged(level, new BlockPos(x, fillY, z), dirt, site);
                    fillY--;
                }
            }
        }
        // Paredes (3 alturas, la cara mirando al camino queda con entrada de 2 alturas)
        for (int y = 1; y <= 3; y++) {
            // Walls are 3 high. The middle block of the facing wall is left open on rows 1 and 2
            // as a door, and row 3 stays solid.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    boolean isWall = Math.abs(dx) == radius || Math.abs(dz) == radius;
                    if (!isWall) continue; // solo paredes perimetrales
                    boolean isFacing = (y <= 2) && isOnFacingEdge(facing, dx, dz, radius);
                    BlockState b = isFacing ? air : wall;
                    placeTrackedIfChanged(level, new BlockPos(centerX + dx, floorY + y, centerZ + dz), b, site);
                }
            }
        }
        // Techo plano
        for (int dx = -radius; dx <= radius; dx++) {
            // The roof at floorY + 4 covers the whole 5x5, including the wall tops.
            for (int dz = -radius; dz <= radius; dz++) {
                placeTrackedIfChanged(level, new BlockPos(centerX + dx, floorY + 3 + 1, centerZ + dz), roof, site);
            }
        }
        VillageRoadBuilder.generateRoad(level, village, site, entranceX, entranceZ, floorY, facing);
    }

    /**
     * Nivel de desplante para cimentar una casa: mira la superficie dos y tres
     * pasos más allá de la entrada hacia fuera, ignorando columnas con agua. Si
     * el terreno allí es más alto, sube la casa como mucho dos bloques.
     */
    private static int findGroundLevelNear(ServerLevel level, int designY, int entranceX, int entranceZ, String facing) {
        // Any facing other than east, west or south is treated as north.
        int dirX = 0;
        int dirZ = 0;
        switch (facing) {
            case "east" -> dirX = 1;
            case "west" -> dirX = -1;
            case "south" -> dirZ = 1;
            default -> dirZ = -1;
        }

        // Samples 2 and 3 blocks past the entrance. Water columns are skipped, and if both are
        // water the design height is kept.
        int highest = Integer.MIN_VALUE;
        for (int ahead = 2; ahead <= 3; ahead++) {
            int x = entranceX + dirX * ahead;
            int z = entranceZ + dirZ * ahead;
            if (isWaterAt(level, x, z)) continue;

            highest = Math.max(highest, findSurfaceY(level, x, z));
        }

        if (highest == Integer.MIN_VALUE || highest <= designY) {
            return designY;
        }

        // Never lowers the house and raises it by at most 2, e.g. design 64 with ground at 67
        // gives 66.
        return Math.min(highest, designY + 2);
    }

    /**
     * Unrecognised facings are treated as north, matching findGroundLevelNear.
     */
    private static boolean isOnFacingEdge(String facing, int dx, int dz, int radius) {
        return switch (facing) {
            case "east" -> dx == radius && dz == 0;
            case "west" -> dx == -radius && dz == 0;
            case "south" -> dz == radius && dx == 0;
            default -> dz == -radius && dx == 0;
        };
    }

    /**
     * Deshace todo lo que una casa colocó en el mundo: restaura los bloques
     * originales y libera las celdas de las posiciones cambiadas fuera de la
     * huella de la casa.
     */
    public static void removeHouseBlocks(ServerLevel level, Village village, BuildingSite site) {
        int sizeX = site.extentX();
        int sizeZ = site.extentZ();

        // primero se liberan las celdas en memoria, antes del setBlock masivo
        for (BlockPos pos : site.changedPositions) {
            // Positions within extentX/extentZ of the centre on both axes keep their cells.
            // Anything farther out, such as road blocks, is freed from all six cell sets.
            boolean insideFootprint = Math.abs(pos.getX() - site.centerX) <= sizeX
                    && Math.abs(pos.getZ() - site.centerZ) <= sizeZ;
            if (!insideFootprint) {
                long key = VillageRoadBuilder.packPos(pos.getX(), pos.getZ());
                village.occupiedCells.remove(key);
                village.placedCells.remove(key);
                village.reservedCells.remove(key);
                village.roadTiles.remove(key);
                village.reservedTiles.remove(key);
                village.templateTiles.remove(key);
            }
        }

        // Must come after the loop above, because restoring clears changedPositions.
        restoreHouseBlocks(level, site);
    }

    /** Devuelve al mundo todos los bloques que una casa cambió. */
    public static void restoreHouseBlocks(ServerLevel level, BuildingSite site) {
        // se recorren al revés: así queda el estado original aunque una
        // posición se haya cambiado varias veces
        for (int i = site.changedPositions.size() - 1; i >= 0; i--) {
            // The first record for a position holds its true original, so replaying newest to
            // oldest ends on it. For example, grass recorded when cleared to air, then air
            // recorded when the template put stone there: restoring sets air, then grass.
            level.setBlock(site.changedPositions.get(i), site.originalStates.get(i), CLEAR_FLAGS);
        }
        // Emptied, so a second call changes nothing.
        site.changedPositions.clear();
        site.originalStates.clear();
    }

    /** Anuncio de la donación en el chat de todo el servidor. */
    public static void broadcastNewHouse(MinecraftServer server, Village village, BuildingSite site, int houseCount) {
        MutableComponent message = Component.literal("★ ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("¡Nueva casa en ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(village.name).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal("! Donada por ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(site.donor).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .append(Component.literal(" (casa #" + houseCount + ") ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("★").withStyle(ChatFormatting.YELLOW));

        // Se envía a todos los jugadores conectados.
        server.getPlayerList().broadcastSystemMessage(message, false);
    }
}
