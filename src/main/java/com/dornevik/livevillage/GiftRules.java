package com.dornevik.livevillage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reglas "regalo -> modelo de casa", en config/livevillage-regalos.json. Una regla va por
 * id de regalo, por nombre, por monedas exactas o por tramo de monedas; si encajan varias
 * gana la mas concreta, en ese orden (entre tramos, el mas estrecho).
 */
public final class GiftRules {
    private GiftRules() {
    }

    public static final class Rule {
        public long giftId;
        public String giftName;
        public int coins;
        public int minCoins;
        public int maxCoins;
        public String model;

        public String describe() {
            if (giftId > 0) return "id " + giftId;
            if (hasName()) return "nombre '" + giftName + "'";
            if (coins > 0) return coins + " monedas";
            return "de " + minCoins + " a " + maxCoins + " monedas";
        }

        private boolean hasName() {
            return giftName != null && !giftName.isBlank();
        }

        boolean matches(long id, String name, int amount) {
            if (giftId > 0) return giftId == id;
            if (hasName()) return name != null && giftName.trim().equalsIgnoreCase(name.trim());
            if (coins > 0) return coins == amount;
            return amount >= minCoins && amount <= maxCoins;
        }

        /** Cuanto mas alto, mas concreta: id > nombre > monedas > tramo (estrecho > ancho). */
        long rank() {
            if (giftId > 0) return Long.MAX_VALUE;
            if (hasName()) return Long.MAX_VALUE - 1;
            if (coins > 0) return Long.MAX_VALUE - 2;
            return (long) minCoins - maxCoins;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<Rule> RULES = new ArrayList<>();
    private static final Map<Long, String> SEEN = new LinkedHashMap<>();
    /** Con /lv gift log on se apunta cada regalo que entra. */
    public static boolean logging = false;
    private static Path file;
    private static String lastError;

    public static void load(Path dataDir) {
        file = dataDir.resolve("livevillage-regalos.json");
        reload();
    }

    public static String lastError() {
        return lastError;
    }

    /** Vuelve a leer el fichero (sin fichero, no hay reglas). Devuelve el error o null. */
    public static String reload() {
        lastError = null;
        try {
            Rule[] read = Files.exists(file) ? GSON.fromJson(Files.readString(file), Rule[].class) : null;
            RULES.clear();
            if (read != null) {
                for (Rule rule : read) if (rule != null && rule.model != null) RULES.add(rule);
            }
        } catch (Exception e) {
            lastError = "no pude leer " + file.getFileName() + ": " + String.valueOf(e.getMessage()).split("\n")[0];
        }
        return lastError;
    }

    public static void save() throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(RULES));
    }

    public static List<Rule> rules() {
        return RULES;
    }

    public static void addRule(Rule rule) {
        RULES.add(rule);
    }

    /** La regla mas concreta que encaja con el regalo, o null. */
    public static Rule match(long giftId, String giftName, int coins) {
        Rule best = null;
        for (Rule rule : RULES) {
            if (rule.matches(giftId, giftName, coins) && (best == null || rule.rank() > best.rank())) best = rule;
        }
        return best;
    }

    /** Regalos vistos con el registro encendido: id -> nombre y monedas. */
    public static Map<Long, String> seenGifts() {
        return SEEN;
    }

    public static void recordSeen(long id, String name, int coins) {
        String text = (name == null || name.isBlank() ? "?" : name) + " (" + coins + " monedas)";
        SEEN.put(id, text);
        LiveVillage.LOGGER.info("[LiveVillage] Regalo visto: id {} -> {}", id, text);
    }
}
