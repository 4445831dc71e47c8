/*
 * Exercises the villagers that houses get, by driving a Partida through chat commands and then
 * reading the saved world back as NBT. Most tests build village Sol with pueblo, place houses, and
 * call mundo to save; aldeano, bloque and cartel then find a villager by exact custom name, a
 * block by exact coordinates, and the sign text above a house centre. Because Partida keeps
 * running after mundo, a test can mix commands, ticks and world checks in any order. The cases
 * cover placement and removal, revive, the startup restock, rename, list status, the AI pause, the
 * return home at night and the rejection messages.
 */
package com.dornevik.livevillage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Aldeanos de las casas: acabado, revive, reposicion al arrancar, rename, lista, pausa de IA y rescate. */
class AldeanosTest {

    /** Pueblo 'Sol' con el modelo 'casa': 7x5x7, oro en el centro, esmeralda y lapis encima (no se mueven al girar). */
    static Partida pueblo(Path dir) throws Exception {
        Partida p = new Partida(dir);
        // Each block string is "x y z id [state]" in template coordinates. The gold block at 3 1 3
        // marks the centre column, and the stone bricks and the lower door half sit on the z = 0
        // edge.
        p.estructura("prueba:casa", 7, 5, 7, "3 0 0 minecraft:stone_bricks", "3 1 3 minecraft:gold_block",
                "3 3 3 minecraft:emerald_block", "3 4 3 minecraft:lapis_block",
                "3 1 0 minecraft:oak_door facing=south,half=lower");
        // House commands that name no village act on the active one. Creating Sol makes it active,
        // which is why the tests can run "/lv house add casa Ana" without naming it.
        p.run("/lv model add casa japon 10 prueba:casa", "/lv village create Sol");
        return p;
    }

    /** Centro {x, z} de la casa, tal como lo dice el chat al colocarla. */
    static int[] centro(String salida) {
        // Only the x and z are captured, and y must read 63. A placement at any other height makes
        // find fail, and assertTrue then prints the whole output.
        Matcher m = Pattern.compile("colocada en (-?\\d+) 63 (-?\\d+)").matcher(salida);
        assertTrue(m.find(), salida);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** Una linea de la salida casa con la expresion. */
    static boolean hay(String salida, String expresion) {
        // find rather than matches, so the expression may hit anywhere inside the output. Callers
        // escape the literal parentheses.
        return Pattern.compile(expresion).matcher(salida).find();
    }

    /** Guarda la partida y lee el mundo guardado (region.dat). */
    static CompoundTag mundo(Partida p) throws Exception {
        // "stop" gets the save written to world/region.dat before it is read. The tests keep
        // sending commands to the same Partida afterwards.
        p.run("stop");
        return NbtIo.readCompressed(p.carpeta.resolve("world/region.dat"), NbtAccounter.unlimitedHeap());
    }

    /**
     * Scans the Entities list for the first minecraft:villager whose CustomName equals nombre
     * exactly; a null result is how the tests prove a villager is gone. The *Or getters turn
     * missing keys into non-matches instead of errors.
     */
    static CompoundTag aldeano(CompoundTag mundo, String nombre) {
        ListTag l = mundo.getListOrEmpty("Entities");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            if (e.getStringOr("id", "").equals("minecraft:villager") && e.getStringOr("CustomName", "").equals(nombre)) return e;
        }
        return null;
    }

