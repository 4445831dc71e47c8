package com.dornevik.livevillage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Acabado de una casa: su aldeano (en el marcador de oro), su puesto de trabajo
 * (en el de esmeralda) y el cartel con su nombre (en el de lapislázuli). Y todo
 * lo que se hace después con los aldeanos: reponerlos, renombrarlos, la pausa de
 * IA de los pueblos grandes y el rescate nocturno.
 */
public final class HouseFinisher {

    private HouseFinisher() {}

    /** Casas a partir de las cuales la pausa de IA tiene efecto. */
    private static final int AI_PAUSE_HOUSES = 40;
    /** Distancia a cualquier jugador a partir de la cual un aldeano se congela. */
    private static final double AI_PAUSE_DISTANCE = 48;
    /** Más lejos de esto de su sitio, de noche, el aldeano vuelve a casa. */
    private static final double HOME_RADIUS = 8;
    /** Letras por línea del cartel. */
    private static final int SIGN_LINE = 15;
    /** Un puesto de trabajo por casa, según su número. */
    private static final Block[] WORKSTATIONS = {Blocks.COMPOSTER, Blocks.LECTERN, Blocks.CARTOGRAPHY_TABLE,
            Blocks.SMITHING_TABLE, Blocks.FLETCHING_TABLE, Blocks.BLAST_FURNACE, Blocks.SMOKER,
            Blocks.BREWING_STAND, Blocks.LOOM, Blocks.STONECUTTER, Blocks.GRINDSTONE, Blocks.BARREL,
            Blocks.CAULDRON};

    /** Aldeanos congelados y rescatados en la última pasada (LiveVillage los pone a 0 cada 40 ticks). */
    public static int pausedCount = 0;
    public static int rescuedCount = 0;

    /**
     * Pone el cartel, el puesto de trabajo y el aldeano de una casa recién colocada.
     * Los bloques se registran en la casa, así que al quitarla vuelve lo que había.
     */
    public static void finish(ServerLevel level, BuildingSite site) {
        if (Settings.SIGNS_ENABLED && site.signPos != null) {
            BlockState sign = Settings.SIGN_WOOD_TYPE.defaultBlockState();
            // Only standing signs have ROTATION_16. Setting a property the block lacks throws, so
            // other sign kinds keep their default state.
            if (sign.hasProperty(BlockStateProperties.ROTATION_16)) {
                sign = sign.setValue(BlockStateProperties.ROTATION_16, signRotation(site.facing));
            }
            // The sign must be placed first: writeSign does nothing until a sign block entity
            // exists at signPos.
            VillageBuilder.placeBlock(level, site.signPos, sign, site);
            writeSign(level, site);
        }
        if (site.workstationPos != null) {
            // floorMod keeps the slot in range even for a negative index. With 13 stations, house
            // 1 gets the lectern and house 14 gets it again.
            Block station = WORKSTATIONS[Math.floorMod(site.index, WORKSTATIONS.length)];
            VillageBuilder.placeBlock(level, site.workstationPos, station.defaultBlockState(), site);
        }
        // When the recorded UUID still resolves to a living villager, it is reused rather than
        // spawning a second one.
        Villager villager = villager(level, site);
        if (villager == null) {
            spawnVillager(level, site);
        } else {
            // Casa rehecha: el aldeano de antes vuelve a su sitio con el nombre al día.
            BlockPos home = home(site);
            villager.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            villager.setCustomName(Component.literal(site.label));
        }
    }

    /** Quita el aldeano de la casa (los bloques los restaura quien quita la casa). */
    public static void unfinishHouse(ServerLevel level, BuildingSite site) {
        Villager villager = villager(level, site);
        if (villager != null) villager.discard();
        // The UUID is cleared even when no entity was found.
        site.villagerUuid = null;
    }

    /** Al arrancar: repone el aldeano de la casa si ya no está. */
    public static boolean restoreVillager(ServerLevel level, BuildingSite site) {
        return reviveVillager(level, site);
    }

    /** Un aldeano nuevo solo si el de la casa no está (y su chunk está cargado para saberlo). */
    public static boolean reviveVillager(ServerLevel level, BuildingSite site) {
        // The chunk test comes first. In an unloaded chunk the villager cannot be found, and
        // without this test that would look like a missing villager and spawn a duplicate.
        if (!level.hasChunkAt(home(site)) || villager(level, site) != null) return false;
        return spawnVillager(level, site);
    }

    public static boolean hasVillager(ServerLevel level, BuildingSite site) {
        return villager(level, site) != null;
    }

    /** Cambia el nombre de la casa, su cartel y su aldeano; false si el aldeano no está cargado. */
    public static boolean applyHouseName(ServerLevel level, BuildingSite site, String label) {
        site.label = label;
        writeSign(level, site);
        Villager villager = villager(level, site);
        if (villager == null) return false;
        villager.setCustomName(Component.literal(label));
        return true;
    }

    /** El aldeano de la casa vuelve a moverse. */
    public static void unfreezeVillager(ServerLevel level, BuildingSite site) {
        Villager villager = villager(level, site);
        if (villager != null) villager.setNoAi(false);
    }

