/*
 * Tests the house-model catalogue and its JSON config, structure loading, skins, reload, and the
 * import of saved data from the older world layout. Each test starts a Partida in its own JUnit
 * temp folder and checks the console text that Partida captures. Structures are written as
 * compressed NBT under world/generated with Partida.estructura before any command reads them.
 * Blocks placed in the world are read back from world/region.dat. Changes made to files on disk
 * only show up after reiniciar or /lv reload, so the order of steps in each test matters.
 */
package com.dornevik.livevillage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogoTest {
    /** Las estructuras se guardan en cache por id: cada partida empieza como un proceso nuevo. */
    @BeforeEach
    void cacheVacia() {
        // The cache is static and keyed by id, not by folder. Without clearing it, a template
        // loaded in an earlier test would be served again here, even though this test's temp
        // folder holds a different .nbt file.
        StructureTemplates.clearCaches();
    }

    /** Casa 5x4x5 con la puerta al sur (z=4) y, si se piden, las marcas de oro, esmeralda y lapis. */
    private static String[] casa(boolean marcas) {
        // Each entry is a "x y z block [props]" line in the format Partida.estructura parses.
        List<String> b = new ArrayList<>();
        // The floor at y=0 covers all 25 columns of the 5x5 footprint; only perimeter columns also
        // get walls.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
            b.add(x + " 0 " + z + " minecraft:oak_planks");
            // 16 of the 25 columns are on the perimeter, and (2,4) is left open for the door. That
            // leaves 15 wall columns, each with wool at y=1 and y=2, so 30 wool blocks.
            if ((x == 0 || x == 4 || z == 0 || z == 4) && !(x == 2 && z == 4))
                for (int y = 1; y <= 2; y++) b.add(x + " " + y + " " + z + " minecraft:white_wool");
        }
        // The door sits in the z=4 wall, with a lower and an upper half stacked at y=1 and y=2.
        b.add("2 1 4 minecraft:oak_door facing=north,half=lower");
        b.add("2 2 4 minecraft:oak_door facing=north,half=upper");
        // Gold and emerald go at the back corners and lapis just inside the door. casa(false) is
        // what other tests use to get the "le faltan marcas" outcome.
        if (marcas) b.addAll(List.of("1 1 1 minecraft:gold_block", "3 1 1 minecraft:emerald_block", "2 1 3 minecraft:lapis_block"));
        return b.toArray(new String[0]);
    }

    /** Los bloques cambiados del mundo guardado: "x y z" -> nombre y propiedades. */
    private static Map<String, String> bloques(Path dir) throws Exception {
        // A missing "Blocks" list gives an empty list, so the result is then an empty map rather
        // than an error.
        ListTag l = NbtIo.readCompressed(dir.resolve("world/region.dat"), NbtAccounter.unlimitedHeap()).getListOrEmpty("Blocks");
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i), p = t.getCompoundOrEmpty("Properties");
            // Missing coordinates read as 0. The value joins facing and half with no separator,
            // e.g. "minecraft:oak_door northlower". A block without those properties keeps a
            // trailing space, as in "minecraft:polished_andesite ".
            m.put(t.getIntOr("x", 0) + " " + t.getIntOr("y", 0) + " " + t.getIntOr("z", 0),
                    t.getStringOr("Name", "") + " " + p.getStringOr("facing", "") + p.getStringOr("half", ""));
        }
        return m;
    }

    @Test
    void catalogoDeSerieSeEscribeYSeLeeAlArrancar(@TempDir Path dir) throws Exception {
        // Booting Main writes the default catalogue file into config, and the boot log is kept in
        // p.arranque.
        Partida p = new Partida(dir);
        Path fichero = dir.resolve("config/livevillage-modelos.json");
        // The default catalogue holds three models and one skin.
        assertTrue(p.arranque.contains("3 modelo(s), 1 skin(s)"), p.arranque);
        assertTrue(Files.readString(fichero).contains("\"nombre\": \"japon\""));
        // japonhouse1 has the markers, japonhouse2 has none, and japonhouse3 is never written, so
        // the list shows all three status outcomes.
        p.estructura("livevillage:japonhouse1", 5, 4, 5, casa(true));
        p.estructura("livevillage:japonhouse2", 5, 4, 5, casa(false));
        // The price edit on disk only takes effect after the restart; the default 500 becomes 777
        // on japon_casa3.
        Files.writeString(fichero, Files.readString(fichero).replace("\"monedas\": 500", "\"monedas\": 777"));
        p.reiniciar();
        String out = p.run("/lv model list");
        // Each row shows the model id, skin, price, size class, structure id and status.
        assertTrue(out.contains("japon_casa1  [skin japon]  1 monedas  (pequeña)  -> livevillage:japonhouse1  OK"), out);
        assertTrue(out.contains("japon_casa2  [skin japon]  99 monedas  (mediana)  -> livevillage:japonhouse2  le faltan marcas"), out);
        assertTrue(out.contains("japon_casa3  [skin japon]  777 monedas  (grande)  -> livevillage:japonhouse3  FALTA EL .nbt"), out);
    }

    @Test
    void modelInfoDaTamanoFachadaYMarcas(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        // The 4x3x6 footprint has gold and emerald but no lapis, and the door is on the z=5 edge.
        // Because both 4 and 6 are even, the odd-footprint warning appears.
        p.estructura("livevillage:japonhouse2", 4, 3, 6, "0 0 0 minecraft:stone", "1 0 0 minecraft:gold_block",
                "2 0 5 minecraft:oak_door facing=east,half=lower", "3 0 2 minecraft:emerald_block");
        // These are three cases: a model whose structure exists, a model whose .nbt was never
        // written, and an unknown model name.
        String out = p.run("/lv model info japon_casa2", "/lv model info japon_casa3", "/lv model info nada");
        assertTrue(out.contains("estructura: livevillage:japonhouse2   tamaño: 4x3x6"), out);
        // The file was written under world/generated, and it is reported with this origin.
        assertTrue(out.contains("origen: mundo/datapack"), out);
        assertTrue(out.contains("fachada detectada: west"), out);
        assertTrue(out.contains("OK    marca de ORO") && out.contains("OK    marca de ESMERALDA") && out.contains("FALTA marca de LAPIS"), out);
        assertTrue(out.contains("AVISO: la huella deberia ser IMPAR en X y Z") && out.contains("Con 4x6"), out);
        assertTrue(out.contains("No encuentro la estructura 'livevillage:japonhouse3'"), out);
        assertTrue(out.contains("No existe el modelo 'nada'. Prueba /lv model list."), out);
    }

    @Test
    void modelAddYLaCasaSeHaceConSuEstructura(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        p.estructura("livevillage:casita", 5, 4, 5, casa(true));
        // This adds model casita (skin japon, 5 coins, structure "casita", shown as
        // livevillage:casita), creates a village, and places a casita house for Ana. 'stop' is the
        // last line, so region.dat is read after the session ends.
        String out = p.run("/lv model add casita japon 5 casita", "/lv village create Uno", "/lv house add casita Ana", "stop");
        assertTrue(out.contains("Modelo 'casita' añadido (livevillage:casita, 5x5, skin japon, 5 monedas)."), out);
        assertTrue(Files.readString(dir.resolve("config/livevillage-modelos.json")).contains("\"estructura\": \"livevillage:casita\""));
        // Only x and z are captured; the printed y is always 63 in this pattern.
        Matcher m = Pattern.compile("colocada en (-?\\d+) 63 (-?\\d+)").matcher(out);
        assertTrue(m.find(), out);
        // fx/fz is the unit step from the house toward the plaza, along the larger of |cx| and
        // |cz|, with ties going to x. For example, cx=12, cz=-5 gives fx=-1, fz=0, so the door is
        // expected at 10 64 -5 with facing east.
        int cx = Integer.parseInt(m.group(1)), cz = Integer.parseInt(m.group(2));
        // El frente mira a la plaza (0 0): la puerta queda en ese lado, abriendo hacia fuera, y ante ella
        // el camino, o a 3 bloques si ya pasaba uno.
        int fx = Math.abs(cx) >= Math.abs(cz) ? -Integer.signum(cx) : 0, fz = fx == 0 ? -Integer.signum(cz) : 0;
        String opuesta = fx > 0 ? "west" : fx < 0 ? "east" : fz > 0 ? "north" : "south";
        Map<String, String> mundo = bloques(dir);
        // The door is two blocks from the house centre along the front, one block above the floor
        // level y=63.
        assertEquals("minecraft:oak_door " + opuesta + "lower", mundo.get((cx + 2 * fx) + " 64 " + (cz + 2 * fz)));
        boolean camino = false;
        // Searches a 7x7 square at y=63, centred three blocks past the centre toward the plaza,
        // for the path block.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
            camino |= "minecraft:polished_andesite ".equals(mundo.get((cx + 3 * fx + dx) + " 63 " + (cz + 3 * fz + dz)));
        assertTrue(camino, out);
        // None of the three marker blocks may appear among the placed blocks, even though the
        // structure contains them.
        assertFalse(mundo.values().stream().anyMatch(b -> b.matches("minecraft:(gold|emerald|lapis)_block.*")), mundo.toString());

        // The restart reads the catalogue back; a model added by command is listed as
        // "(personalizado)".
        p.reiniciar();
        out = p.run("/lv model list", "/lv model remove casita", "/lv model list");
        assertTrue(out.contains("casita  [skin japon]  5 monedas  (personalizado)  -> livevillage:casita  OK"), out);
        assertTrue(out.contains("Modelo 'casita' quitado."), out);
        // After removal, neither the model name nor the structure id ending in casita remains
        // quoted in the file.
        assertFalse(Files.readString(dir.resolve("config/livevillage-modelos.json")).contains("casita\""));
    }

    @Test
    void skinNuevaPoneSuPlazaYSusPostes(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        List<String> plaza = new ArrayList<>();
        // The 7x7 plaza is one block high, all stone bricks.
        for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) plaza.add(x + " 0 " + z + " minecraft:stone_bricks");
        p.estructura("livevillage:piedra_plaza", 7, 1, 7, plaza.toArray(new String[0]));
        // The post is two logs topped by a lantern; the lantern is what later identifies it on the
        // map.
        p.estructura("livevillage:piedra_poste", 1, 3, 1, "0 0 0 minecraft:oak_log", "0 1 0 minecraft:oak_log", "0 2 0 minecraft:lantern");
        // Uno uses skin piedra with lift 1. After teleporting 300 blocks away, Dos is created
        // without a skin argument and so gets the default one.
        String out = p.run("/lv model skin add piedra 1 piedra_plaza piedra_poste", "/lv village create Uno piedra",
                "/tp 300 64 0", "/lv village create Dos");
        assertTrue(out.contains("Skin 'piedra' añadida (plaza livevillage:piedra_plaza, poste livevillage:piedra_poste, lift 1)."), out);
        assertTrue(out.contains("Pueblo 'Uno' (skin piedra) creado en 0 63 0"), out);
        assertTrue(Files.readString(dir.resolve("config/livevillage-modelos.json")).contains("\"poste\": \"livevillage:piedra_poste\""));
        // Cada casa tiende su camino; en los caminos largos va un poste: el de la skin, o la farola si la skin no lo tiene.
        String uno = "", dos = "";
        // Up to 40 rounds each add one house per village and take a map dump at each village. The
        // loop stops as soon as Uno shows a lantern and Dos shows a deepslate tile slab.
        for (int i = 0; i < 40 && !(uno.contains("minecraft:lantern") && dos.contains("minecraft:deepslate_tile_slab")); i++) {
            p.run("/lv house addto Uno auto U" + i, "/lv house addto Dos auto D" + i, "/tp 0 64 0");
            uno = p.run("map 64");
            dos = p.run("/tp 300 64 0", "map 64");
        }
        assertTrue(uno.contains("minecraft:stone_bricks") && uno.contains("minecraft:lantern"), uno);
        assertFalse(uno.contains("minecraft:deepslate_tile_slab"), uno);
        // Dos uses the default skin, so it must show the slab and none of Uno's stone bricks; Uno
        // is checked the other way round.
        assertTrue(dos.contains("minecraft:deepslate_tile_slab") && !dos.contains("minecraft:stone_bricks"), dos);
    }

    @Test
    void rechazosDelCatalogo(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        p.estructura("livevillage:casita", 5, 4, 5, casa(false));
        // Each line hits one rejection: an unknown structure, an unknown skin, a duplicate model
        // id, a model added without markers, removal of an unknown model, and a skin add with too
        // few arguments. Also covered: a skin with an uppercase name and a bad structure name,
        // removal of japon while models use it, removal of an unknown skin, and a village created
        // with a skin just removed.
        String out = p.run("/lv model add casita japon 5 livevillage:otra", "/lv model add casita nada 5 casita",
                "/lv model add japon_casa1 japon 5 casita", "/lv model add casita japon 5 casita", "/lv model remove nada",
                "/lv model skin add mala 0 solo_plaza", "/lv model skin add Mala 0 Plaza! poste",
                "/lv model skin remove japon", "/lv model skin remove nada", "/lv model skin add vacia 0 a b",
                "/lv model skin remove vacia", "/lv village create Uno vacia");
        assertTrue(out.contains("No encuentro la estructura 'livevillage:otra'"), out);
        assertTrue(out.contains("No existe la skin 'nada'. Disponibles: japon"), out);
        assertTrue(out.contains("Ya existe el modelo 'japon_casa1'."), out);
        assertTrue(out.contains("AVISO: le faltan marcas. Mira /lv model info casita"), out);
        assertTrue(out.contains("No existe el modelo 'nada'."), out);
        assertTrue(out.contains("Formato: /lv model skin add <nombre> <lift> <estructuraPlaza> <estructuraPoste>"), out);
        // The 'Mala' / 'Plaza!' line ends in the server's generic command error instead of a
        // message, and no skin is added.
        assertTrue(out.contains("An unexpected error occurred trying to execute that command"), out);
        assertFalse(out.contains("Skin 'Mala' añadida"), out);
        assertTrue(out.contains("No se pudo quitar 'japon': o no existe, o todavia hay modelos que la usan."), out);
        assertTrue(out.contains("No se pudo quitar 'nada'"), out);
        assertTrue(out.contains("Skin 'vacia' quitada."), out);
        assertTrue(out.contains("No existe la skin 'vacia'. Disponibles: japon"), out);
    }

    @Test
    void reloadDiceElErrorDeCadaFicheroYVaciaLaCache(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        p.estructura("livevillage:japonhouse1", 5, 4, 5, casa(true));
        // This first lookup loads the 5x4x5 template into the cache.
        String out = p.run("/lv model info japon_casa1");
        assertTrue(out.contains("tamaño: 5x4x5"), out);
        p.estructura("livevillage:japonhouse1", 7, 2, 3, "0 0 0 minecraft:stone");
        // The file on disk is now 7x2x3, but the cached template still answers 5x4x5.
        assertTrue(p.run("/lv model info japon_casa1").contains("tamaño: 5x4x5"));
        // All three config files are corrupted, so reload has to report a read error for each.
        for (String f : List.of("regalos", "modelos", "mascotas")) Files.writeString(dir.resolve("config/livevillage-" + f + ".json"), "{roto");
        out = p.run("/lv reload", "/lv model info japon_casa1");
        assertTrue(out.contains("Regalos: no pude leer livevillage-regalos.json"), out);
        assertTrue(out.contains("Modelos: no pude leer livevillage-modelos.json"), out);
        assertTrue(out.contains("Mascotas: No pude leer livevillage-mascotas.json"), out);
        // Despite the unreadable models file, the counts still report 3 models and 1 skin, and the
        // structure cache is emptied. That is why the next info shows 7x2x3.
        assertTrue(out.contains("Recargado: 3 modelo(s), 1 skin(s), 0 regla(s) de regalo, 0 de mascota. Cache de estructuras vaciada."), out);
        assertTrue(out.contains("tamaño: 7x2x3"), out);
    }

    /** El fichero de 1.21.1: lo que escribia VillageSavedData.save, bajo {data:{...}}, en world/data. */
    private static Path legado(Path dir, String pueblo) throws Exception {
        // Builds one village at 40 63 40, marks it active, and serializes it into the legacy
        // location world/data/livevillage_data.dat, wrapped under "data".
        VillageSavedData viejo = new VillageSavedData();
        viejo.addVillage(new Village(pueblo, "", "minecraft:overworld", new BlockPos(40, 63, 40)));
        viejo.activeVillage = pueblo;
        CompoundTag root = new CompoundTag();
        root.put("data", viejo.save(new CompoundTag(), null));
        Path f = dir.resolve("world/data/livevillage_data.dat");
        Files.createDirectories(f.getParent());
        NbtIo.writeCompressed(root, f);
        return f;
    }

    @Test
    void mundoDe1211SeMigraAlArrancar(@TempDir Path dir) throws Exception {
        // The legacy file exists before the first boot, and this world has no villages yet.
        Path viejo = legado(dir, "Antiguo");
        Partida p = new Partida(dir);
        // Al arrancar (los datos se piden en los primeros 3 s) entran los pueblos viejos.
        String out = p.tick(60);
        // 60 ticks are enough for the import to run and report.
        assertTrue(out.contains("se han migrado 1 pueblo(s)"), out);
        assertTrue(p.run("/lv village list").contains("Antiguo  0 casas  [abierto]  [ACTIVO]"));
        // The import leaves the legacy file in place.
        assertTrue(Files.isRegularFile(viejo));
        p.reiniciar();
        // After the restart, the data lives under world/data/livevillage/.
        assertTrue(Files.isRegularFile(dir.resolve("world/data/livevillage/livevillage_data.dat")));
        assertTrue(p.run("/lv village list").contains("Antiguo"));
        // Borrar los pueblos migrados no los trae de vuelta del fichero viejo, ni al reiniciar.
        p.run("/lv village delete Antiguo");
        assertTrue(p.run("/lv village list").contains("No hay pueblos todavia."));
        p.reiniciar();
        assertTrue(p.run("/lv village list").contains("No hay pueblos todavia."));
    }

    @Test
    void migracionSoloEnMundoSinPueblosYSinTocarElFichero(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        // Village Nuevo exists before the legacy file is written, so on restart the import is
        // skipped and Antiguo never appears.
        p.run("/lv village create Nuevo", "stop");
        legado(dir, "Antiguo");
        p.reiniciar();
        String out = p.tick(60) + p.run("/lv village list");
        assertTrue(out.contains("Pueblos (1)") && !out.contains("Antiguo"), out);

        // A separate world "otro" gets a 3-byte unreadable legacy file; the error is reported and
        // the file's size stays 3.
        Path roto = dir.resolve("otro/world/data/livevillage_data.dat");
        Files.createDirectories(roto.getParent());
        Files.write(roto, new byte[] {1, 2, 3});
        p = new Partida(dir.resolve("otro"));
        out = p.tick(60);
        assertTrue(out.contains("No se ha podido leer el fichero de 1.21.1"), out);
        assertEquals(3, Files.size(roto));
    }
}
