package com.dornevik.livevillage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Lo que hace una donacion: una mascota si la toma una regla de mascota, si no la casa
 * del modelo que diga la regla de regalo. Tambien coloca las casas de /lv house add.
 */
public final class DonationProcessor {
    private DonationProcessor() {
    }

    /** Resultado: si salio bien, el mensaje, la casa colocada (o null) y un codigo corto para el log. */
    public static final class Result {
        private final boolean ok;
        public final String message;
        public final BuildingSite house;
        public final String code;

        Result(boolean ok, String message, BuildingSite house, String code) {
            this.ok = ok;
            this.message = message;
            this.house = house;
            this.code = code;
        }

        public boolean ok() {
            return ok;
        }
    }

    private static Result fail(String code, String message) {
        return new Result(false, message, null, code);
    }

    /** Una donacion entrante (comando o paquete del cliente). */
    public static Result donate(MinecraftServer server, Village village, long giftId, String giftName,
                                int coins, String donor) {
        if (GiftRules.logging) GiftRules.recordSeen(giftId, giftName, coins);
        String name = TextUtil.normalize(donor);
        if (name.isEmpty()) return fail("sin_donador", "falta el donador.");
        MobRules.Rule pet = MobRules.match(giftId, giftName, coins);
        if (pet != null) {
            MobRules.Result result = MobRules.assignGift(server, village, pet.mob, name);
            return new Result(result.ok, result.message, null, "mascota");
        }
        GiftRules.Rule rule = GiftRules.match(giftId, giftName, coins);
        if (rule == null) {
            return fail("sin_regla", "ninguna regla de regalo encaja con id " + giftId + ", '" + giftName + "', "
                    + coins + " monedas (mira /lv gift list).");
        }
        return addHouse(server, village, rule.model, name, false);
    }

    /**
     * Coloca una casa del modelo dado ("auto": uno de la skin del pueblo) para el donador:
     * busca hueco, la construye, la apunta en el pueblo y lo anuncia a todos.
     */
    public static Result addHouse(MinecraftServer server, Village village, String modelOrAuto, String donor,
                                  boolean isOperator) {
        String name = TextUtil.normalize(donor);
        if (name.isEmpty()) return fail("sin_donador", "falta el donador.");
        if (!village.open && !isOperator && village.houses.stream().noneMatch(h -> name.equalsIgnoreCase(h.donor))) {
            return fail("cerrado", "el pueblo '" + village.name + "' esta cerrado a nuevos donadores y '"
                    + name + "' aun no tiene casa en el.");
        }
        boolean auto = "auto".equalsIgnoreCase(modelOrAuto);
        StyleRegistry.HouseTemplate model = auto ? autoModel(village) : StyleRegistry.findModel(modelOrAuto);
        if (model == null) {
            return fail("sin_modelo", auto ? "el catalogo no tiene modelos."
                    : "no existe el modelo '" + modelOrAuto + "' (mira /lv model list).");
        }

        ServerLevel level = VillageBuilder.resolveLevel(server, village);
        StructureTemplates.TemplateInfo info = StructureTemplates.getStructureInfo(level, model.structure);
        int sizeX = info == null ? Settings.HOUSE_WIDTH : info.sizeX;
        int sizeZ = info == null ? Settings.HOUSE_DEPTH : info.sizeZ;
        // La casa se gira hacia la plaza: se busca hueco para su lado mayor en ambos ejes.
        int half = Math.max(sizeX, sizeZ) / 2;
        BlockPos spot = VillageBuilder.findHouseSpotWithin(level, village, half, half);
        if (spot == null) {
            return fail("sin_sitio", "no encontre un hueco libre y seco alrededor de la plaza de '" + village.name + "'.");
        }

        int toPlazaX = village.centerX - spot.getX();
        int toPlazaZ = village.centerZ - spot.getZ();
        String facing = Math.abs(toPlazaX) >= Math.abs(toPlazaZ)
                ? (toPlazaX >= 0 ? "east" : "west") : (toPlazaZ >= 0 ? "south" : "north");
        BuildingSite site = new BuildingSite(name, name, spot.getX(), spot.getY(), spot.getZ(), facing);
        for (BuildingSite other : village.houses) site.index = Math.max(site.index, other.index);
        site.index++;
        site.houseId = model.id;
        site.sizeX = sizeX;
        site.sizeZ = sizeZ;
        // Ya en la lista: los caminos la rodean en vez de cruzarla.
        village.houses.add(site);
        ChunkForcer.ChunkBatch chunks = ChunkForcer.ChunkBatch.forceArea(level,
                spot.getX() - half, spot.getZ() - half, spot.getX() + half, spot.getZ() + half);
        try {
            VillageBuilder.placeHouse(level, village, site, spot);
        } finally {
            chunks.release();
        }
        // Lo que la casa cambio fuera de su huella (su camino, farolas...) queda ocupado;
        // al quitar la casa, removeHouseBlocks libera esas mismas celdas.
        for (BlockPos pos : site.changedPositions) {
            if (Math.abs(pos.getX() - site.centerX) > site.extentX() || Math.abs(pos.getZ() - site.centerZ) > site.extentZ()) {
                village.occupiedCells.add(VillageRoadBuilder.packPos(pos.getX(), pos.getZ()));
            }
        }

        VillageBuilder.broadcastNewHouse(server, village, site, site.index);
        VillageSavedData.getOrLoad(server.overworld()).setDirty();
        if (village.chunksLoaded) ChunkForcer.forceVillage(level, village, true);
        return new Result(true, "Casa #" + site.index + " de '" + site.label + "' colocada en "
                + site.x + " " + site.y + " " + site.z + ".", site, "ok");
    }

    /** Para "auto": los modelos de la skin del pueblo (o todos si no tiene), por turno. */
    private static StyleRegistry.HouseTemplate autoModel(Village village) {
        List<StyleRegistry.HouseTemplate> models = new ArrayList<>();
        for (StyleRegistry.HouseTemplate model : StyleRegistry.allModels()) {
            if (model.skin.equalsIgnoreCase(village.skin)) models.add(model);
        }
        if (models.isEmpty()) models.addAll(StyleRegistry.allModels());
        return models.isEmpty() ? null : models.get(village.houses.size() % models.size());
    }
}
