/*
 * Drives the village and permission commands through a Partida game session in a fresh temporary
 * folder per test, and asserts on the chat and console text that run returns. Some tests restart
 * the session with reiniciar and compare output, or read the saved files, to check what survives a
 * restart. The forceload tests advance time with tick and count the ForcedChunks entries saved in
 * world/region.dat. The helper mapa reduces the "map" printout to bare grid rows so they can be
 * compared whole, and contiene checks substrings and puts the full output in any failure.
 */
package com.dornevik.livevillage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Pueblos, permisos y carga de chunks, de principio a fin por el arranque. */
class PueblosTest {

    /** Las filas de la vista de arriba que imprime "map", de norte a sur. */
    private static List<String> mapa(String salida) {
        // Keeps each "[map] " line except the player-position header (it contains "(@)") and the
        // legend, and strips the six-character prefix, so "[map] ..%%.." becomes "..%%..". Index 0
        // is then the first grid row printed.
        return Arrays.stream(salida.split("\n"))
                .filter(l -> l.startsWith("[map] ") && !l.contains("(@)") && !l.contains("legend:"))
                .map(l -> l.substring(6)).toList();
    }

    private static void contiene(String salida, String... lineas) {
        // The message is a supplier, so the whole output is only concatenated when an assertion
        // fails; it names the first missing line.
        for (String linea : lineas) assertTrue(salida.contains(linea), () -> "falta: " + linea + "\nen:\n" + salida);
    }

    private static int chunksForzadosGuardados(Path dir) throws Exception {
        // Reads the compressed NBT file with no size cap and counts the ForcedChunks list; a
        // missing list counts as 0, but a missing file throws.
        return NbtIo.readCompressed(dir.resolve("world/region.dat"), NbtAccounter.unlimitedHeap())
                .getListOrEmpty("ForcedChunks").size();
    }

    @Test
    void crearPuebloPoneLaPlazaBajoLosPies(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        String[] plaza = new String[25];
        // i runs over a 5x5 single layer: row i / 5, column i % 5, so i = 7 gives "1 0 2
        // minecraft:stone_bricks".
        for (int i = 0; i < 25; i++) plaza[i] = i / 5 + " 0 " + i % 5 + " minecraft:stone_bricks";
        p.estructura("livevillage:japon_plaza", 5, 1, 5, plaza);
        // Alfa and Beta are both created at the same /tp spot; "alfa" differs only in case and is
        // still rejected; Gamma asks for an unknown skin; "map 5" prints an 11x11 grid around the
        // player.
        String out = p.run("/tp 40 64 -20", "/lv village create Alfa", "/lv village create Beta",
                "/lv village create alfa", "/lv village create Gamma nada", "map 5", "/lv village list");
        // "creado en 40 63 -20" is one block under the player at y 64. Only the first village gets
        // "(ahora es el activo)"; Beta's line ends right after the coordinates. The list shows 2
        // villages because the Gamma command failed.
        contiene(out, "[chat Dev] [LiveVillage] Pueblo 'Alfa' (skin japon) creado en 40 63 -20 (ahora es el activo).",
                "[chat Dev] [LiveVillage] Pueblo 'Beta' (skin japon) creado en 40 63 -20.\n",
                "[chat Dev] Ya existe un pueblo llamado 'alfa'.",
                "[chat Dev] No existe la skin 'nada'. Disponibles: japon",
                "[chat Dev] [LiveVillage] Pueblos (2):", " - Alfa  0 casas  [abierto]  [ACTIVO]\n",
                " - Beta  0 casas  [abierto]\n");
        // La plaza de la estructura (5x5) bajo el jugador, y un camino que sale por cada lado.
        List<String> filas = mapa(out);
        // In the 11x11 grid, row 5 is the player's row. Rows 0 and 10 are the north and south
        // edges, where the north and south roads show as two middle cells.
        assertEquals(".....%%....", filas.get(0));
        assertEquals("...=====...", filas.get(4));
        // Both ends of the player's row hold the east and west roads out to the map edge.
        assertTrue(filas.get(5).startsWith("%%%") && filas.get(5).endsWith("%%%"), filas.get(5));
        assertEquals(".....%%....", filas.get(10));
    }

