/*
 * Keeps the catalog of skins and house models in two ordered maps keyed by the lower-cased name,
 * so lookups ignore case while listings keep the order of insertion. load fixes the file path that
 * reload and save both use. reload either seeds and writes the default catalog when the file is
 * missing, or parses the file into temporary maps and swaps them in only if every entry parsed. If
 * parsing fails, the previous catalog stays and lastError is set. The add and remove methods
 * change only memory until save writes both maps back to the file.
 */
package com.dornevik.livevillage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Catalogo de skins (plaza, poste de los caminos, adorno y lift) y de modelos de casa,
 * guardado en config/livevillage-modelos.json. Si no existe se escribe el de serie: la
 * skin "japon" con sus casas.
 */
public final class StyleRegistry {
    private StyleRegistry() {
    }

    /** Una skin: estructura de la plaza, del poste, del adorno de los caminos (puede faltar) y lift. */
    public static final class StyleEntry {
        public final String name;
        public final Identifier templateName;
        public final Identifier roadTemplate;
        /**
         * May be null when the skin has no "adorno" entry; save then omits the key, and addSkin
         * carries over whatever the replaced skin had.
         */
        public final Identifier structureTemplate;
        /**
         * Vertical lift for every house of this skin, read through HouseTemplate.yOffset; reload
         * uses 0 when "lift" is absent.
         */
        public final int yOffset;

        StyleEntry(String name, Identifier templateName, Identifier roadTemplate, Identifier structureTemplate, int yOffset) {
            this.name = name;
            this.templateName = templateName;
            this.roadTemplate = roadTemplate;
            this.structureTemplate = structureTemplate;
            this.yOffset = yOffset;
        }
    }

    /** Un modelo de casa del catalogo. */
    public static final class HouseTemplate {
        public final String id;
        public final String skin;
        public final int coins;
        public final String category;
        public final Identifier structure;

        HouseTemplate(String id, String skin, int coins, String category, Identifier structure) {
            this.id = id;
            this.skin = skin;
            this.coins = coins;
            this.category = category;
            this.structure = structure;
        }

        /** Las casas se levantan lo que diga el lift de su skin. */
        public int yOffset() {
            // The skin is looked up on each call, so replacing a skin with addSkin changes the
            // lift of models already in the catalog, and a model whose skin is missing gets 0.
            StyleEntry style = find(skin);
            return style == null ? 0 : style.yOffset;
        }
    }

    private static final String FILE_NAME = "livevillage-modelos.json";
    private static final Map<String, StyleEntry> SKINS = new LinkedHashMap<>();
    private static final Map<String, HouseTemplate> MODELS = new LinkedHashMap<>();
    private static Path file;
    private static String lastError;

    public static void load(Path dataDir) {
        file = dataDir.resolve(FILE_NAME);
        reload();
    }

    public static String lastError() {
        return lastError;
    }

    /** Vuelve a leer el fichero; si falta, escribe el catalogo de serie. Devuelve el error o null. */
    public static String reload() {
        lastError = null;
        try {
            // The skin must be added before its models, because addModel rejects a skin it cannot
            // find. The following save writes the file, so the next reload parses it instead of
            // seeding again.
            if (!Files.exists(file)) {
                SKINS.clear();
                MODELS.clear();
                addSkin("japon", "livevillage:japon_plaza", "livevillage:japon_poste", 0);
                addModel("japon_casa1", "japon", "livevillage:japonhouse1", 1, "pequeña");
                addModel("japon_casa2", "japon", "livevillage:japonhouse2", 99, "mediana");
                addModel("japon_casa3", "japon", "livevillage:japonhouse3", 500, "grande");
                save();
                return null;
            }
            // Required keys ("nombre", "plaza", "poste", "id", "skin", "estructura") are read with
            // get, so a missing one throws here before SKINS or MODELS change. Two entries whose
            // names differ only in case share a key, and the later one wins.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            Map<String, StyleEntry> skins = new LinkedHashMap<>();
            for (JsonElement element : root.getAsJsonArray("skins")) {
                JsonObject o = element.getAsJsonObject();
                StyleEntry skin = new StyleEntry(o.get("nombre").getAsString(),
                        Identifier.parse(o.get("plaza").getAsString()), Identifier.parse(o.get("poste").getAsString()),
                        o.has("adorno") ? Identifier.parse(o.get("adorno").getAsString()) : null,
                        o.has("lift") ? o.get("lift").getAsInt() : 0);
                // Keys go through key() so that find and findModel, which lower-case their
                // argument, hit the same entry.
                skins.put(key(skin.name), skin);
            }
            Map<String, HouseTemplate> models = new LinkedHashMap<>();
            for (JsonElement element : root.getAsJsonArray("modelos")) {
                JsonObject o = element.getAsJsonObject();
                HouseTemplate model = new HouseTemplate(o.get("id").getAsString(), o.get("skin").getAsString(),
                        o.has("monedas") ? o.get("monedas").getAsInt() : 0,
                        o.has("categoria") ? o.get("categoria").getAsString() : "",
                        Identifier.parse(o.get("estructura").getAsString()));
                models.put(key(model.id), model);
            }
            SKINS.clear();
            SKINS.putAll(skins);
            MODELS.clear();
            MODELS.putAll(models);
        } catch (Exception e) {
            // Only the first line of the message is kept; String.valueOf turns a null message into
            // the text "null" instead of failing.
            lastError = "no pude leer " + file.getFileName() + ": " + String.valueOf(e.getMessage()).split("\n")[0];
        }
        return lastError;
    }

