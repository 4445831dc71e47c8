/*
 * Drives the /lv gui panel with console lines "click <label>" and "type <box> <text>", and checks
 * the text dump of the open screen. The help screen lists categories, and clicking one expands its
 * commands. A command with no placeholders runs at once and closes the panel. A command with
 * placeholders opens a form with one box per placeholder. Each test starts from a world with a
 * village named Pueblo.
 */
package com.dornevik.livevillage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** El panel de /lv gui: la pantalla de ayuda y el formulario de argumentos. */
class PanelTest {

    static Partida partida(Path dir) {
        Partida p = new Partida(dir);
        // The village gives the list, rename and donate commands something to act on.
        p.run("/lv village create Pueblo");
        return p;
    }

    @Test
    void guiAbreLaAyudaConCategoriasYComandos(@TempDir Path dir) {
        Partida p = partida(dir);
        String out = p.run("/lv gui");
        assertTrue(out.contains("[screen] LiveVillage\n  [1] Pueblos\n"), out);
        assertTrue(out.contains("] Crear pueblo\n      Crea un pueblo con la plaza bajo tus pies"), out);
        assertTrue(out.contains("/lv village create <nombre> | Ejemplo: /lv village create Sakura"), out);
        // At first only the Pueblos category is expanded, so house commands are hidden.
        assertFalse(out.contains("Listar casas"), out);
        assertTrue(p.run("click Casas").contains("] Listar casas"));
        // Cada categoria, con todos sus comandos, sale del fichero de idioma: ninguna clave cruda.
        for (String cat : new String[] {"Pueblos", "Casas", "Regalos", "Modelos", "TikTok", "Mascotas", "Sistema"}) {
            out = p.run("click " + cat);
            assertTrue(out.contains("] " + cat + "\n      Categoría: " + cat), out);
            // Every category header and description must come out translated; any text containing
            // "lv." would be an untranslated key.
            assertFalse(out.contains("lv."), out);
        }
    }

    @Test
    void comandoSinHuecosSeEjecutaYCierra(@TempDir Path dir) {
        Partida p = partida(dir);
        p.run("/lv gui");
        String out = p.run("click Listar pueblos");
        // The panel closes, and the command's own output follows in the same capture.
        assertTrue(out.contains("[screen] closed") && out.contains("- Pueblo  0 casas"), out);
        // After the screen closes, clicking anything just reports that no screen is open.
        assertTrue(p.run("click Cerrar").contains("[screen] no screen is open"));
    }

    @Test
    void comandoConHuecosAbreElFormulario(@TempDir Path dir) {
        Partida p = partida(dir);
        p.run("/lv gui");
        String out = p.run("click Renombrar pueblo");
        // Both boxes start empty, one per placeholder, labelled from the language file.
        assertTrue(out.contains("[screen] Renombrar pueblo\n  [1] box 1 Nombre actual: \"\"\n  [2] box 2 Nombre nuevo: \"\""), out);
        assertTrue(out.contains("Ejecutar (inactive)") && !out.contains("lv."), out);
        // Con una caja vacia, Ejecutar no hace nada.
        out = p.run("type 1 Pueblo", "click Ejecutar");
        assertTrue(out.contains("\"Ejecutar\" is inactive") && !out.contains("renombrado"), out);
        // The command's example is split across the boxes, one word per placeholder here.
        out = p.run("click Cargar ejemplo");
        assertTrue(out.contains("box 1 Nombre actual: \"Sakura\"") && out.contains("box 2 Nombre nuevo: \"Hanami\""), out);
        assertTrue(p.run("click Volver").contains("[screen] LiveVillage\n  [1] Pueblos"));
        out = p.run("click Renombrar pueblo", "type 1 Pueblo", "type 2 Aldea", "click Ejecutar");
        assertTrue(out.contains("[screen] closed") && out.contains("Pueblo 'Pueblo' renombrado a 'Aldea'"), out);
        assertTrue(p.run("/lv village list").contains("- Aldea"));
    }

    @Test
    void cargarEjemploParteSegunLaPlantilla(@TempDir Path dir) {
        Partida p = partida(dir);
        // A gift rule for 1 coin makes the simulated donation below match a house rule, so a house
        // is built for Ana.
        p.run("/lv gift set monedas 1 japon_casa1", "/lv gui", "click Casas");
        // El ultimo hueco se lleva el resto del ejemplo, espacios incluidos.
        String out = p.run("click Renombrar casa", "click Cargar ejemplo");
        assertTrue(out.contains("box 1 Número: \"3\"\n  [2] box 2 Nombre: \"Casa de Ana\""), out);
        // Texto fijo entre huecos: <regalo>|<donador>.
        out = p.run("click Volver", "click Simular donación", "click Cargar ejemplo");
        // Boxes 4 and 5 are split at the literal '|' between the placeholders, not at spaces.
        assertTrue(out.contains("box 4 Regalo: \"Rosa\"\n  [5] box 5 Donador: \"Ana\""), out);
        // Box 1, the village, is left for the test to fill with Pueblo.
        out = p.run("type 1 Pueblo", "click Ejecutar");
        assertTrue(out.contains("[screen] closed") && out.contains("Donada por Ana (casa #1)"), out);
    }
}