    @Test
    void listaActivoAbrirCerrarRenombrarYTp(@TempDir Path dir) {
        Partida p = new Partida(dir);
        p.run("/lv village create Alfa", "/lv village create Beta");
        // setactive moves the [ACTIVO] mark from Alfa to Beta, and close changes Alfa to
        // [cerrado].
        String out = p.run("/lv village setactive Beta", "/lv village close Alfa", "/lv village list");
        contiene(out, "Pueblo activo: 'Beta'.", "Pueblo 'Alfa' CERRADO a nuevos donadores.",
                " - Alfa  0 casas  [cerrado]\n", " - Beta  0 casas  [abierto]  [ACTIVO]\n");
        // Renaming Alfa to "beta" clashes with Beta despite the case difference. Renaming Beta
        // keeps its active mark under the new name, Gamma.
        out = p.run("/lv village open Alfa", "/lv village rename Alfa beta", "/lv village rename Beta Gamma",
                "/lv village list");
        contiene(out, "Pueblo 'Alfa' ABIERTO a nuevos donadores.", "[chat Dev] Ya existe un pueblo llamado 'beta'.",
                "Pueblo 'Beta' renombrado a 'Gamma'.", " - Alfa  0 casas  [abierto]\n",
                " - Gamma  0 casas  [abierto]  [ACTIVO]\n");
        // The player starts away at 100 64 100, so the "map 0" header at 0 64 0 proves the tp
        // moved them there.
        out = p.run("/tp 100 64 100", "/lv village tp Gamma", "map 0");
        contiene(out, "Teletransportado a la plaza de 'Gamma'.", "[map] Dev (@) at 0 64 0");
        // Un pueblo que no existe se rechaza en cada orden.
        out = p.run("/lv village setactive Nada", "/lv village open Nada", "/lv village close Nada",
                "/lv village rename Nada Otro", "/lv village tp Nada", "/lv village forceload Nada on", "map 0");
        // Counts matches by splitting on the message: n matches give n + 1 pieces. The -1 limit
        // keeps trailing empty pieces, without which a match at the very end would not be counted.
        // 6 commands give 6 rejections.
        assertEquals(6, out.split("\\[chat Dev\\] No existe el pueblo 'Nada'\\.", -1).length - 1, out);
        // The failed "tp Nada" left the player where the earlier tp put them.
        contiene(out, "[map] Dev (@) at 0 64 0");
        // A console source has no player to teleport, so the command is refused.
        assertTrue(p.run("console /lv village tp Gamma").contains("[console] A player is required"));
    }

    @Test
    void losPueblosSobrevivenAlReinicio(@TempDir Path dir) {
        Partida p = new Partida(dir);
        // Bob entra (aun sin permiso) y luego se le concede.
        p.run("/lv village create Alfa", "as Bob /lv", "/lv perm grant Bob", "as Bob /lv village create Bobvilla",
                "/lv village setactive Bobvilla", "/lv village close Alfa");
        String antes = p.run("/lv village list", "/lv perm list");
        p.reiniciar();
        assertTrue(Files.isRegularFile(dir.resolve("world/data/livevillage/livevillage_data.dat")));
        String despues = p.run("/lv village list", "/lv perm list");
        // Equal text before and after means names, open or closed state, the active mark and the
        // permission list were all restored.
        assertEquals(antes, despues);
        contiene(despues, " - Alfa  0 casas  [cerrado]\n", " - Bobvilla  0 casas  [abierto]  [ACTIVO]\n",
                "  Bob  (1 pueblo(s))");
        // After the restart Bob still has permission and still owns Bobvilla.
        contiene(p.run("as Bob /lv village close Bobvilla"), "[chat Bob] [LiveVillage] Pueblo 'Bobvilla' CERRADO");
    }

    @Test
    void livevillageHaceLoMismoQueLv(@TempDir Path dir) {
        Partida p = new Partida(dir);
        // With no /tp the village lands at 0 63 0, under the player's starting spot.
        contiene(p.run("/livevillage village create Alfa"), "Pueblo 'Alfa' (skin japon) creado en 0 63 0");
        assertEquals(p.run("/lv village list"), p.run("/livevillage village list"));
        // Like /lv, the /livevillage alias stays unknown to a player without operator rights or a
        // grant.
        contiene(p.run("as Bob /livevillage village list"), "[chat Bob] Unknown or incomplete command");
    }

    @Test
    void permisosParaUnJugadorNoOperador(@TempDir Path dir) {
        Partida p = new Partida(dir);
        p.run("/lv village create Alfa");
        // Before any grant a non-operator does not see the command at all.
        contiene(p.run("as Bob /lv village list", "/lv perm list"), "[chat Bob] Unknown or incomplete command",
                "[chat Dev] No hay nadie autorizado. Solo los operadores pueden usar /lv.");
        // Bob can create and close his own village. Closing Alfa and teleporting to it are both
        // refused, which is why the ownership message appears twice in a row. Both perm commands
        // fail to parse for Bob, with the marker after the whole line.
        String out = p.run("/lv perm grant Bob", "as Bob /lv village create Bobvilla", "as Bob /lv village close Alfa",
                "as Bob /lv village tp Alfa", "as Bob /lv village close Bobvilla", "as Bob /lv perm list",
                "as Bob /lv perm grant Bob", "/lv perm list", "/lv perm grant Nadie");
        contiene(out, "[chat Dev] [LiveVillage] Permiso concedido a Bob.",
                "[chat Bob] [LiveVillage] Ya puedes usar /lv.",
                "[chat Bob] [LiveVillage] Pueblo 'Bobvilla' (skin japon) creado",
                "[chat Bob] El pueblo 'Alfa' no es tuyo.\n[chat Bob] El pueblo 'Alfa' no es tuyo.",
                "[chat Bob] [LiveVillage] Pueblo 'Bobvilla' CERRADO",
                "[chat Bob] Incorrect argument for command\n[chat Bob] lv perm list<--[HERE]",
                "[chat Bob] lv perm grant Bob<--[HERE]", "[chat Dev]   Bob  (1 pueblo(s))",
                "[chat Dev] No player was found");
        // Revoking "bob" succeeds and echoes the name as typed; the second revoke finds nobody.
        // Bob then loses access to /lv again.
        out = p.run("/lv perm revoke bob", "/lv perm revoke Bob", "as Bob /lv village list", "/lv perm list");
        contiene(out, "[chat Dev] [LiveVillage] Permiso retirado a bob.",
                "[chat Dev] 'Bob' no esta en la lista de autorizados.",
                "[chat Bob] Unknown or incomplete command", "[chat Dev] No hay nadie autorizado.");
    }