    public static void save() throws IOException {
        JsonArray skins = new JsonArray();
        for (StyleEntry skin : SKINS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("nombre", skin.name);
            o.addProperty("plaza", skin.templateName.toString());
            o.addProperty("poste", skin.roadTemplate.toString());
            if (skin.structureTemplate != null) o.addProperty("adorno", skin.structureTemplate.toString());
            // "lift" is always written, even when it is 0, while "adorno" is written only when
            // present, which matches the has() checks in reload.
            o.addProperty("lift", skin.yOffset);
            skins.add(o);
        }
        JsonArray models = new JsonArray();
        for (HouseTemplate model : MODELS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", model.id);
            o.addProperty("skin", model.skin);
            o.addProperty("estructura", model.structure.toString());
            o.addProperty("monedas", model.coins);
            o.addProperty("categoria", model.category);
            models.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("skins", skins);
        root.add("modelos", models);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    /**
     * Locale.ROOT keeps keys the same on every system locale; with a Turkish locale, for example,
     * "I" would otherwise lower-case to a dotless i.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the map's live view, so callers such as autoModel see later additions and reloads
     * without a new call.
     */
    public static Collection<HouseTemplate> allModels() {
        return MODELS.values();
    }

    public static Collection<StyleEntry> skins() {
        return SKINS.values();
    }

    public static StyleEntry find(String skinName) {
        return skinName == null ? null : SKINS.get(key(skinName));
    }

    public static HouseTemplate findModel(String id) {
        return id == null ? null : MODELS.get(key(id));
    }

    public static List<String> listModelIds() {
        List<String> ids = new ArrayList<>();
        for (HouseTemplate model : MODELS.values()) ids.add(model.id);
        return ids;
    }

    public static List<String> listSkinNames() {
        List<String> names = new ArrayList<>();
        for (StyleEntry skin : SKINS.values()) names.add(skin.name);
        return names;
    }

    /** Añade un modelo; devuelve el motivo si no se puede, o null. */
    public static String addModel(String id, String skin, String structure, int coins, String category) {
        // The model stores style.name rather than the argument, so a model added with skin "JAPON"
        // is saved as "japon", the skin's own spelling.
        StyleEntry style = find(skin);
        if (style == null) {
            return "No existe la skin '" + skin + "'. Disponibles: " + String.join(", ", listSkinNames());
        }
        // Duplicates are checked case-insensitively, so "Japon_Casa1" is refused while
        // "japon_casa1" exists.
        if (findModel(id) != null) return "Ya existe el modelo '" + id + "'.";
        try {
            // A blank category is stored as "personalizado". Identifier.parse throws on a
            // malformed structure name, and that throw is turned into the returned message, with
            // the map left unchanged.
            MODELS.put(key(id), new HouseTemplate(id, style.name, coins,
                    category.isBlank() ? "personalizado" : category, Identifier.parse(structure)));
        } catch (Exception e) {
            return "Nombre de estructura invalido: '" + structure + "'";
        }
        return null;
    }

    public static boolean removeModel(String id) {
        return MODELS.remove(key(id)) != null;
    }

    /** Añade (o sustituye) una skin. */
    public static void addSkin(String name, String plaza, String pole, int lift) {
        // addSkin takes no adorno argument, so a replaced skin keeps its previous one, and a new
        // skin starts without one.
        StyleEntry old = find(name);
        SKINS.put(key(name), new StyleEntry(name, Identifier.parse(plaza), Identifier.parse(pole),
                old == null ? null : old.structureTemplate, lift));
    }

    /** Quita una skin; false si no existe o algun modelo la usa. */
    public static boolean removeSkin(String name) {
        if (find(name) == null) return false;
        // Models store the skin's canonical name, so a case-insensitive comparison finds every
        // model that uses this skin, whatever case the caller typed.
        for (HouseTemplate model : MODELS.values()) {
            if (model.skin.equalsIgnoreCase(name)) return false;
        }
        SKINS.remove(key(name));
        return true;
    }
}
