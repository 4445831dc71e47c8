/*
 * Drives the test game through the house, village and gift commands and checks the chat output,
 * the text map printed by "map N", the saved village data and the gift config file. Structure
 * templates and the gift log are static state shared across the JVM, so limpiar resets them before
 * and after each test. The helpers build a small 3x3x3 template, pull placement coordinates out of
 * chat, turn maps into grids of block names, and count the tiles a village stores. The tests check
 * the door facing the plaza, the fallback house, persistence across restarts, gift-rule
 * precedence, and that remove, regenerate and delete leave the terrain as expected.
 */
package com.dornevik.livevillage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Casas y reglas de regalo: house add/addto/donate/list/tp/remove/regenerate, village regenerate/delete, gift. */
class CasasTest {
    // Estado estatico compartido en la JVM: la cache de estructuras y el registro de regalos.
    @BeforeEach
    @AfterEach
    void limpiar() {
        // Without this, a template cached from one test's folder could be served to a test whose
        // casa never wrote it.
        StructureTemplates.clearCaches();
        GiftRules.logging = false;
        // Clearing the seen gifts lets "Todavia no ha entrado ningun regalo." hold at the start of
        // the log test.
        GiftRules.seenGifts().clear();
    }

    /** japonhouse1 (modelo japon_casa1): suelo de adoquin 3x3, puerta al sur y la marca de oro. */
    static void casa(Partida p) throws Exception {
        List<String> b = new ArrayList<>();
        // The floor is a 3x3 layer of cobblestone at y 0. The two door halves stand at x 1, z 2
        // facing north, and the gold marker is at 0 1 0.
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) b.add(x + " 0 " + z + " minecraft:cobblestone");
        b.add("1 1 2 minecraft:oak_door facing=north,half=lower");
        b.add("1 2 2 minecraft:oak_door facing=north,half=upper");
        b.add("0 1 0 minecraft:gold_block");
        p.estructura("livevillage:japonhouse1", 3, 3, 3, b.toArray(new String[0]));
    }

    /** x y z de "colocada en x y z" del donador. */
    static int[] sitio(String out, String donador) {
        // The donor name goes into the pattern unescaped; the tests only pass plain letters. The
        // three groups give x, y and z.
        Matcher m = Pattern.compile("de '" + donador + "' colocada en (-?\\d+) (-?\\d+) (-?\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }

    /** Las filas del mapa, sin cabecera ni leyenda. */
    static List<String> filas(String out) {
        // Rows containing " at " are the header line, such as "Dev (@) at x 64 z", and rows
        // containing "legend" are the legend. The 6-character "[map] " prefix is stripped from the
        // rest.
        return out.lines().filter(l -> l.startsWith("[map] ") && !l.contains(" at ") && !l.contains("legend"))
                .map(l -> l.substring(6)).toList();
    }

    /** El mapa con cada simbolo cambiado por su bloque (la leyenda asigna los simbolos segun aparecen). */
    static List<List<String>> vista(String out) {
        // Each map character is replaced with the word after its first "'c' " in the output: the
        // +4 skips the quote, the character, the quote and the space. For example, with the legend
        // "'#' minecraft:cobblestone", the row "#@" becomes [minecraft:cobblestone, @]. Symbols
        // follow the order in which blocks appear, so two maps can only be compared by block name.
        return filas(out).stream().map(f -> f.chars().mapToObj(c -> c == '@' ? "@" : out.substring(
                out.indexOf("'" + (char) c + "' ") + 4).split("[ \n]")[0]).toList()).toList();
    }

    static char simbolo(String out, String bloque) {
        // The \b stops a search for minecraft:cobblestone from matching a longer id that continues
        // with an underscore. '?' means the block is not in the legend.
        Matcher m = Pattern.compile("'(.)' " + bloque + "\\b").matcher(out);
        return m.find() ? m.group(1).charAt(0) : '?';
    }

    /** Cuantas celdas de camino, reservadas y ocupadas guarda el pueblo en el mundo. */
    static String celdas(Path dir) throws Exception {
        // Reads the first stored village from the save file. The three counts are joined with
        // spaces, so a whole snapshot can be compared with one assertEquals.
        CompoundTag v = NbtIo.readCompressed(dir.resolve("world/data/livevillage/livevillage_data.dat"),
                NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("data").getListOrEmpty("villages").getCompoundOrEmpty(0);
        return v.getListOrEmpty("roadTiles").size() + " " + v.getListOrEmpty("reservedTiles").size() + " "
                + v.getListOrEmpty("occupiedCells").size();
    }

    @Test
    void casaAddConstruyeLaEstructuraMirandoALaPlazaYLoAnuncia(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        casa(p);
        assertTrue(p.run("/lv house add auto Ana").contains("[chat Dev] No hay pueblo activo. Usa /lv village setactive"));
        String out = p.run("as Bob /lv village list", "/lv village create Sol", "/lv house add japon_casa1 Ana");
        assertTrue(out.contains("[chat Bob] ★ ¡Nueva casa en Sol! Donada por Ana (casa #1) ★"), out);
        int[] c = sitio(out, "Ana");
        // La puerta da a la plaza (0 0) y a 3 o menos de la entrada hay camino.
        int dx = Math.abs(c[0]) >= Math.abs(c[2]) ? -Integer.signum(c[0]) : 0, dz = dx == 0 ? -Integer.signum(c[2]) : 0;
        String mapa = p.run("/lv house tp 1", "map 5");
        List<String> f = filas(mapa);
        // The map rows run along z and the columns along x, with the player at 5,5 after tp. One
        // step away from the plaza must be floor, and one step toward it must be the door.
        assertEquals(simbolo(mapa, "minecraft:cobblestone"), f.get(5 - dz).charAt(5 - dx), mapa);
        assertEquals(simbolo(mapa, "minecraft:oak_door"), f.get(5 + dz).charAt(5 + dx), mapa);
        boolean camino = false;
        // A 7x7 window centred two steps in front of the door must contain at least one
        // polished_andesite road cell.
        for (int i = -3; i <= 3; i++) for (int j = -3; j <= 3; j++) {
            camino |= f.get(5 + 2 * dz + i).charAt(5 + 2 * dx + j) == simbolo(mapa, "minecraft:polished_andesite");
        }
        assertTrue(camino, mapa);

        // addto: sin .nbt (japon_casa2) va la casa de respaldo; modelo o pueblo desconocido, rechazados.
        out = p.run("/lv house addto Sol japon_casa2 Bea", "/lv house addto Sol nada Eva", "/lv house addto Luna auto Eva");
        assertTrue(out.contains("[chat Bob] ★ ¡Nueva casa en Sol! Donada por Bea (casa #2) ★"), out);
        assertTrue(out.contains("No se coloco la casa: no existe el modelo 'nada' (mira /lv model list)."), out);
        assertTrue(out.contains("[chat Dev] No existe el pueblo 'Luna'."), out);
        assertTrue(p.run("/lv house tp 2", "map 1").contains("minecraft:deepslate_tiles"));
    }

    @Test
    void casaListYTpTrasReiniciar(@TempDir Path dir) {
        Partida p = new Partida(dir);
        int[] c = sitio(p.run("/lv village create Sol", "/lv house add auto Ana", "/lv house add auto Bea"), "Bea");
        p.reiniciar();
        String lista = p.run("/lv house list Sol");
        assertTrue(lista.contains("Casas de 'Sol' (2):"), lista);
        assertTrue(lista.contains(" #2 Bea  Bea  (" + c[0] + " " + c[1] + " " + c[2] + ")"), lista);
        // tp puts the player at y 64, one above the house's stored y of 63, over its x and z.
        assertTrue(p.run("/lv house tp 2", "map 0").contains("Dev (@) at " + c[0] + " 64 " + c[2]));
        assertTrue(p.run("/lv house tp 7").contains("No hay ninguna casa #7 en 'Sol'. Mira /lv house list."));
    }

    @Test
    void donateUsaLaReglaMasConcretaYRechaza(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        casa(p);
        p.run("/lv village create Sol", "/lv gift set id 5655 japon_casa1", "/lv gift set nombre japon_casa2 Rosa");
        assertTrue(p.run("/lv gift test 5655 1 Rosa").contains("->  japon_casa1   (por la regla: id 5655)"));
        assertTrue(p.run("/lv gift test 7 1 Rosa").contains("->  japon_casa2   (por la regla: nombre 'Rosa')"));
        // The text after the coins is "gift name|donor". Below, a text with no '|' is taken as the
        // donor with an empty gift name, and a blank donor after the '|' is rejected.
        String out = p.run("/lv house donate Sol 5655 1 Rosa|Ana", "/lv house donate Sol 7 1 Rosa|Bea");
        assertTrue(out.contains("Casa #1 de 'Ana' colocada.") && out.contains("Casa #2 de 'Bea' colocada."), out);
        String casa1 = p.run("/lv house tp 1", "map 1"), casa2 = p.run("/lv house tp 2", "map 1");
        // House 1 came from the template and shows cobblestone. House 2 fell back to a built-in
        // house because japon_casa2 has no template.
        assertTrue(casa1.contains("minecraft:cobblestone") && !casa2.contains("minecraft:cobblestone"), casa2);

        assertTrue(p.run("/lv house donate Sol 7 3 Pepe").contains("No se coloco la casa: ninguna regla de regalo"
                + " encaja con id 7, '', 3 monedas (mira /lv gift list)."));
        assertTrue(p.run("/lv house donate Sol 5655 1 Rosa| ").contains("Falta el donador. Formato:"));
        // Cerrado: dona quien ya tiene casa; un operador aun pone casas con house add.
        out = p.run("/lv village close Sol", "/lv house donate Sol 5655 1 Nuevo", "/lv house donate Sol 5655 1 Ana",
                "/lv house add auto Nuevo");
        assertTrue(out.contains("el pueblo 'Sol' esta cerrado a nuevos donadores y 'Nuevo' aun no tiene casa en el."), out);
        assertTrue(out.contains("Casa #3 de 'Ana' colocada.") && out.contains("Casa #4 de 'Nuevo' colocada en "), out);
    }

    @Test
    void giftSetListRemoveSeGuardanYTestNoColoca(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        String out = p.run("/lv gift set id 5655 japon_casa1", "/lv gift set monedas 99 japon_casa2",
                "/lv gift set tramo 1 50 japon_casa3", "/lv gift set nombre japon_casa1 Galaxia", "/lv gift set id 9 nada");
        assertTrue(out.contains("No existe el modelo 'nada'. Mira /lv model list."), out);
        assertTrue(p.run("/lv gift remove 5").contains("Numero fuera de rango (1..4). Mira /lv gift list."));
        // After removal the remaining rules are renumbered, so the list read back after restart
        // shows them as 1 to 3.
        assertTrue(p.run("/lv gift remove 2").contains("Regla quitada: 99 monedas -> japon_casa2.  Quedan 3."));
        assertTrue(Files.readString(dir.resolve("config/livevillage-regalos.json")).contains("Galaxia"));
        p.reiniciar();
        out = p.run("/lv gift list");
        assertTrue(out.contains("  1. id 5655  ->  japon_casa1\n") && out.contains("  2. de 1 a 50 monedas  ->  japon_casa3\n")
                && out.contains("  3. nombre 'Galaxia'  ->  japon_casa1\n"), out);
        out = p.run("/lv village create Sol", "/lv gift test 1 20 Otra", "/lv gift test 1 60 Otra", "/lv house list");
        assertTrue(out.contains("id 1 / 'Otra' / 20 monedas  ->  japon_casa3   (por la regla: de 1 a 50 monedas)"), out);
        assertTrue(out.contains("Ese regalo NO daria casa: id 1, 'Otra', 60 monedas. Ninguna regla encaja."), out);
        assertTrue(out.contains("'Sol' no tiene casas todavia."), out);
        // Truncated JSON makes the next restart log a read error instead of failing.
        Files.writeString(dir.resolve("config/livevillage-regalos.json"), "[{");
        assertTrue(p.reiniciar().contains("[log] [LiveVillage] Regalos: no pude leer livevillage-regalos.json"));
    }

    @Test
    void reglasGanaLaMasConcreta(@TempDir Path dir) {
        Partida p = new Partida(dir);
        // Only the 1-1000 range covers 500. Both ranges cover 12, and the 10-20 range wins. The
        // exact 15-coin rule beats both ranges, the name rule (matched regardless of case, as ROSA
        // shows) beats coins, and the id rule beats the name rule.
        p.run("/lv gift set tramo 1 1000 japon_casa1", "/lv gift set tramo 10 20 japon_casa2",
                "/lv gift set monedas 15 japon_casa3", "/lv gift set nombre japon_casa1 Rosa", "/lv gift set id 7 japon_casa2");
        String out = p.run("/lv gift test 1 500 x", "/lv gift test 1 12 x", "/lv gift test 1 15 x",
                "/lv gift test 1 15 ROSA", "/lv gift test 7 15 Rosa");
        assertTrue(out.contains("'x' / 500 monedas  ->  japon_casa1   (por la regla: de 1 a 1000"), out);
        assertTrue(out.contains("'x' / 12 monedas  ->  japon_casa2   (por la regla: de 10 a 20"), out);
        assertTrue(out.contains("'x' / 15 monedas  ->  japon_casa3   (por la regla: 15 monedas)"), out);
        assertTrue(out.contains("'ROSA' / 15 monedas  ->  japon_casa1   (por la regla: nombre 'Rosa')"), out);
        assertTrue(out.contains("id 7 / 'Rosa' / 15 monedas  ->  japon_casa2   (por la regla: id 7)"), out);
    }

    @Test
    void giftLogApuntaDonateYElPaqueteDelCliente(@TempDir Path dir) throws Exception {
        // A feed folder, named through a system property, holds one line for the connect command
        // to read. The property is cleared afterwards so that later tests do not see it.
        Files.writeString(Files.createDirectories(dir.resolve("tt")).resolve("streamer.txt"), "5655,Rosa,1,1,Ana\n");
        System.setProperty("livevillage.tiktok.dir", dir.resolve("tt").toString());
        Partida p = new Partida(dir);
        String out = p.run("/lv gift log show", "/lv gift log on", "/lv village create Sol",
                "/lv house donate Sol 42 7 Lirio|Eva", "/lv tiktok connect streamer Sol", "/lv gift log off",
                "/lv house donate Sol 43 9 Bea", "/lv gift log show");
        System.clearProperty("livevillage.tiktok.dir");
        assertTrue(out.contains("Todavia no ha entrado ningun regalo."), out);
        // The log records the donate (42) and the fed gift (5655) only while logging was on. Gift
        // 43, donated after "log off", must not appear.
        assertTrue(out.endsWith("[chat Dev] Regalos vistos (id -> nombre y monedas):\n"
                + "[chat Dev]   42  ->  Lirio (7 monedas)\n[chat Dev]   5655  ->  Rosa (1 monedas)\n"), out);
    }

    @Test
    void houseRemoveDevuelveElMundoYLasCeldasTrasReiniciar(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        String antes = p.run("/lv village create Sol", "map 25");
        // Restarting first gets the village data written, so celdas snapshots the tiles of a
        // village with no houses.
        p.reiniciar();
        String celdas = celdas(dir);
        p.run("/lv house add auto Ana", "/lv house add auto Bea");
        p.reiniciar();
        assertTrue(p.run("/lv house remove 2", "/lv house remove 1").contains("Casa #1 (Ana) quitada y terreno restaurado."));
        // Removing both houses must return the map to its state before any house was built, and
        // after a restart the stored tile counts must be back to that snapshot.
        assertEquals(vista(antes), vista(p.run("map 25")));
        assertTrue(p.run("/lv house list").contains("'Sol' no tiene casas todavia."));
        p.reiniciar();
        assertEquals(celdas, celdas(dir));
    }

    @Test
    void houseYVillageRegenerateRehacenEnSuSitio(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        casa(p);
        p.run("/lv village create Sol", "/lv house add japon_casa1 Ana");
        String antes = p.run("map 30");
        assertTrue(p.run("/lv house regenerate 1").contains("Casa #1 (Ana) rehecha."));
        assertEquals(vista(antes), vista(p.run("map 30")));
        p.reiniciar();
        // Whole-village regenerate runs after a restart, so it rebuilds from the saved data alone.
        assertTrue(p.run("/lv village regenerate Sol").contains("Pueblo 'Sol' regenerado entero (1 casas"));
        // Todo lo construido sigue igual; los caminos de salida, trazados de nuevo, pueden sumar una franja.
        List<List<String>> a = vista(antes), b = vista(p.run("map 30"));
        for (int i = 0; i < a.size(); i++) for (int j = 0; j < a.size(); j++) {
            // Grass cells are skipped because the exit roads are traced again and may cover more
            // of them. Every other cell must match.
            if (!a.get(i).get(j).endsWith("grass_block")) assertEquals(a.get(i).get(j), b.get(i).get(j), i + " " + j);
        }
        assertTrue(p.run("/lv house regenerate 4").contains("No hay ninguna casa #4 en 'Sol'."));
    }

    @Test
    void villageDeleteRestauraLasCasasYDejaLaPlaza(@TempDir Path dir) {
        Partida p = new Partida(dir);
        String plaza = p.run("/lv village create Sol", "map 25");
        p.run("/lv house add auto Ana", "/lv house add auto Bea");
        // Deleting a village restores every house site, so the map matches the one taken when only
        // the plaza existed. The restart then shows that no data was left behind.
        assertTrue(p.run("/lv village delete Sol").contains("Pueblo 'Sol' borrado: 2 casas restauradas y datos eliminados."));
        assertEquals(vista(plaza), vista(p.run("map 25")));
        p.reiniciar();
        assertTrue(p.run("/lv village list", "/lv house list Sol").contains("No hay pueblos todavia.\n[chat Dev] No existe el pueblo 'Sol'."));
    }
}