    /**
     * Scans the saved Blocks list for an exact x y z. Missing coordinates read as 0, so such an
     * entry could only match the origin. A null result means no block is stored there, as the
     * tests expect after a house is removed.
     */
    static CompoundTag bloque(CompoundTag mundo, int x, int y, int z) {
        ListTag l = mundo.getListOrEmpty("Blocks");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag b = l.getCompoundOrEmpty(i);
            if (b.getIntOr("x", 0) == x && b.getIntOr("y", 0) == y && b.getIntOr("z", 0) == z) return b;
        }
        return null;
    }

    /**
     * Reads the sign one block above the lectern (y 67) and appends '|' after each front_text
     * line. For example, the lines "", "Ana Sol", "", "" become "|Ana Sol|||".
     */
    static String cartel(CompoundTag mundo, int[] c) {
        ListTag l = bloque(mundo, c[0], 67, c[1]).getCompoundOrEmpty("BlockEntity").getCompoundOrEmpty("front_text").getListOrEmpty("messages");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.size(); i++) s.append(l.getStringOr(i, "")).append('|');
        return s.toString();
    }

    @Test
    void casaAcabadaTieneAldeanoPuestoYCartelYQuitarlaSeLosLleva(@TempDir Path dir) throws Exception {
        Partida p = pueblo(dir);
        int[] a = centro(p.run("/lv house add casa Ana Sol"));
        CompoundTag m = mundo(p);
        CompoundTag v = aldeano(m, "Ana Sol");
        // The villager stands at the middle of the centre block, at x+0.5 and z+0.5, and one block
        // above the reported y of 63. The lectern is at 66 and the sign at 67.
        assertEquals(a[0] + 0.5, v.getDoubleOr("X", 0));
        assertEquals(64.0, v.getDoubleOr("Y", 0));
        assertEquals(a[1] + 0.5, v.getDoubleOr("Z", 0));
        assertEquals("minecraft:lectern", bloque(m, a[0], 66, a[1]).getStringOr("Name", ""));
        assertEquals("minecraft:birch_sign", bloque(m, a[0], 67, a[1]).getStringOr("Name", ""));
        assertEquals("|Ana Sol|||", cartel(m, a));

        int[] b = centro(p.run("/lv house add casa Beto"));
        // Removing house 1 must take its own villager, lectern and sign while leaving Beto's.
        // Deleting the village then clears Beto's house as well.
        assertTrue(p.run("/lv house remove 1").contains("Casa #1 (Ana Sol) quitada"));
        m = mundo(p);
        assertNull(aldeano(m, "Ana Sol"));
        assertNull(bloque(m, a[0], 66, a[1]));
        assertNull(bloque(m, a[0], 67, a[1]));
        assertTrue(aldeano(m, "Beto") != null);
        p.run("/lv village delete Sol");
        m = mundo(p);
        assertNull(aldeano(m, "Beto"));
        assertNull(bloque(m, b[0], 66, b[1]));
        assertNull(bloque(m, b[0], 67, b[1]));
    }

    @Test
    void reviveReponeSoloElAldeanoQueFalta(@TempDir Path dir) throws Exception {
        Partida p = pueblo(dir);
        p.run("/lv house add casa Ana", "/lv house add casa Beto", "/kill minecraft:villager");
        // /kill left both houses empty. The numbered revive restores only Ana, a second one finds
        // her alive, and the bare revive then counts the one it restored against the two houses.
        assertTrue(p.run("/lv house revive 1").contains("Aldeano de 'Ana' repuesto."));
        assertTrue(p.run("/lv house revive 1").contains("El aldeano de 'Ana' sigue vivo, no hacia falta."));
        assertTrue(p.run("/lv house revive").contains("Aldeanos repuestos: 1 de 2."));
        CompoundTag m = mundo(p);
        assertTrue(aldeano(m, "Ana") != null && aldeano(m, "Beto") != null);
        // Exactly two entities prove that no revive spawned a duplicate.
        assertEquals(2, m.getListOrEmpty("Entities").size());
    }

    @Test
    void alArrancarReponeLosAldeanosDeLasCasasCargadas(@TempDir Path dir) throws Exception {
        Partida p = pueblo(dir);
        p.run("/lv house add casa Ana", "/tp 1000 64 1000", "/lv village create Lejos", "/tp 0 64 0",
                "/lv house addto Lejos casa Eva");
        p.tick(100);
        assertTrue(p.run("/kill minecraft:villager").contains("Killed 1 entities"));
        p.reiniciar();
        // The startup restock runs on the 60th tick after the restart: 59 ticks log nothing and
        // the next tick logs the report.
        assertFalse(p.tick(59).contains("Aldeanos repuestos"));
        // Solo cuenta la casa de Sol: la de Lejos queda en un chunk sin cargar.
        assertTrue(p.tick(1).contains("[log] [LiveVillage] Aldeanos repuestos al arrancar: 1 de 1 casas cargadas."));
        assertTrue(hay(p.run("/lv house list"), "#1 Ana  Ana  \\(.*\\)  aldeano OK"));
        assertTrue(aldeano(mundo(p), "Ana") != null);
    }

    @Test
    void renombrarCambiaCartelYAldeanoYAvisaSiNoEsta(@TempDir Path dir) throws Exception {
        Partida p = pueblo(dir);
        int[] a = centro(p.run("/lv house add casa Ana"));
        // The double space in the new name is collapsed to one. The sign then splits the name over
        // two lines, "Casa de la" and "Abuela Ana".
        assertTrue(p.run("/lv house rename 1 Casa  de la Abuela Ana")
                .contains("Casa #1: 'Ana' -> 'Casa de la Abuela Ana'.\n"));
        assertTrue(p.run("/lv house list").contains("#1 Casa de la Abuela Ana  Ana  (" + a[0] + " 63 " + a[1] + ")  aldeano OK"));
        CompoundTag m = mundo(p);
        assertTrue(aldeano(m, "Casa de la Abuela Ana") != null);
        assertEquals("|Casa de la|Abuela Ana||", cartel(m, a));

        p.run("/kill minecraft:villager");
        // With the villager dead, rename still rewrites the sign and says so instead of failing.
        assertTrue(p.run("/lv house rename 1 Otra").contains("'Casa de la Abuela Ana' -> 'Otra'."
                + " (el aldeano no estaba cargado; el cartel si se cambio)"));
        assertEquals("|Otra|||", cartel(mundo(p), a));
    }

    @Test
    void listaDiceSiHayAldeanoOSiSuChunkNoEstaCargado(@TempDir Path dir) throws Exception {
        Partida p = pueblo(dir);
        p.run("/lv house add casa Ana", "/tp 1000 64 1000", "/lv village create Lejos", "/tp 0 64 0",
                "/lv house addto Lejos casa Eva");
        p.tick(100);
        assertTrue(hay(p.run("/lv house list"), "#1 Ana  Ana  \\(.*\\)  aldeano OK"));
        // Eva's house at 1000 1000 is in an unloaded chunk, so its villager's state is reported as
        // unknown. The AI status counts it under "en chunk descargado".
        assertTrue(hay(p.run("/lv house list Lejos"), "#1 Eva  Eva  \\(.*\\)  chunk descargado, no se sabe"));
        assertTrue(p.run("/lv village ai Lejos status")
                .contains("aldeanos moviendose: 0   congelados: 0   en chunk descargado: 1   sin aldeano: 0"));
        // Sin cargar no se sabe si vive: revive no pone otro.
        assertTrue(p.run("/lv village setactive Lejos", "/lv house revive").contains("Aldeanos repuestos: 0 de 1."));
        p.run("/lv village setactive Sol", "/kill minecraft:villager");
        assertTrue(hay(p.run("/lv house list"), "#1 Ana  Ana  \\(.*\\)  SIN ALDEANO \\(/lv house revive 1\\)"));
        assertTrue(p.run("/lv village ai Sol status").contains("moviendose: 0   congelados: 0   en chunk descargado: 0   sin aldeano: 1"));
    }

    @Test
    void pausaDeIaCongelaLejosDeTodoJugadorDesde40Casas(@TempDir Path dir) throws Exception {
        Partida p = pueblo(dir);
        // pueblo places no houses, so this loop adds exactly 39 (D1 to D39), one short of the 40
        // the pause needs.
        for (int i = 1; i < 40; i++) p.run("/lv house add casa D" + i);
        assertTrue(p.run("/lv village ai Sol on").contains("Pausa de IA ACTIVADA en 'Sol'."));
        CompoundTag v = aldeano(mundo(p), "D1");
        double x = v.getDoubleOr("X", 0), z = v.getDoubleOr("Z", 0);
        // A 48,5 bloques de D1, con 39 casas: sin efecto.
        p.run("/tp " + (x + 48.5) + " 64 " + z);
        p.tick(40);
        // The default of true makes this assertion fail unless NoAI is stored and false. The
        // assertTrue checks below use a default of false, for the opposite reason.
        assertFalse(aldeano(mundo(p), "D1").getBooleanOr("NoAI", true));
        assertTrue(p.run("/lv village ai Sol status").contains("pausa de IA: ON (aun sin efecto: 39 casas, hace falta 40)"));
        // Con 40 casas, D1 se congela; a 48 justos vuelve a moverse.
        p.run("/lv house add casa D40");
        p.tick(40);
        // At 40 houses and 48.5 blocks from the only player, D1 is frozen. Moving to exactly 48
        // blocks unfreezes it, so the pause applies only beyond 48 blocks.
        assertTrue(aldeano(mundo(p), "D1").getBooleanOr("NoAI", false));
        assertFalse(p.run("/lv village ai Sol status").contains("congelados: 0 "));
        p.run("/tp " + (x + 48) + " 64 " + z);
        p.tick(40);
        assertFalse(aldeano(mundo(p), "D1").getBooleanOr("NoAI", true));
        // off: todo aldeano cargado se mueve.
        p.run("/tp " + (x + 48.5) + " 64 " + z);
        p.tick(40);
        assertTrue(p.run("/lv village ai Sol off").contains("Todos los aldeanos cargados vuelven a moverse."));
        p.tick(40);
        assertTrue(p.run("/lv village ai Sol status").contains("congelados: 0 "));
        assertFalse(aldeano(mundo(p), "D1").getBooleanOr("NoAI", true));
        // Lejos de Dev pero cerca de otro jugador (Pepe entra en la plaza): se mueve.
        p.run("/lv village ai Sol on", "as Pepe /lv house list");
        p.tick(40);
        assertFalse(aldeano(mundo(p), "D1").getBooleanOr("NoAI", true));
    }

    @Test
    void deNocheElAldeanoQueSeAlejaVuelveACasa(@TempDir Path dir) throws Exception {
        Partida p = pueblo(dir);
        int[] a = centro(p.run("/lv house add casa Ana")), b = centro(p.run("/lv house add casa Beto"));
        CompoundTag m = mundo(p);
        // Ana se va a 20 bloques; Beto a 8, que aun es su casa.
        aldeano(m, "Ana").putDouble("X", a[0] + 20.5);
        aldeano(m, "Beto").putDouble("Z", b[1] + 8.5);
        NbtIo.writeCompressed(m, dir.resolve("world/region.dat"));
        p = new Partida(dir);
        p.run("/time set day");
        p.tick(40);
        // By day the villager that wandered off is left where it is.
        assertEquals(a[0] + 20.5, aldeano(mundo(p), "Ana").getDoubleOr("X", 0));
        p.run("/time set night");
        p.tick(40);
        m = mundo(p);
        // At night Ana is returned to her house centre, while Beto, 8 blocks out, counts as still
        // at home and is not moved.
        assertEquals(a[0] + 0.5, aldeano(m, "Ana").getDoubleOr("X", 0));
        assertEquals(b[1] + 8.5, aldeano(m, "Beto").getDoubleOr("Z", 0));
    }

    @Test
    void reviveRenameListaYPausaRechazanConSuMensaje(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        for (String c : new String[] {"/lv house revive", "/lv house revive 1", "/lv house rename 1 X"})
            assertTrue(p.run(c).contains("[chat Dev] No hay pueblo activo.\n"), c);
        for (String c : new String[] {"/lv village ai Nada on", "/lv village ai Nada off", "/lv village ai Nada status", "/lv house list Nada"})
            assertTrue(p.run(c).contains("[chat Dev] No existe el pueblo 'Nada'.\n"), c);
        // A fresh game in a subfolder, so the empty game above does not share its world.
        p = pueblo(dir.resolve("b"));
        p.run("/lv house add casa Ana");
        for (String c : new String[] {"/lv house revive 9", "/lv house rename 9 X"})
            assertTrue(p.run(c).contains("No hay ninguna casa #9 en 'Sol'. Mira /lv house list."), c);
        // Pepe is granted /lv, which still gives him no rights over Dev's village Sol.
        p.run("as Pepe /lv house list", "/lv perm grant Pepe");
        for (String c : new String[] {"/lv village ai Sol off", "/lv village ai Sol status", "/lv house revive", "/lv house rename 1 X"})
            assertTrue(p.run("as Pepe " + c).contains("[chat Pepe] El pueblo 'Sol' no es tuyo."), c);
        // The house list shows Ana's house still there, with her name unchanged after Pepe's
        // rejected rename.
        assertTrue(p.run("/lv house list").contains("#1 Ana  Ana  ("));
    }
}
