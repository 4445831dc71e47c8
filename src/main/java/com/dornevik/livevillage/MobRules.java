package com.dornevik.livevillage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Mascotas por regalo: las reglas "regalo -> mob" (config/livevillage-mascotas.json)
 * y las mascotas en el mundo, cada una guardada con la casa de su donador.
 * Gana la regla más concreta: id de regalo, luego nombre, luego monedas exactas, luego tramo.
 */
public final class MobRules {

    private MobRules() {}

    public static final String FILE_NAME = "livevillage-mascotas.json";
    /** Etiqueta de las mascotas del mod. */
    public static final String PET_TAG = "livevillage_pet";
    /** Más lejos de esto de su puerta, la correa la trae de vuelta. */
    private static final double TETHER_RADIUS = 16;
    /** Más lejos de esto, "recoger" la cuenta como fuera de casa. */
    private static final double HOME_RADIUS = 4;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final List<Rule> RULES = new ArrayList<>();
    private static Path file;
    private static String lastError;

    /** Una regla: el primer criterio puesto (id, nombre, monedas, tramo) es el que cuenta. */
    public static final class Rule {
        public long giftId;
        public String giftName;
        public int coins, minCoins, maxCoins;
        public String mob;

        private int rank() {
            return giftId > 0 ? 4 : hasName() ? 3 : coins > 0 ? 2 : 1;
        }

        private boolean hasName() {
            return giftName != null && !giftName.isBlank();
        }

        private boolean matches(long id, String name, int amount) {
            if (giftId > 0) return giftId == id;
            if (hasName()) return giftName.trim().equalsIgnoreCase(TextUtil.normalize(name));
            if (coins > 0) return coins == amount;
            return (minCoins > 0 || maxCoins > 0) && amount >= minCoins && (maxCoins <= 0 || amount <= maxCoins);
        }

        public String describe() {
            if (giftId > 0) return "regalo id " + giftId;
            if (hasName()) return "regalo '" + giftName + "'";
            if (coins > 0) return coins + " monedas";
            return "de " + minCoins + " a " + (maxCoins > 0 ? String.valueOf(maxCoins) : "...") + " monedas";
        }
    }

    /** Resultado de dar una mascota. */
    public static final class Result {
        public final boolean ok;
        public final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    // ----- reglas -----

    public static void load(Path dataDir) {
        file = dataDir.resolve(FILE_NAME);
        reload();
    }

    public static String lastError() {
        return lastError;
    }

    /** Vuelve a leer el fichero; devuelve el error o null. Si no se puede leer, quedan las reglas de antes. */
    public static String reload() {
        if (file == null) file = ModCommon.dataPath().resolve(FILE_NAME);
        lastError = null;
        if (!Files.exists(file)) {
            RULES.clear();
            return null;
        }
        try {
            Rule[] read = GSON.fromJson(Files.readString(file), Rule[].class);
            List<Rule> valid = new ArrayList<>();
            int skipped = 0;
            for (Rule rule : read == null ? new Rule[0] : read) {
                if (rule != null && rule.mob != null && isKnownEntity(rule.mob)) valid.add(rule);
                else skipped++;
            }
            RULES.clear();
            RULES.addAll(valid);
            if (skipped > 0) lastError = skipped + " regla(s) sin mob valido en " + FILE_NAME + ", ignoradas.";
        } catch (Exception e) {
            lastError = "No pude leer " + FILE_NAME + ": " + e.getMessage();
        }
        return lastError;
    }

    public static List<Rule> rules() {
        return RULES;
    }

    /** La regla más concreta que encaja con el regalo, o null. */
    public static Rule match(long giftId, String giftName, int coins) {
        Rule best = null;
        for (Rule rule : RULES) {
            if (rule.matches(giftId, giftName, coins) && (best == null || rule.rank() > best.rank())) best = rule;
        }
        return best;
    }

    public static void addRule(Rule rule) {
        RULES.add(rule);
    }

    /** Quita la regla número n (como la muestra /lv mob list). */
    public static boolean removeRule(int n) {
        if (n < 1 || n > RULES.size()) return false;
        RULES.remove(n - 1);
        return true;
    }

    public static void save() throws IOException {
        if (file == null) file = ModCommon.dataPath().resolve(FILE_NAME);
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(RULES));
    }

    /** Los ids de entidad del registro, para las sugerencias. */
    public static List<String> knownEntityIds() {
        return BuiltInRegistries.ENTITY_TYPE.keySet().stream().map(Object::toString).sorted().toList();
    }

    /** Con o sin "minecraft:". */
    public static boolean isKnownEntity(String id) {
        return id != null && EntityType.byString(fullId(id)).isPresent();
    }

    private static String fullId(String id) {
        return id.contains(":") ? id : "minecraft:" + id;
    }

    // ----- mascotas en el mundo -----