    /** {moviéndose, congelados, en chunk descargado, casas sin aldeano}. */
    public static int[] villagerCounts(ServerLevel level, Village village) {
        int[] counts = new int[4];
        for (BuildingSite site : village.houses) {
            // Only houses that recorded a villager count as unloaded. A house with no UUID falls
            // through to "without villager" wherever it is.
            if (site.villagerUuid != null && !level.hasChunkAt(home(site))) {
                counts[2]++;
                continue;
            }
            Villager villager = villager(level, site);
            // Index 3 means no villager, 1 frozen, 0 moving.
            counts[villager == null ? 3 : villager.isNoAi() ? 1 : 0]++;
        }
        return counts;
    }

    /**
     * Pausa de IA: en un pueblo con la pausa puesta y 40 casas o más, los aldeanos
     * a más de 48 bloques de todo jugador se quedan quietos y los cercanos se mueven.
     */
    public static void pauseVillagerAi(ServerLevel level, Village village) {
        if (!village.aiPaused) return;
        // Below 40 houses far stays false, so this same loop unfreezes every loaded villager.
        boolean active = village.houses.size() >= AI_PAUSE_HOUSES;
        List<ServerPlayer> players = level.players();
        // Squared distances avoid a square root: 48 * 48 = 2304. A player at exactly 48 blocks
        // still counts as near, because the test is <=.
        double max = AI_PAUSE_DISTANCE * AI_PAUSE_DISTANCE;
        for (BuildingSite site : village.houses) {
            Villager villager = villager(level, site);
            if (villager == null) continue;
            boolean far = active && players.stream()
                    .noneMatch(p -> p.distanceToSqr(villager.getX(), villager.getY(), villager.getZ()) <= max);
            villager.setNoAi(far);
            // The counter only grows here, so one pass adds up frozen villagers across every
            // village it visits.
            if (far) pausedCount++;
        }
    }

    /** De noche, el aldeano que anda lejos de su casa vuelve dentro. */
    public static void rescueAtNight(ServerLevel level, Village village) {
        if (!level.isDarkOutside()) return;
        for (BuildingSite site : village.houses) {
            Villager villager = villager(level, site);
            if (villager == null) continue;
            BlockPos home = home(site);
            double x = home.getX() + 0.5, z = home.getZ() + 0.5;
            // Compared squared against 64. A villager exactly 8 blocks away stays where it is.
            if (villager.distanceToSqr(x, home.getY(), z) > HOME_RADIUS * HOME_RADIUS) {
                villager.teleportTo(x, home.getY(), z);
                rescuedCount++;
            }
        }
    }

    /** El aldeano vivo y cargado de la casa, o null. */
    private static Villager villager(ServerLevel level, BuildingSite site) {
        if (site.villagerUuid == null) return null;
        // A dead villager is treated the same as a missing one, so revive replaces it.
        return level.getEntity(site.villagerUuid) instanceof Villager v && v.isAlive() ? v : null;
    }

    /** Donde vive el aldeano: el marcador de oro o, si no hay, de pie sobre el suelo de la casa. */
    private static BlockPos home(BuildingSite site) {
        // Without a gold marker the villager stands one block above the floor at the center.
        return site.villagerPos != null ? site.villagerPos : new BlockPos(site.centerX, site.y + 1, site.centerZ);
    }

    private static boolean spawnVillager(ServerLevel level, BuildingSite site) {
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.EVENT);
        // No villager is created, so the site keeps its old UUID and the caller sees false.
        if (villager == null) return false;
        BlockPos home = home(site);
        villager.setPos(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        villager.setCustomName(Component.literal(site.label));
        villager.setCustomNameVisible(true);
        villager.setPersistenceRequired();
        level.addFreshEntity(villager);
        // The UUID is recorded only after the entity is added; every later lookup depends on it.
        site.villagerUuid = villager.getUUID();
        return true;
    }

    /** Escribe el nombre de la casa en su cartel, partido por palabras y centrado en altura. */
    private static void writeSign(ServerLevel level, BuildingSite site) {
        if (site.signPos == null || !(level.getBlockEntity(site.signPos) instanceof SignBlockEntity sign)) return;
        List<String> lines = new ArrayList<>(List.of(""));
        for (String word : (site.label == null ? "" : site.label).split(" ")) {
            String last = lines.get(lines.size() - 1);
            // Greedy wrap at 15 characters. "Casa de la Abuela Ana" gives "Casa de la" (10), then
            // "Abuela Ana", because "Casa de la Abuela" would be 17. A word longer than 15 keeps a
            // line to itself.
            if (!last.isEmpty() && last.length() + 1 + word.length() > SIGN_LINE) lines.add(word);
            else lines.set(lines.size() - 1, last.isEmpty() ? word : last + " " + word);
        }
        // One or two lines start on row 1 to look centred. Three or more start on row 0, and any
        // line past the fourth is not shown.
        int first = lines.size() <= 2 ? 1 : 0;
        SignText text = sign.getFrontText();
        for (int line = 0; line < 4; line++) {
            int i = line - first;
            text = text.setMessage(line, Component.literal(i >= 0 && i < lines.size() ? lines.get(i) : ""));
        }
        sign.setText(text, true);
    }

    /** Giro del cartel de pie para que su texto mire hacia donde mira la casa. */
    private static int signRotation(String facing) {
        // ROTATION_16 steps are 22.5 degrees: 0 south, 4 west, 8 north, 12 east. A null or unknown
        // facing falls back to south.
        return switch (facing == null ? "" : facing) {
            case "west" -> 4;
            case "north" -> 8;
            case "east" -> 12;
            default -> 0;
        };
    }
}
