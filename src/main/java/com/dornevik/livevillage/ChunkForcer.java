package com.dornevik.livevillage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Carga forzada de chunks para poder construir en zonas no cargadas.
 *
 * <p>Los chunks se guardan empaquetados en un long (x en los 32 bits bajos, z en los
 * altos). Al soltar un lote, cada chunk se libera tras un retraso, desde {@link #tick()}.
 */
public final class ChunkForcer {
    private ChunkForcer() {
    }

    /**
     * One delayed release: the chunk is unforced in its world once ticksLeft reaches zero.
     */
    private static final class ForcedChunk {
        final ServerLevel world;
        final long chunkPos;
        int ticksLeft;

        ForcedChunk(ServerLevel world, long chunkPos, int ticksLeft) {
            this.world = world;
            this.chunkPos = chunkPos;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Release queue shared by every world. ChunkBatch.release adds entries. They leave through
     * tick, or when forceVillage forces the same chunk again.
     */
    private static final List<ForcedChunk> pending = new ArrayList<>();

    /**
     * Resta uno a cada chunk pendiente de soltar; el que llega a cero deja de estar
     * forzado y se quita de la cola.
     */
    public static void tick() {
        if (pending.isEmpty()) return;
        // Walking backwards lets remove(i) drop entries without skipping the ones not yet visited.
        for (int i = pending.size() - 1; i >= 0; i--) {
            ForcedChunk forced = pending.get(i);
            forced.ticksLeft--;
            // A delay of zero or less is released on the first tick. With REBUILD_DELAY at 60, a
            // chunk stays forced for 60 more calls.
            if (forced.ticksLeft <= 0) {
                forced.world.setChunkForced(chunkX(forced.chunkPos), chunkZ(forced.chunkPos), false);
                pending.remove(i);
            }
        }
    }

    /** Cantidad de chunks con su liberacion aplazada. */
    public static int pendingCount() {
        return pending.size();
    }

    private static long pack(int chunkX, int chunkZ) {
        // The masks keep a negative x from sign-extending into the z half: x = -1, z = 2 packs to
        // 0x00000002FFFFFFFF.
        return chunkX & 0xffffffffL | (chunkZ & 0xffffffffL) << 32;
    }

    private static int chunkX(long chunkPos) {
        return (int) chunkPos;
    }

    private static int chunkZ(long chunkPos) {
        // The unsigned shift followed by the int cast restores the sign: 0x00000002FFFFFFFF gives
        // z = 2, while the cast in chunkX gives -1.
        return (int) (chunkPos >>> 32);
    }

    /** Chunks (empaquetados) que cubren el rectangulo de bloques dado, ampliado por el margen. */
    public static List<Long> chunksInArea(int x1, int z1, int x2, int z2, int margin) {
        int minX = Math.min(x1, x2) - margin;
        int maxX = Math.max(x1, x2) + margin;
        int minZ = Math.min(z1, z2) - margin;
        int maxZ = Math.max(z1, z2) + margin;
        List<Long> chunks = new ArrayList<>();
        // An arithmetic shift by 4 floors toward negative infinity, so block -1 is chunk -1, not
        // 0. Blocks 0 to 40 with margin 16 span -16 to 56, which is chunks -1 to 3: five columns.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                chunks.add(pack(cx, cz));
            }
        }
        return chunks;
    }

    /** Limites en bloques del pueblo: {minX, minZ, maxX, maxZ}. */
    public static int[] bounds(Village village) {
        // Starting at the center means a village with no houses or extra positions yields a single
        // point, which still covers one chunk plus the margin.
        int minX = village.centerX;
        int maxX = village.centerX;
        int minZ = village.centerZ;
        int maxZ = village.centerZ;
        for (BuildingSite building : village.houses) {
            minX = Math.min(minX, building.x - building.halfWidth());
            maxX = Math.max(maxX, building.x + building.halfWidth());
            minZ = Math.min(minZ, building.z - building.halfDepth());
            maxZ = Math.max(maxZ, building.z + building.halfDepth());
        }
        for (long packed : village.extraPositions) {
            int x = VillageRoadBuilder.unpackX(packed);
            int z = VillageRoadBuilder.unpackZ(packed);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        return new int[]{minX, minZ, maxX, maxZ};
    }

    /** Cantidad de chunks que ocupa el pueblo con su margen. */
    public static int chunkCount(Village village) {
        int[] bounds = bounds(village);
        return chunksInArea(bounds[0], bounds[1], bounds[2], bounds[3], Settings.CHUNK_RADIUS).size();
    }

    /**
     * Fuerza (o suelta) los chunks del pueblo. Al forzar, si son demasiados se quedan los
     * mas cercanos al centro y se sueltan los demas. Devuelve cuantos quedaron afectados.
     */
    public static int forceVillage(ServerLevel level, Village village, boolean force) {
        int[] bounds = bounds(village);
        List<Long> chunks = chunksInArea(bounds[0], bounds[1], bounds[2], bounds[3], Settings.CHUNK_RADIUS);
        if (!force) {
            int released = 0;
            for (long chunkPos : chunks) {
                // Counts only the calls for which setChunkForced returned true.
                if (level.setChunkForced(chunkX(chunkPos), chunkZ(chunkPos), false)) {
                    released++;
                }
            }
            return released;
        }
        int centerChunkX = village.centerX >> 4;
        int centerChunkZ = village.centerZ >> 4;
        // Over the cap, chunks are sorted by distance to the center chunk. Those past the first
        // MAX_FORCED_CHUNKS (400) are explicitly unforced, and only the nearest are forced.
        if (chunks.size() > Settings.MAX_FORCED_CHUNKS) {
            chunks.sort((first, second) -> Long.compare(distanceSq(first, centerChunkX, centerChunkZ),
                    distanceSq(second, centerChunkX, centerChunkZ)));
            for (int i = Settings.MAX_FORCED_CHUNKS; i < chunks.size(); i++) {
                level.setChunkForced(chunkX(chunks.get(i)), chunkZ(chunks.get(i)), false);
            }
            // subList is a view of the sorted list and is only read below.
            chunks = chunks.subList(0, Settings.MAX_FORCED_CHUNKS);
        }
        for (long chunkPos : chunks) {
            level.setChunkForced(chunkX(chunkPos), chunkZ(chunkPos), true);
            // A chunk forced again here loses any pending delayed release, so tick cannot unforce
            // it afterwards.
            pending.removeIf(forced -> forced.world == level && forced.chunkPos == chunkPos);
        }
        return chunks.size();
    }

    private static long distanceSq(long chunkPos, int centerChunkX, int centerChunkZ) {
        long dx = chunkX(chunkPos) - centerChunkX;
        long dz = chunkZ(chunkPos) - centerChunkZ;
        return dx * dx + dz * dz;
    }

    /**
     * Lote de chunks forzados para una operacion puntual. Si el area es demasiado grande,
     * el lote queda vacio. Al soltarlo, cada chunk se libera con retraso.
     */
    public final static class ChunkBatch implements AutoCloseable {
        private final ServerLevel world;
        private final List<Long> chunks = new ArrayList<>();

        private ChunkBatch(ServerLevel world) {
            this.world = world;
        }

        /** Fuerza los chunks del rectangulo dado (con margen). */
        public static ChunkBatch forceArea(ServerLevel world, int minX, int minZ, int maxX, int maxZ) {
            ChunkBatch batch = new ChunkBatch(world);
            List<Long> chunks = ChunkForcer.chunksInArea(minX, minZ, maxX, maxZ, Settings.CHUNK_RADIUS);
            // Areas above MAX_CHUNK_AREA (64, for example 8 by 8 chunks) force nothing and return
            // an empty batch, which callers can detect with size().
            if (chunks.size() > Settings.MAX_CHUNK_AREA) return batch;
            for (long chunkPos : chunks) {
                // Only chunks for which setChunkForced returned true are recorded, so releasing
                // the batch touches only those.
                if (world.setChunkForced(chunkX(chunkPos), chunkZ(chunkPos), true)) {
                    batch.chunks.add(chunkPos);
                }
            }
            return batch;
        }

        /** Fuerza los chunks de un cuadrado centrado en el punto dado, sin margen extra. */
        public static ChunkBatch forceRadius(ServerLevel world, int centerX, int centerZ, int radius) {
            ChunkBatch batch = new ChunkBatch(world);
            List<Long> chunks = ChunkForcer.chunksInArea(centerX - radius, centerZ - radius,
                    centerX + radius, centerZ + radius, 0);
            if (chunks.size() > Settings.MAX_CHUNK_AREA) return batch;
            for (long chunkPos : chunks) {
                if (world.setChunkForced(chunkX(chunkPos), chunkZ(chunkPos), true)) {
                    batch.chunks.add(chunkPos);
                }
            }
            return batch;
        }

        public int size() {
            return chunks.size();
        }

        /** Pasa los chunks del lote a la cola de liberacion aplazada y vacia el lote. */
        public void release() {
            for (long chunkPos : chunks) {
                // Chunks are not unforced here; each waits REBUILD_DELAY ticks (60) in the queue
                // first.
                pending.add(new ForcedChunk(world, chunkPos, Settings.REBUILD_DELAY));
            }
            chunks.clear();
        }

        @Override
        public void close() {
            // Lets try-with-resources queue the release. A second call does nothing because
            // release clears the list.
            release();
        }
    }
}