    /** Da la mascota a la casa del donador en el pueblo (la más reciente si tiene varias). */
    public static Result assignGift(MinecraftServer server, Village village, String mob, String donor) {
        if (mob == null || !isKnownEntity(mob)) return new Result(false, "No existe la entidad '" + mob + "'.");
        String id = fullId(mob);
        BuildingSite house = null;
        for (BuildingSite site : village.houses) {
            if (owns(site, donor)) house = site;
        }
        if (house == null) {
            return new Result(false, "'" + TextUtil.normalize(donor) + "' no tiene casa en '" + village.name
                    + "'. Primero necesita una casa (/lv house add).");
        }
        if (spawnPet(VillageBuilder.resolveLevel(server, village), house, id) == null) {
            return new Result(false, "No se puede crear '" + id + "' como mascota.");
        }
        house.petMobs.add(id);
        VillageSavedData.getOrLoad(server.overworld()).setDirty();
        return new Result(true, "Mascota " + id + " para '" + house.donor + "' en la casa #" + house.index
                + " (" + house.label + ").");
    }

    /** Vuelve a poner las mascotas de la casa (tras regenerarla): fuera las viejas, una nueva por mob. */
    public static void spawnHousePets(ServerLevel level, BuildingSite site) {
        discardPets(level, site);
        for (String mob : site.petMobs) spawnPet(level, site, mob);
    }

    /** Quita las mascotas de la casa y su lista; devuelve cuántas había en el mundo. */
    public static int clearHousePets(ServerLevel level, BuildingSite site) {
        int removed = discardPets(level, site);
        site.petMobs.clear();
        return removed;
    }

    public static void clearVillagePets(ServerLevel level, Village village) {
        for (BuildingSite site : village.houses) clearHousePets(level, site);
    }

    /** Correa: la mascota que se ha alejado demasiado de su casa vuelve a la puerta. */
    public static void tetherPets(ServerLevel level, Village village) {
        for (BuildingSite site : village.houses) bringHome(level, site, TETHER_RADIUS);
    }

    /** Lleva a casa las mascotas del donador que están fuera; -1 si no existe la casa pedida. */
    public static int bringPetsHome(MinecraftServer server, Village village, String donor, int house) {
        List<BuildingSite> sites = village.houses;
        if (house > 0) {
            BuildingSite site = village.houseAt(house);
            if (site == null) return -1;
            sites = List.of(site);
        }
        ServerLevel level = VillageBuilder.resolveLevel(server, village);
        int moved = 0;
        for (BuildingSite site : sites) {
            if (owns(site, donor)) moved += bringHome(level, site, HOME_RADIUS);
        }
        return moved;
    }

    private static boolean owns(BuildingSite site, String donor) {
        return site.donor != null && site.donor.equalsIgnoreCase(TextUtil.normalize(donor));
    }

    /** Delante de la casa, en el lado que mira a la plaza (donde queda la puerta). */
    private static BlockPos spot(BuildingSite site) {
        int dx = 0, dz = 0;
        switch (site.facing == null ? "" : site.facing) {
            case "east" -> dx = site.halfWidth() + 1;
            case "west" -> dx = -site.halfWidth() - 1;
            case "south" -> dz = site.halfDepth() + 1;
            default -> dz = -site.halfDepth() - 1;
        }
        return new BlockPos(site.centerX + dx, site.y + 1, site.centerZ + dz);
    }

    private static Entity spawnPet(ServerLevel level, BuildingSite site, String mob) {
        Entity pet = EntityType.byString(mob).map(type -> (Entity) type.create(level, EntitySpawnReason.EVENT))
                .orElse(null);
        if (pet == null) return null;
        BlockPos spot = spot(site);
        pet.setPos(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        pet.setCustomName(Component.literal("Mascota de " + site.donor));
        pet.setCustomNameVisible(true);
        if (pet instanceof Mob m) m.setPersistenceRequired();
        pet.addTag(PET_TAG);
        level.addFreshEntity(pet);
        site.petUuids.add(pet.getUUID());
        return pet;
    }

    private static int discardPets(ServerLevel level, BuildingSite site) {
        int removed = 0;
        for (UUID uuid : site.petUuids) {
            Entity pet = level.getEntity(uuid);
            if (pet != null) {
                pet.discard();
                removed++;
            }
        }
        site.petUuids.clear();
        return removed;
    }

    /** Trae a la puerta las mascotas cargadas de la casa a más de radius bloques; devuelve cuántas. */
    private static int bringHome(ServerLevel level, BuildingSite site, double radius) {
        BlockPos spot = spot(site);
        double x = spot.getX() + 0.5, z = spot.getZ() + 0.5;
        int moved = 0;
        for (UUID uuid : site.petUuids) {
            Entity pet = level.getEntity(uuid);
            if (pet != null && pet.distanceToSqr(x, spot.getY(), z) > radius * radius) {
                pet.teleportTo(x, spot.getY(), z);
                moved++;
            }
        }
        return moved;
    }
}