    @Test
    void forceloadFijaYSueltaLosChunks(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        // Lo que otras partidas de esta JVM dejaron en la cola de liberacion se suelta antes.
        p.tick(Settings.REBUILD_DELAY);
        p.run("/lv village create Alfa");
        // This stops 10 ticks short of REBUILD_DELAY after the build, so the construction still
        // holds its extra chunks.
        p.tick(Settings.REBUILD_DELAY - 10);
        // A 1x1-block village still covers 9 chunks. The second line reports the chunks held by
        // the recent construction, separately from the village's own.
        contiene(p.run("/lv village forceload Alfa status"),
                "Pueblo 'Alfa': chunks en REPOSO (se cargan solos al acercarse)",
                "  Ocupa 1x1 bloques = 9 chunks (tope 400).  36 sujetos ahora mismo por una construccion reciente.");
        // The last 10 ticks complete REBUILD_DELAY, so the construction's chunks are released and
        // the status no longer mentions held chunks.
        p.tick(10);
        String out = p.run("/lv village forceload Alfa status", "/lv village forceload Alfa on");
        assertFalse(out.contains("sujetos"), out);
        contiene(out, "Chunks del pueblo 'Alfa' CARGADOS", "  9 chunks fijados en memoria.");
        p.reiniciar();
        // Los 36 chunks de la obra ya se soltaron: solo quedan los 9 del pueblo.
        assertEquals(9, chunksForzadosGuardados(dir));
        // The pin survived the restart as CARGADOS. Turning it off frees the same 9 chunks, and
        // the status returns to REPOSO.
        out = p.run("/lv village forceload Alfa status", "/lv village forceload Alfa off", "/lv village forceload Alfa status");
        contiene(out, "Pueblo 'Alfa': chunks CARGADOS (fijados en memoria)", "Chunks del pueblo 'Alfa' DESCARGADOS",
                "  9 chunks liberados.", "Pueblo 'Alfa': chunks en REPOSO");
        p.reiniciar();
        assertEquals(0, chunksForzadosGuardados(dir));
    }

    @Test
    void forceloadNadaMasCrearNoLoSueltaLaObra(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        // The pin is set right after creation, while the construction still holds chunks. Waiting
        // the full delay then releases the construction's chunks, but the village's 9 must remain
        // saved.
        contiene(p.run("/lv village create Kioto", "/lv village forceload Kioto on"), "  9 chunks fijados en memoria.");
        p.tick(Settings.REBUILD_DELAY);
        p.reiniciar();
        assertEquals(9, chunksForzadosGuardados(dir));
    }

    @Test
    void bajoNeoForgeLosPueblosVanIgual(@TempDir Path dir) {
        // The second argument selects the loader. No plaza structure is registered here, unlike
        // the Alfa test above.
        Partida p = new Partida(dir, "neoforge");
        // "map 6" prints a 13x13 grid, so the player's row is index 6, with "@" in its middle
        // column.
        String out = p.run("/lv village create Alfa", "/lv village create Alfa", "/lv village create Beta nada", "map 6");
        contiene(out, "[chat Dev] [LiveVillage] Pueblo 'Alfa' (skin japon) creado en 0 63 0 (ahora es el activo).",
                "[chat Dev] Ya existe un pueblo llamado 'Alfa'.", "[chat Dev] No existe la skin 'nada'.");
        // Sin la estructura de la plaza: el aplanado de respaldo (9x9) y los cuatro caminos.
        List<String> filas = mapa(out);
        assertEquals("......%%.....", filas.get(0));
        assertEquals("..%%%%%%%%%..", filas.get(2));
        assertEquals("%%%%%%@%%%%%%", filas.get(6));
        assertEquals("......%%.....", filas.get(12));
        // Commands through /livevillage and /lv act on the same villages. The tp starts from 50 64
        // 50 and lands on Beta's plaza at 0 64 0.
        out = p.run("/livevillage village create Beta", "/lv village setactive Beta", "/lv village close Alfa",
                "/livevillage village rename Alfa Gamma", "/tp 50 64 50", "/livevillage village tp Beta", "map 0",
                "/livevillage village list");
        contiene(out, "Pueblo activo: 'Beta'.", "Pueblo 'Alfa' CERRADO", "Pueblo 'Alfa' renombrado a 'Gamma'.",
                "[map] Dev (@) at 0 64 0", " - Gamma  0 casas  [cerrado]\n", " - Beta  0 casas  [abierto]  [ACTIVO]\n");
    }
}
