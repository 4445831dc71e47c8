package com.dornevik.livevillage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.Main;

/**
 * Una partida del arranque de pruebas (net.minecraft.server.Main) en una carpeta temporal,
 * con lo que imprime capturado: cada llamada devuelve lo que salio por consola.
 */
final class Partida {
    final Path carpeta;
    final String loader;
    private Main main;
    /** Lo que se imprimio al arrancar (el log de carga). */
    String arranque;

    Partida(Path carpeta, String loader) {
        this.carpeta = carpeta;
        this.loader = loader;
        // The constructor prints the load log, so it is captured like any other call.
        arranque = capturar(() -> main = new Main(loader, carpeta));
    }

    Partida(Path carpeta) {
        // Without a loader the game runs as "fabric"; other tests pass "neoforge" to repeat a
        // scenario under that loader.
        this(carpeta, "fabric");
    }

    /** Escribe las lineas en la consola, una tras otra, y devuelve lo impreso. */
    String run(String... lineas) {
        return capturar(() -> {
            // All lines run inside one capture, so their output comes back joined in order.
            for (String linea : lineas) main.line(linea);
        });
    }

    /**
     * Work that only happens on a later tick, such as incoming donation packets, prints here and
     * not in run.
     */
    String tick(int n) {
        return capturar(() -> main.tick(n));
    }

    /** stop y arranque nuevo sobre la misma carpeta. */
    String reiniciar() {
        // The stop output is thrown away, and a new Main replaces the old one, so only what was
        // saved to the folder carries over.
        capturar(main::stop);
        arranque = capturar(() -> main = new Main(loader, carpeta));
        return arranque;
    }

    /**
     * Guarda una estructura como la guarda un structure block, en world/generated.
     * Cada bloque: "x y z minecraft:nombre" con propiedades opcionales "prop=valor,prop=valor" al final.
     */
    void estructura(String id, int sx, int sy, int sz, String... bloques) throws Exception {
        List<String> paleta = new ArrayList<>();
        CompoundTag root = new CompoundTag();
        root.put("size", enteros(sx, sy, sz));
        ListTag blocks = new ListTag();
        for (String b : bloques) {
            String[] p = b.split(" ");
            // The palette key is the name plus its properties, so one block with two different
            // property sets takes two palette entries.
            String estado = p[3] + (p.length > 4 ? " " + p[4] : "");
            if (!paleta.contains(estado)) paleta.add(estado);
            CompoundTag block = new CompoundTag();
            block.put("pos", enteros(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
            // Palette indexes follow first appearance: blocks stone, dirt, stone get states 0, 1,
            // 0.
            block.putInt("state", paleta.indexOf(estado));
            blocks.add(block);
        }
        ListTag palette = new ListTag();
        for (String estado : paleta) {
            String[] p = estado.split(" ");
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", p[0]);
            if (p.length > 1) {
                CompoundTag props = new CompoundTag();
                // Each pair must be "prop=valor"; a pair without "=" throws
                // ArrayIndexOutOfBoundsException.
                for (String kv : p[1].split(",")) props.putString(kv.split("=")[0], kv.split("=")[1]);
                entry.put("Properties", props);
            }
            palette.add(entry);
        }
        root.put("palette", palette);
        root.put("blocks", blocks);
        root.put("entities", new ListTag());
        // The id must be "namespace:path": "livevillage:japon_plaza" is written to
        // world/generated/livevillage/structures/japon_plaza.nbt. Without ":" ns[1] throws.
        String[] ns = id.split(":");
        Path file = carpeta.resolve("world/generated/" + ns[0] + "/structures/" + ns[1] + ".nbt");
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
    }

    private static ListTag enteros(int... valores) {
        ListTag list = new ListTag();
        for (int v : valores) list.add(IntTag.valueOf(v));
        return list;
    }

    interface Accion {
        void run() throws Exception;
    }

    private static String capturar(Accion accion) {
        PrintStream antes = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            accion.run();
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked, so run, tick and reiniciar need no throws
            // clause.
            throw new IllegalStateException(e);
        } finally {
            // Restored even when the action throws, so later output never lands in a buffer nobody
            // reads.
            System.setOut(antes);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
