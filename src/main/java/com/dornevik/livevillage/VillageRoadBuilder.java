/*
 * Lays a road from a building site back to a village's road network in a server world, and adds
 * side lanterns and style structures along it. generateRoad first makes sure the four exit roads
 * exist, then returns early if a road tile is already near the target. Otherwise it runs an A*
 * search from the target to any existing road tile, straightens the result and lays blocks that
 * follow the terrain at a gentle slope. Lanterns and templates are then placed beside the new
 * tiles. The Village's roadTiles, reservedTiles and templateTiles sets are both read here (for
 * blocking and cost) and added to as things are built, so each later road or decoration avoids the
 * earlier ones, and every block change goes through setBlockTracked, which records the prior state
 * on the given BuildingSite.
 */
package com.dornevik.livevillage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class VillageRoadBuilder {

    /**
     * Flag value passed to every level.setBlock call made by this class.
     */
    private static final int BLOCK_UPDATE_FLAGS = 35;

    private VillageRoadBuilder() {
    }

    /**
     * Packs a tile into one long key for the village tile sets: the low 32 bits hold x and the
     * high 32 bits hold z. Masking stops a negative x from sign-extending into the z half.
     * Example: x = -1, z = 2 gives 0x00000002FFFFFFFF.
     */
    static long packPos(int x, int z) {
        return (x & 0xffffffffL) | ((z & 0xffffffffL) << 32);
    }

    static int unpackX(long pos) {
        // The narrowing cast keeps the low 32 bits, so x comes back with its sign.
        return (int) pos;
    }

    static int unpackZ(long pos) {
        // The unsigned shift brings the high half down, and the cast restores z's sign.
        return (int) (pos >>> 32);
    }

    // --- Точка входа ----------------------------------------------------------

    public static void generateRoad(ServerLevel level, Village village, BuildingSite site, int targetX,
            int targetZ, int startY, String facing) {
        // Exits are laid only while the village has no road tiles at all, so this call also seeds
        // the network that the search below must reach.
        connectExits(level, village);
        // Skips the whole road when any road tile lies in the 7x7 square centred on the target.
        if (hasRoadNear(village, targetX, targetZ, 3)) {
            return;
        }
        List<Long> path = findPath(level, village, site, targetX, targetZ);
        // When the search fails or hits its iteration cap, falls back to an L-shaped walk toward
        // the village core that ignores obstacles.
        List<Long> roadTiles = (path == null || path.isEmpty()) ? straightPathToVillage(village, targetX, targetZ)
                : smoothPath(level, village, path);
        // Laying blocks adds the tiles to village.roadTiles first, and the lantern and structure
        // checks below rely on that to keep off the road.
        layRoadBlocks(level, village, site, roadTiles, startY);
        placeLanterns(level, village, site, roadTiles);
        placeStructures(level, village, site, roadTiles);
    }

    /**
     * Checks the (2r+1) by (2r+1) square around the tile; radius 3 checks 49 tiles.
     */
    private static boolean hasRoadNear(Village village, int tileX, int tileZ, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (village.roadTiles.contains(packPos(tileX + dx, tileZ + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- Выходы из деревни (4 направления) --------------------------------------

    public static void connectExits(ServerLevel level, Village village) {
        // Runs only once per village, because the tiles added below make later calls return here.
        if (!village.roadTiles.isEmpty()) {
            return;
        }
        // Placeholder site that collects the original block states replaced by the exit roads.
        BuildingSite marker = new BuildingSite("system", "system",
                village.centerX, village.centerY, village.centerZ, "north");
        int reach = village.radius();
        // The four axis directions: east, west, south and north.
        for (int[] exit : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
            List<Long> tiles = new ArrayList<>();
            // Each exit starts at the edge of the village radius and runs up to 18 tiles outward,
            // stopping before the first tile within one block of a house. Example: centerX 100
            // with radius 5 gives an east exit over x 105 to 122.
            for (int step = 0; step < 18; step++) {
                int x = village.centerX + exit[0] * (reach + step);
                int z = village.centerZ + exit[1] * (reach + step);
                if (nearBuildingMargin(village, x, z)) {
                    break;
                }
                tiles.add(packPos(x, z));
            }
            if (!tiles.isEmpty()) {
                // Exits start at the centre height; layRoadBlocks holds that height for two tiles
                // and then follows the ground one block per tile.
                layRoadBlocks(level, village, marker, tiles, village.centerY);
                placeStructures(level, village, marker, tiles);
            }
        }
    }

    // --- Поиск пути (A*): дороги дешевы, перепады высоты и повороты дороже,
    // обход построек/резерва/шаблонов ---

    private static final int[][] STEP_OFFSETS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

    /**
     * Encodes a search node. x and z are shifted by 30000000 so they are non-negative and fit in
     * 26 bits each (2^26 is 67108864), in bits 0–25 and 26–51. The last step direction plus one
     * goes from bit 52 up, so the start's -1 becomes 0. Keeping the direction in the key tracks
     * one tile reached from different sides as separate nodes, which the turn penalty needs.
     */
    private static long packNode(int x, int z, int lastDir) {
        return ((x + 30000000L) & 0x3FFFFFFL)
                | (((z + 30000000L) & 0x3FFFFFFL) << 26)
                | ((long) (lastDir + 1) << 52);
    }

    private static int unpackNodeX(long node) {
        return (int) ((node & 0x3FFFFFFL) - 30000000L);
    }

    private static int unpackNodeZ(long node) {
        return (int) (((node >>> 26) & 0x3FFFFFFL) - 30000000L);
    }

    private static int unpackNodeDirection(long node) {
        // The mask reads three bits, and subtracting one brings the value back to the range -1..3.
        return (int) ((node >>> 52) & 7L) - 1;
    }

    /**
     * A* from the building target outward that stops on the first road tile it expands. The
     * heuristic is the Manhattan distance to the village centre, not to the nearest road. It
     * returns tiles from the target to that road tile inclusive, or null when the queue empties or
     * after 60000 expansions.
     */
    private static List<Long> findPath(ServerLevel level, Village village, BuildingSite site, int targetX,
            int targetZ) {
        int centerX = village.centerX;
        int centerZ = village.centerZ;
        // Each queue entry is {node, cost plus heuristic, cost at enqueue time}, ordered by the
        // second value.
        PriorityQueue<long[]> queue = new PriorityQueue<>(Comparator.comparingLong(a -> a[1]));
        Map<Long, Integer> best = new HashMap<>();
        Map<Long, Long> previous = new HashMap<>();
        // Surface heights are looked up once per tile for each search.
        Map<Long, Integer> heightCache = new HashMap<>();

        long start = packNode(targetX, targetZ, -1);
        best.put(start, 0);
        queue.add(new long[] { start, manhattanDistance(targetX, targetZ, centerX, centerZ), 0 });

        int iterations = 0;
        while (!queue.isEmpty()) {
            long[] entry = queue.poll();
            long node = entry[0];
            int cost = best.getOrDefault(node, Integer.MAX_VALUE);
            // Lazy deletion: an entry whose recorded cost is higher than the best known cost for
            // its node is stale and is skipped.
            if (entry[2] > cost) {
                continue;
            }
            int x = unpackNodeX(node);
            int z = unpackNodeZ(node);
            int lastDir = unpackNodeDirection(node);
            // The start node has direction -1, so a target that already sits on a road is not
            // returned as an empty path; at least one step is required.
            if (lastDir >= 0 && isRoad(village, x, z)) {
                return reconstructPath(previous, node);
            }
            if (++iterations > 60000) {
                return null;
            }
            int baseHeight = groundHeight(level, heightCache, x, z);
            for (int dir = 0; dir < 4; dir++) {
                int nx = x + STEP_OFFSETS[dir][0];
                int nz = z + STEP_OFFSETS[dir][1];
                // Blocked tiles include the village core square, so paths go around the core and
                // end on a road outside it.
                if (isBlocked(village, nx, nz)) {
                    continue;
                }
                int step;
                // A step onto an existing road costs 1, so the search prefers to join a road early
                // and follow it.
                if (village.roadTiles.contains(packPos(nx, nz))) {
                    step = 1;
                } else {
                    // An off-road step costs 10 plus 8 per block of height change, so a 2-block
                    // climb costs 26. Running right beside a road adds 6.
                    step = 10 + 8 * Math.abs(groundHeight(level, heightCache, nx, nz) - baseHeight);
                    if (isRoadEdge(village, nx, nz)) {
                        step += 6;
                    }
                }
                // A turn adds 40. The first step from the start has no direction yet, so it is
                // never charged.
                if (lastDir >= 0 && dir != lastDir) {
                    step += 40;
                }
                long neighbor = packNode(nx, nz, dir);
                int newCost = cost + step;
                if (newCost < best.getOrDefault(neighbor, Integer.MAX_VALUE)) {
                    best.put(neighbor, newCost);
                    previous.put(neighbor, node);
                    queue.add(new long[] {
                            neighbor,
                            newCost + manhattanDistance(nx, nz, centerX, centerZ),
                            newCost
                    });
                }
            }
        }
        return null;
    }

    /**
     * Straightens the A* path greedily. From index i it tries the farthest end first and replaces
     * path[i..end] with an L-shaped segment. The segment must be clear, no longer than the span it
     * replaces, and have total height change within 6 of the original. When no end works, it keeps
     * the next tile and moves on. Paths under 4 tiles are returned unchanged.
     */
    private static List<Long> smoothPath(ServerLevel level, Village village, List<Long> path) {
        if (path.size() < 4) {
            return path;
        }
        Map<Long, Integer> heightCache = new HashMap<>();
        List<Long> out = new ArrayList<>();
        out.add(path.get(0));
        int i = 0;
        while (i < path.size() - 1) {
            // Axis the path leaves tile i on; the first variant tries that axis first so the L
            // keeps the current heading.
            boolean startsAlongX = unpackX(path.get(i + 1)) != unpackX(path.get(i));
            int j = -1;
            List<Long> segment = null;
            for (int end = path.size() - 1; end > i + 1; end--) {
                int originalCost = pathCostRange(level, heightCache, path, i, end);
                for (int orderVariant = 0; orderVariant < 2; orderVariant++) {
                    boolean xFirst = (orderVariant == 0) == startsAlongX;
                    List<Long> candidate = straightSegment(village, path.get(i), path.get(end), xFirst);
                    // Rejects blocked candidates and any longer than the span end - i it would
                    // replace.
                    if (candidate == null || candidate.size() > end - i) {
                        continue;
                    }
                    int candidateCost = pathCostFrom(level, heightCache, path.get(i), candidate);
                    // Allows up to 6 more blocks of total climbing. If the original span costs 3,
                    // a candidate costing 9 is accepted and one costing 10 is not.
                    if (candidateCost <= originalCost + 6) {
                        j = end;
                        segment = candidate;
                        break;
                    }
                }
                if (j >= 0) {
                    break;
                }
            }
            if (j < 0) {
                out.add(path.get(i + 1));
                i++;
            } else {
                // The segment leaves out path[i], which is already in out, and ends on path[end],
                // so i jumps there.
                out.addAll(segment);
                i = j;
            }
        }
        return out;
    }

    /**
     * Walks one axis fully and then the other, adding every tile after the start up to and
     * including the end. It returns null as soon as a tile is blocked. Example: (0,0) to (2,1)
     * with xFirst gives (1,0), (2,0), (2,1).
     */
    private static List<Long> straightSegment(Village village, long from, long to, boolean xFirst) {
        int x = unpackX(from);
        int z = unpackZ(from);
        int toX = unpackX(to);
        int toZ = unpackZ(to);
        List<Long> segment = new ArrayList<>();
        for (int leg = 0; leg < 2; leg++) {
            boolean alongX = (leg == 0) == xFirst;
            if (alongX) {
                while (x != toX) {
                    x += Integer.signum(toX - x);
                    if (isBlocked(village, x, z)) {
                        return null;
                    }
                    segment.add(packPos(x, z));
                }
            } else {
                while (z != toZ) {
                    z += Integer.signum(toZ - z);
                    if (isBlocked(village, x, z)) {
                        return null;
                    }
                    segment.add(packPos(x, z));
                }
            }
        }
        return segment;
    }

    /**
     * Sums the absolute height changes between consecutive path entries from index from to index
     * to.
     */
    private static int pathCostRange(ServerLevel level, Map<Long, Integer> cache, List<Long> path,
            int from, int to) {
        int cost = 0;
        for (int i = from; i < to; i++) {
            cost += Math.abs(groundHeight(level, cache,
                    unpackX(path.get(i + 1)), unpackZ(path.get(i + 1)))
                    - groundHeight(level, cache, unpackX(path.get(i)), unpackZ(path.get(i))));
        }
        return cost;
    }

    /**
     * Same height-change measure for a candidate segment, starting from the height of the start
     * tile.
     */
    private static int pathCostFrom(ServerLevel level, Map<Long, Integer> cache, long start, List<Long> path) {
        int cost = 0;
        int last = groundHeight(level, cache, unpackX(start), unpackZ(start));
        for (long p : path) {
            int y = groundHeight(level, cache, unpackX(p), unpackZ(p));
            cost += Math.abs(y - last);
            last = y;
        }
        return cost;
    }

    private static int groundHeight(ServerLevel level, Map<Long, Integer> cache, int x, int z) {
        // The cache is keyed by packed tile and lives for one search or one smoothing pass.
        return cache.computeIfAbsent(packPos(x, z), key -> VillageBuilder.findSurfaceY(level, x, z));
    }

    /**
     * True for a non-road tile that shares an edge with a road tile.
     */
    private static boolean isRoadEdge(Village village, int x, int z) {
        if (village.roadTiles.contains(packPos(x, z))) {
            return false;
        }
        return village.roadTiles.contains(packPos(x + 1, z)) || village.roadTiles.contains(packPos(x - 1, z))
                || village.roadTiles.contains(packPos(x, z + 1)) || village.roadTiles.contains(packPos(x, z - 1));
    }

    private static boolean isRoad(Village village, int x, int z) {
        return village.roadTiles.contains(packPos(x, z));
    }

    /**
     * A tile is blocked if it is reserved, covered by a placed template, inside the square core of
     * half-size radius() around the centre, or within one block of a house.
     */
    private static boolean isBlocked(Village village, int x, int z) {
        if (village.reservedTiles.contains(packPos(x, z))) {
            return true;
        }
        if (village.templateTiles.contains(packPos(x, z))) {
            return true;
        }
        if (Math.abs(x - village.centerX) <= village.radius() && Math.abs(z - village.centerZ) <= village.radius()) {
            return true;
        }
        return nearBuildingMargin(village, x, z);
    }

    /**
     * Each house footprint is grown by one block per side. halfWidth 3 centred at x 10 covers x 6
     * to 14.
     */
    private static boolean nearBuildingMargin(Village village, int x, int z) {
        for (BuildingSite s : village.houses) {
            if (Math.abs(x - s.centerX) <= s.halfWidth() + 1
                    && Math.abs(z - s.centerZ) <= s.halfDepth() + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact house footprint, with no margin, unlike nearBuildingMargin.
     */
    private static boolean inBuilding(Village village, int x, int z) {
        for (BuildingSite s : village.houses) {
            if (Math.abs(x - s.centerX) <= s.halfWidth()
                    && Math.abs(z - s.centerZ) <= s.halfDepth()) {
                return true;
            }
        }
        return false;
    }

    private static int manhattanDistance(int x, int z, int x2, int z2) {
        return Math.abs(x - x2) + Math.abs(z - z2);
    }

    /**
     * Follows previous links back from end until the start, which has no entry. Prepending makes
     * the list run from the target to the road tile, and the direction bits are dropped.
     */
    private static List<Long> reconstructPath(Map<Long, Long> previous, long end) {
        LinkedList<Long> path = new LinkedList<>();
        for (Long c = end; c != null; c = previous.get(c)) {
            path.addFirst(packPos(unpackNodeX(c), unpackNodeZ(c)));
        }
        return path;
    }

    /**
     * Moves along x until within the radius of the centre, then along z, adding each tile before
     * stepping. It stops on entering the core square or after 3000 steps. Example: start (20,0),
     * centre (0,0), radius 5 gives the 15 tiles x 20 down to 6.
     */
    private static List<Long> straightPathToVillage(Village village, int startX, int startZ) {
        List<Long> path = new ArrayList<>();
        int x = startX;
        int z = startZ;
        int steps = 0;
        while ((Math.abs(x - village.centerX) > village.radius() || Math.abs(z - village.centerZ) > village.radius())
                && steps++ < 3000) {
            path.add(packPos(x, z));
            if (Math.abs(x - village.centerX) > village.radius()) {
                x += (x < village.centerX) ? 1 : -1;
            } else if (Math.abs(z - village.centerZ) > village.radius()) {
                z += (z < village.centerZ) ? 1 : -1;
            } else {
                break;
            }
        }
        return path;
    }

    // --- Сама дорога: следует рельефу с плавным уклоном, с опорами под ней ---------

    private static void layRoadBlocks(ServerLevel level, Village village, BuildingSite marker,
            List<Long> tiles, int startY) {
        int n = tiles.size();
        if (n == 0) {
            return;
        }
        // Плавный уклон: высота меняется не более чем на 1 блок за тайл.
        int[] heights = new int[n];
        // Starting height; the first two tiles keep it because adjustments begin at i = 2.
        int current = startY;
        for (int i = 0; i < n; i++) {
            int x = unpackX(tiles.get(i));
            int z = unpackZ(tiles.get(i));
            // Over fluid the height is held, so the road crosses as a flat causeway.
            if (i >= 2 && !isWaterColumn(level, x, z)) {
                int need = VillageBuilder.findSurfaceY(level, x, z) - current;
                // When the surface is two or more blocks off, move one block toward it.
                if (need >= 2) {
                    current += 1;
                } else if (need <= -2) {
                    current -= 1;
                } else {
                    // For a one-block difference, look three tiles ahead (clamped to the last
                    // tile) and step only if the ground there is also that far. Example: current
                    // 64 and surface 65: if the ground ahead is 64 the road stays at 64, and if it
                    // is 66 the road rises to 65.
                    int aheadIndex = Math.min(i + 3, n - 1);
                    int aheadSurface = VillageBuilder.findSurfaceY(level, unpackX(tiles.get(aheadIndex)),
                            unpackZ(tiles.get(aheadIndex)));
                    if (need == 1 && aheadSurface >= current + 1) {
                        current += 1;
                    } else if (need == -1 && aheadSurface <= current - 1) {
                        current -= 1;
                    }
                }
            }
            heights[i] = current;
        }
        // Основные тайлы дороги с их высотой.
        LinkedHashMap<Long, Integer> nodes = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            // putIfAbsent keeps the first height if a tile appears twice in the list.
            nodes.putIfAbsent(tiles.get(i), heights[i]);
        }
        // Боковая обочина с одной стороны, если там свободная клетка.
        Direction[] side = new Direction[n];
        for (int i = 0; i < n; i++) {
            int x = unpackX(tiles.get(i));
            int z = unpackZ(tiles.get(i));
            // The shoulder goes south of a road running along x and east of one running along z.
            // If that side is not free it goes to the opposite side, and if neither is free
            // side[i] stays null.
            Direction dir = perpendicular(directionAt(tiles, i));
            int sx = x + dir.getStepX();
            int sz = z + dir.getStepZ();
            if (!isFree(village, sx, sz)) {
                Direction other = dir.getOpposite();
                int ox = x + other.getStepX();
                int oz = z + other.getStepZ();
                if (!isFree(village, ox, oz)) {
                    continue;
                }
                dir = other;
                sx = ox;
                sz = oz;
            }
            side[i] = dir;
            nodes.putIfAbsent(packPos(sx, sz), heights[i]);
        }
        //Вставляем диагональные обочины на поворотах
        for (int i = 1; i + 1 < n; i++) {
            if (side[i] == null || side[i - 1] == null) {
                continue;
            }
            if (directionBetween(tiles.get(i - 1), tiles.get(i)) == directionBetween(tiles.get(i), tiles.get(i + 1))) {
                continue; // прямой сегмент
            }
            Direction previousSide = side[i - 1];
            Direction currentSide = side[i];
            if (previousSide.getAxis() == currentSide.getAxis()) {
                continue;
            }
            int x = unpackX(tiles.get(i));
            int z = unpackZ(tiles.get(i));
            putIfFree(nodes, village, x + previousSide.getStepX(), z + previousSide.getStepZ(), heights[i]);
            putIfFree(nodes, village, x + previousSide.getStepX() + currentSide.getStepX(),
                    z + previousSide.getStepZ() + currentSide.getStepZ(), heights[i]);
        }
        // LinkedHashMap keeps insertion order, so main tiles are placed first, then shoulders,
        // then corner fills.
        for (Map.Entry<Long, Integer> e : nodes.entrySet()) {
            int x = unpackX(e.getKey());
            int z = unpackZ(e.getKey());
            int y = e.getValue();
           if (isWaterColumn(level, x, z)) {
                placeSupportColumn(level, village, marker, x, y, z);
            } else {
                placeColumnWithFoundation(level, village, marker, x, y, z);
            }
            // Registered only after its blocks are placed, so later searches and decorations treat
            // the tile as road.
            village.roadTiles.add(e.getKey());
        }
    }

    /**
     * Adds the tile only if it is not already queued and is neither road nor blocked.
     */
    private static void putIfFree(Map<Long, Integer> nodes, Village village, int x, int z, int y) {
        if (nodes.containsKey(packPos(x, z))) {
            return;
        }
        if (!isFree(village, x, z)) {
            return;
        }
        nodes.put(packPos(x, z), y);
    }

    /**
     * Direction of the step leaving tile i; the last tile uses its incoming step, and a single
     * tile defaults to south.
     */
    private static Direction directionAt(List<Long> tiles, int i) {
        if (i + 1 < tiles.size()) {
            return directionBetween(tiles.get(i), tiles.get(i + 1));
        }
        if (i > 0) {
            return directionBetween(tiles.get(i - 1), tiles.get(i));
        }
        return Direction.SOUTH;
    }

    private static Direction directionBetween(long from, long to) {
        return directionOf(unpackX(to) - unpackX(from), unpackZ(to) - unpackZ(from));
    }

    private static Direction perpendicular(Direction dir) {
        // Always returns the positive-side neighbour: south for a road along x and east for one
        // along z.
        return dir.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    private static boolean isFree(Village village, int x, int z) {
        if (village.roadTiles.contains(packPos(x, z))) {
            return false;
        }
        if (isBlocked(village, x, z)) {
            return false;
        }
        return true;
    }

    private static boolean isWaterColumn(ServerLevel level, int x, int z) {
        // Looks at the block just below the top of the WORLD_SURFACE heightmap; any non-empty
        // fluid state counts.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        return !level.getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty();
    }

    private static boolean isReservedTile(Village village, int x, int z) {
        return village.reservedTiles.contains(packPos(x, z));
    }

    /**
     * Blocks used by lamp posts and lanterns, so clearing headroom above a road leaves them in
     * place.
     */
    private static boolean isLampPostBlock(BlockState state) {
        return state.is(Settings.DEEPSLATE_BRICK_WALL_TYPE) || state.is(Settings.TOWER_ROOF_TYPE)
                || state.is(Settings.TOWER_WALL_TYPE) || state.is(Blocks.LANTERN);
    }

    /**
     * Used on fluid tiles: sets the path block with nothing under it, then clears three blocks
     * above unless the tile is reserved.
     */
    private static void placeSupportColumn(ServerLevel level, Village village, BuildingSite marker,
            int x, int y, int z) {
        BlockState air = Blocks.AIR.defaultBlockState();
        setBlockTracked(level, marker, x, y, z, Settings.PATH_BLOCK_TYPE.defaultBlockState());
        if (isReservedTile(village, x, z)) {
            return;
        }
        for (int dy = 1; dy <= 3; dy++) {
            BlockState above = level.getBlockState(new BlockPos(x, y + dy, z));
            if (isLampPostBlock(above)) {
                continue;
            }
            setBlockTracked(level, marker, x, y + dy, z, air);
        }
    }

    private static void placeColumnWithFoundation(ServerLevel level, Village village, BuildingSite marker,
            int x, int y, int z) {
        // Fills the foundation and clears headroom first, then sets the path block on top.
        fillColumnDown(level, village, marker, x, y, z);
        setBlockTracked(level, marker, x, y, z, Settings.PATH_BLOCK_TYPE.defaultBlockState());
    }

    /**
     * Clears three blocks of headroom unless the tile is reserved, then fills downward from roadY
     * - 1 until it meets a solid, non-fluid, non-replaceable block, at most 16 blocks. The first
     * two filled blocks are ROOF_TYPE and deeper ones TOWER_FENCE_TYPE. Example: road at 70 over
     * solid ground at 66 fills 69 and 68 with ROOF_TYPE, 67 with TOWER_FENCE_TYPE, and stops at
     * 66.
     */
    private static void fillColumnDown(ServerLevel level, Village village, BuildingSite marker,
            int x, int roadY, int z) {
        BlockState air = Blocks.AIR.defaultBlockState();
        if (!isReservedTile(village, x, z)) {
            for (int dy = 1; dy <= 3; dy++) {
                BlockState above = level.getBlockState(new BlockPos(x, roadY + dy, z));
                if (isLampPostBlock(above)) {
                    continue;
                }
                setBlockTracked(level, marker, x, roadY + dy, z, air);
            }
        }
        int count = 0;
        for (int y = roadY - 1; count < 16; y--) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            boolean support = !state.isAir() && state.getFluidState().isEmpty()
                    && !state.canBeReplaced();
            if (support) {
                break;
            }
            count++;
            setBlockTracked(level, marker, x, y, z,
                    count <= 2
                            ? Settings.ROOF_TYPE.defaultBlockState()
                            : Settings.TOWER_FENCE_TYPE.defaultBlockState());
        }
    }

    // --- Фонари --------------------------------------------------------------

    private static void placeLanterns(ServerLevel level, Village village, BuildingSite marker,
            List<Long> tiles) {
        // Tries a lantern every tenth tile (i = 10, 20, ...), two tiles to the side. The side
        // alternates only after a successful placement.
        int sinceLast = 0;
        boolean left = false;
        for (int i = 1; i < tiles.size(); i++) {
            sinceLast++;
            if (sinceLast < 10) {
                continue;
            }
            long tile = tiles.get(i);
            int tx = unpackX(tile);
            int tz = unpackZ(tile);
            Direction along = directionOf(tx - unpackX(tiles.get(i - 1)), tz - unpackZ(tiles.get(i - 1)));
            // With left false at first, the first attempt goes to the counter-clockwise side of
            // the travel direction.
            Direction side = left ? along.getClockWise() : along.getCounterClockWise();
            int lx = tx + side.getStepX() * 2;
            int lz = tz + side.getStepZ() * 2;
            // Height of the road block at this tile, used as the base height for the post.
            int ly = findTopBlockY(level, tx, tz);
            // The post faces back toward the road. If the lamp-post fallback is used, its
            // two-block arm ends directly above this road tile.
            if (tryPlaceLantern(level, village, marker, lx, lz, side.getOpposite(), ly)) {
                left = !left;
            }
            // The counter resets after every attempt, successful or not.
            sinceLast = 0;
        }
    }

    /**
     * Rejects spots inside a house, on a road, within radius + 2 of the centre, over fluid, near
     * another reserved tile, or where the ground is more than one block above the road level.
     */
    private static boolean tryPlaceLantern(ServerLevel level, Village village, BuildingSite marker,
            int x, int z, Direction facing, int ly) {
        long key = packPos(x, z);
        if (inBuilding(village, x, z)) {
            return false;
        }
        if (village.roadTiles.contains(key)) {
            return false;
        }
        if (Math.abs(x - village.centerX) <= village.radius() + 2
                && Math.abs(z - village.centerZ) <= village.radius() + 2) {
            return false;
        }
        if (isWaterColumn(level, x, z)) {
            return false;
        }
        // Near means within 6 blocks on both axes of any reserved tile, which keeps lanterns and
        // other reserved spots apart.
        if (nearRoadReserve(village, x, z)) {
            return false;
        }
        int targetGroundY = VillageBuilder.findSurfaceY(level, x, z);
        if (targetGroundY > ly + 1) {
            return false;
        }
        placeRoadSegment(level, village, marker, x, ly, z, facing, targetGroundY);
        // Reserves the post tile and its neighbour toward the road, so later searches avoid them
        // and other lanterns keep their distance.
        village.reservedTiles.add(key);
        // Резервируется и соседняя клетка в сторону дороги.
        village.reservedTiles.add(packPos(x + facing.getStepX(), z + facing.getStepZ()));
        return true;
    }

    /**
     * Same side-walk as the lanterns but with a different period. Starting counter at 11 puts the
     * first attempt at i = 12 and then every 23 tiles. left starts true, so the first side is
     * clockwise.
     */
    private static void placeStructures(ServerLevel level, Village village, BuildingSite marker,
            List<Long> path) {
        String style = village.skin == null ? Settings.STYLE : village.skin;
        StyleRegistry.StyleEntry entry = StyleRegistry.find(style);
        // Without a style entry or a structure template, no decorations are placed.
        if (entry == null || entry.structureTemplate == null) {
            return;
        }
        StructureTemplate tpl = StructureTemplates.getTemplate(level, entry.structureTemplate).orElse(null);
        StructureTemplates.TemplateInfo info = StructureTemplates.getStructureInfo(level, entry.structureTemplate);
        if (tpl == null || info == null) {
            return;
        }
        int counter = 11;
        boolean left = true;
        for (int i = 1; i < path.size(); i++) {
            counter++;
            if (counter < 23) {
                continue;
            }
            long tile = path.get(i);
            int tx = unpackX(tile);
            int tz = unpackZ(tile);
            Direction along = directionOf(tx - unpackX(path.get(i - 1)), tz - unpackZ(path.get(i - 1)));
            Direction side = left ? along.getClockWise() : along.getCounterClockWise();
            int sx = tx + side.getStepX() * 2;
            int sz = tz + side.getStepZ() * 2;
            int sy = findTopBlockY(level, tx, tz);
            if (tryPlaceTemplate(level, village, marker, tpl, info, sx, sz, sy)) {
                left = !left;
            }
            counter = 0;
        }
    }

    /**
     * The footprint is centred on (x, z) with minX = x - sizeX / 2; sizeX 5 at x 10 covers 8 to
     * 12. Every footprint tile must be free of road, reservations, templates, houses and fluid,
     * and outside the radius + 2 core. The template is then placed unrotated one block above the
     * ground at the centre, and its footprint goes into templateTiles.
     */
    private static boolean tryPlaceTemplate(ServerLevel level, Village village, BuildingSite marker,
            StructureTemplate tpl, StructureTemplates.TemplateInfo info,
            int x, int z, int ly) {
        int sizeX = info.sizeX;
        int sizeZ = info.sizeZ;
        int sizeY = info.sizeY;
        int minX = x - sizeX / 2;
        int minZ = z - sizeZ / 2;
        for (int dx = 0; dx < sizeX; dx++) {
            for (int dz = 0; dz < sizeZ; dz++) {
                int px = minX + dx;
                int pz = minZ + dz;
                long key = packPos(px, pz);
                if (village.roadTiles.contains(key)) {
                    return false;
                }
                if (village.reservedTiles.contains(key)) {
                    return false;
                }
                if (village.templateTiles.contains(key)) {
                    return false;
                }
                if (inBuilding(village, px, pz)) {
                    return false;
                }
                if (isWaterColumn(level, px, pz)) {
                    return false;
                }
                if (Math.abs(px - village.centerX) <= village.radius() + 2
                        && Math.abs(pz - village.centerZ) <= village.radius() + 2) {
                    return false;
                }
            }
        }
        // templateTiles holds whole footprints, so this spacing is measured to the nearest tile of
        // any earlier template.
        if (nearPlacedTemplate(village, x, z)) {
            return false;
        }
        if (nearReservedTemplate(village, x, z)) {
            return false;
        }
        int targetGroundY = VillageBuilder.findSurfaceY(level, x, z);
        int hDelta = Math.abs(targetGroundY - ly);
        // The ground at the centre must be within one block of the road height.
        if (hDelta > 1) {
            return false;
        }
        Rotation rot = Rotation.NONE;
        int targetSY = targetGroundY + 1;
        BlockPos pos = StructureTemplates.rotatedBlockPos(rot, sizeX, sizeZ, minX, targetSY, minZ);
        StructureTemplates.placeTemplateRecording(level, marker, tpl, rot, pos, minX, targetSY, minZ, sizeX, sizeY, sizeZ);
        for (int dx = 0; dx < sizeX; dx++) {
            for (int dz = 0; dz < sizeZ; dz++) {
                int px = minX + dx;
                int pz = minZ + dz;
                village.templateTiles.add(packPos(px, pz));
            }
        }
        return true;
    }

    /**
     * True if any template tile is less than 12 blocks away on both axes.
     */
    private static boolean nearPlacedTemplate(Village village, int x, int z) {
        for (long tile : village.templateTiles) {
            int tx = unpackX(tile);
            int tz = unpackZ(tile);
            if (Math.abs(tx - x) < 12 && Math.abs(tz - z) < 12) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any reserved tile is less than 6 blocks away on both axes.
     */
    private static boolean nearReservedTemplate(Village village, int x, int z) {
        for (long tile : village.reservedTiles) {
            int tx = unpackX(tile);
            int tz = unpackZ(tile);
            if (Math.abs(tx - x) < 6 && Math.abs(tz - z) < 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from four above the surface down through 12 blocks for the first path block, so a
     * raised road is found. If there is none, returns the surface height. Surface 64 scans 68 down
     * to 57.
     */
    private static int findTopBlockY(ServerLevel level, int x, int z) {
        int topY = VillageBuilder.findSurfaceY(level, x, z) + 4;
        for (int y = topY; y > topY - 12; y--) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (state.is(Settings.PATH_BLOCK_TYPE)) {
                return y;
            }
        }
        return VillageBuilder.findSurfaceY(level, x, z);
    }

    /**
     * True if any reserved tile is less than 7 blocks away on both axes.
     */
    private static boolean nearRoadReserve(Village village, int x, int z) {
        for (long tile : village.reservedTiles) {
            int tx = unpackX(tile);
            int tz = unpackZ(tile);
            if (Math.abs(tx - x) < 7 && Math.abs(tz - z) < 7) {
                return true;
            }
        }
        return false;
    }

    // Шаблон стиля, а если не вышло — столб с фонарём
    private static void placeRoadSegment(ServerLevel level, Village village, BuildingSite marker,
            int x, int y, int z, Direction dir, int targetGroundY) {
        if (tryPlaceRoadTemplate(level, village, marker, x, y, z, dir, targetGroundY)) {
            return;
        }
        buildLampPost(level, marker, x, y, z, dir, targetGroundY);
    }

    /**
     * Rotates the style's road template so its facing matches dir and shifts it so its rotated
     * front point lands on (x, z). It places the template at y + yOffset, or returns false if the
     * style, template info or placement is missing or fails.
     */
    private static boolean tryPlaceRoadTemplate(ServerLevel level, Village village, BuildingSite marker,
            int x, int y, int z, Direction dir, int targetGroundY) {
        String style = village.skin == null ? Settings.STYLE : village.skin;
        StyleRegistry.StyleEntry entry = StyleRegistry.find(style);
        if (entry == null) {
            return false;
        }
        StructureTemplates.TemplateInfo info = StructureTemplates.getStructureInfo(level, entry.roadTemplate);
        StructureTemplate tpl = StructureTemplates.getTemplate(level, entry.roadTemplate).orElse(null);
        if (info == null || tpl == null) {
            return false;
        }
        // A template with no facing is placed unrotated.
        Rotation rot = info.facing == null ? Rotation.NONE : StructureTemplates.rotationBetween(info.facing, dir);
        int[] pivotOff = StructureTemplates.rotatePoint(info.frontX, info.frontZ, rot);
        int pivotX = x - pivotOff[0];
        int pivotZ = z - pivotOff[1];
        int rotWidth = StructureTemplates.rotatedSizeX(rot, info.sizeX, info.sizeZ);
        int rotDepth = StructureTemplates.rotatedSizeZ(rot, info.sizeX, info.sizeZ);
        int rotMinX = StructureTemplates.rotatedX(rot, info.sizeX, info.sizeZ, pivotX);
        int rotMinZ = StructureTemplates.rotatedZ(rot, info.sizeX, info.sizeZ, pivotZ);

        int sy = y + entry.yOffset;
        // Records the layer at sy under the rotated footprint before placement, stored at index dx
        // * rotDepth + dz.
        BlockState[] savedGround = new BlockState[rotWidth * rotDepth];
        for (int dx = 0; dx < rotWidth; dx++) {
            for (int dz = 0; dz < rotDepth; dz++) {
                savedGround[dx * rotDepth + dz] = level.getBlockState(new BlockPos(rotMinX + dx, sy, rotMinZ + dz));
            }
        }
        BlockPos pos = new BlockPos(pivotX, sy, pivotZ);
        if (!StructureTemplates.placeTemplateRecording(level, marker, tpl, rot, pos, rotMinX, sy, rotMinZ, rotWidth, info.sizeY, rotDepth)) {
            return false;
        }
        for (int dx = 0; dx < rotWidth; dx++) {
            for (int dz = 0; dz < rotDepth; dz++) {
                BlockPos gp = new BlockPos(rotMinX + dx, sy, rotMinZ + dz);
                BlockState old = savedGround[dx * rotDepth + dz];
                // Puts back any block the template turned to air on that layer, so air in the
                // template does not cut holes in the ground.
                if (level.getBlockState(gp).isAir() && !old.isAir()) {
                    setBlockTracked(level, marker, gp.getX(), gp.getY(), gp.getZ(), old);
                }
            }
        }
        BlockState blockAtEntryPos = level.getBlockState(new BlockPos(x, sy, z));
        // Whatever block ended up at the entry point is copied downward toward targetGroundY as a
        // foundation. The sy - 8 bound limits this to 7 blocks.
        if (!blockAtEntryPos.isAir()) {
            int depth = sy - 1;
            while (depth >= targetGroundY && depth > sy - 8) {
                setBlockTracked(level, marker, x, depth, z, blockAtEntryPos);
                depth--;
            }
        }

        return true;
    }

    /**
     * Builds a pillar at y and down toward the ground (up to 7 blocks below), four wall blocks
     * above it, and a bottom slab at y + 5. Two more slabs extend toward dir to form an arm, and a
     * hanging lantern goes under the last slab. Example: y 64, dir east, x 10 gives walls at
     * 65–68, slabs at 69 on x 10 to 12, and the lantern at (12, 68).
     */
    private static void buildLampPost(ServerLevel level, BuildingSite marker, int x, int y, int z,
            Direction dir, int targetGroundY) {
        BlockState pillar = Settings.TOWER_WALL_TYPE.defaultBlockState();
        BlockState wall = Settings.DEEPSLATE_BRICK_WALL_TYPE.defaultBlockState();
        BlockState slab = Settings.TOWER_ROOF_TYPE.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE,
                SlabType.BOTTOM);
        BlockState lantern = Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true);

        setBlockTracked(level, marker, x, y, z, pillar);
        int depth = y - 1;
        while (depth >= targetGroundY && depth > y - 8) {
            setBlockTracked(level, marker, x, depth, z, pillar);
            depth--;
        }

        for (int h = 1; h <= 4; h++) {
            setBlockTracked(level, marker, x, y + h, z, wall);
        }

        int ceiling = y + 4 + 1;
        setBlockTracked(level, marker, x, ceiling, z, slab);

        int headX = x;
        int headZ = z;
        for (int s = 1; s <= 2; s++) {
            headX = x + dir.getStepX() * s;
            headZ = z + dir.getStepZ() * s;
            setBlockTracked(level, marker, headX, ceiling, headZ, slab);
        }
        setBlockTracked(level, marker, headX, ceiling - 1, headZ, lantern);
    }

    /**
     * The larger component wins, and ties go to the x axis, so (0, 0) gives east.
     */
    private static Direction directionOf(int dx, int dz) {
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Skips blocks that already match, so the marker records only real changes, and records the
     * old state before overwriting it.
     */
    private static void setBlockTracked(ServerLevel level, BuildingSite marker, int x, int y, int z,
            BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState oldState = level.getBlockState(pos);
        if (oldState.equals(state)) {
            return;
        }
        marker.recordOriginalState(pos, oldState);
        level.setBlock(pos, state, BLOCK_UPDATE_FLAGS);
    }
}
