/*
 * Exercises the client-side TikTok link: a simulated stream is a text file per streamer in the
 * folder named by the system property livevillage.tiktok.dir, one gift per line, and a gift rule
 * turns each gift into a house in the connected village. conDirecto sets up the folder, a village
 * and the rule. viaje runs the path connect, one tick for the donation packets, house list, then
 * disconnect, under either loader. The other tests check refusals on connect and in
 * DonacionPayload.manejar, the status and diag replies, and how the library is found. For the
 * library checks, jar packs compiled test classes into a .jar, and aislado runs a session in a
 * class loader that cannot see io.github.jwdeveloper, capturing what it prints. The system
 * property is global to the JVM and stays set after each test.
 */
package com.dornevik.livevillage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import com.dornevik.livevillage.gui.TikTokLibrary;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TikTok en el cliente: connect, regalos a casas, disconnect/status/diag, DonacionPayload y la libreria. */
class TikTokTest {

    /** Un directo de @streamer con dos regalos, un pueblo y una regla que da casa a cada regalo de 1 moneda. */
    static Partida conDirecto(Path dir, String loader) throws Exception {
        Files.createDirectories(dir.resolve("tt"));
        // In "5655,Rose,1,3,ana" the output reads "ana: Rose x3 (1 monedas)", so the fields
        // include the gift name, the coins, the repeat count and the donor. The line starting with
        // # yields no gift.
        Files.writeString(dir.resolve("tt/streamer.txt"), "5655,Rose,1,3,ana\n# comentario\n5269,TikTok,1,1,bea\n");
        // This must be set before the Partida is built. The game folder is the separate subfolder
        // juego.
        System.setProperty("livevillage.tiktok.dir", dir.resolve("tt").toString());
        Partida p = new Partida(dir.resolve("juego"), loader);
        p.run("/lv village create Pueblo", "/lv gift set monedas 1 japon_casa1");
        return p;
    }

    static void viaje(Partida p) {
        // Los paquetes de donacion llegan al servidor en el tick siguiente.
        String out = p.run("/lv tiktok connect streamer Pueblo") + p.tick(1);
        assertTrue(out.contains("[chat Dev] [LiveVillage] Conectado a @streamer."), out);
        assertTrue(out.contains("[chat Dev] [LiveVillage] ana: Rose x3 (1 monedas)"), out);
        // House numbers follow the order of the file: ana's gift gives #1 and bea's #2.
        assertTrue(out.contains("Donada por ana (casa #1)") && out.contains("Donada por bea (casa #2)"), out);
        String lista = p.run("/lv house list", "/lv tiktok disconnect");
        assertTrue(lista.contains("#1 ana") && lista.contains("#2 bea"), lista);
    }

    @Test
    void conectarConvierteCadaRegaloEnCasa(@TempDir Path dir) throws Exception {
        viaje(conDirecto(dir, "fabric"));
    }

    @Test
    void neoforgeHaceElMismoViaje(@TempDir Path dir) throws Exception {
        viaje(conDirecto(dir, "neoforge"));
    }

    @Test
    void conectarRechazaPuebloDesconocidoAjenoConsolaYSinDirecto(@TempDir Path dir) throws Exception {
        Partida p = conDirecto(dir, "fabric");
        String out = p.run("/lv tiktok connect streamer Nope");
        // An unknown village is refused before any connection attempt, so "Conectando" never
        // appears.
        assertTrue(out.contains("[chat Dev] No existe el pueblo 'Nope'.") && !out.contains("Conectando"), out);
        assertTrue(p.run("console /lv tiktok connect streamer Pueblo")
                .contains("[console] Este comando lo tiene que ejecutar un JUGADOR"));
        // Bob joins first so the grant can find him.
        p.run("as Bob /lv village list", "/lv perm grant Bob");
        assertTrue(p.run("as Bob /lv tiktok connect streamer Pueblo").contains("[chat Bob] El pueblo 'Pueblo' no es tuyo."));
        // The tt folder has no stream file for "nadie", so the connection fails.
        out = p.run("/lv tiktok connect nadie Pueblo");
        assertTrue(out.contains("No pude conectar con @nadie"), out);
        // The failed attempts created no houses.
        assertTrue(p.run("/lv house list").contains("no tiene casas"));
    }

    @Test
    void donacionRechazaSinPermisoPuebloDesconocidoYAjeno(@TempDir Path dir) throws Exception {
        Partida p = conDirecto(dir, "fabric");
        p.run("as Bob /lv village list");
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        ServerPlayer bob = server.getPlayerList().getPlayerByName("Bob");
        // Como llega el paquete: al hilo del servidor, en el tick siguiente.
        Function<String, String> donar = pueblo -> {
            // The handler runs on the server thread through execute, and the returned text is the
            // output of the next tick.
            server.execute(() -> DonacionPayload.manejar(new DonacionPayload(pueblo, 5655, "Rose", 1, "ana"), bob));
            return p.tick(1);
        };
        // The checks come in order: permission first, then whether the village exists, then
        // ownership.
        assertTrue(donar.apply("Pueblo").contains("[chat Bob] [LiveVillage] No tienes permiso para enviar donaciones."));
        p.run("/lv perm grant Bob");
        assertTrue(donar.apply("Nope").contains("[chat Bob] [LiveVillage] No existe el pueblo 'Nope'."));
        assertTrue(donar.apply("Pueblo").contains("[chat Bob] [LiveVillage] El pueblo 'Pueblo' no es tuyo."));
        // None of the refused donations created a house.
        assertTrue(p.run("/lv house list Pueblo").contains("no tiene casas"));
        p.run("as Bob /lv village create Bobi");
        // In Bob's own village the first house is #1, separate from the numbering in Pueblo.
        assertTrue(donar.apply("Bobi").contains("Donada por ana (casa #1)"));
    }

    @Test
    void estadoDesconectarYDiag(@TempDir Path dir) throws Exception {
        Partida p = conDirecto(dir, "fabric");
        String diag = p.run("/lv tiktok diag");
        // The library folder is config/livevillage/tiktok inside the game folder, not the stream
        // folder set by the property.
        assertTrue(diag.contains("Carpeta esperada: " + dir.resolve("juego/config/livevillage/tiktok")), diag);
        // In a normal test run the substitute classes are on the classpath, so diag reports them
        // found there.
        assertTrue(diag.contains("Resultado: en el classpath") && diag.contains("Libreria OK"), diag);
        p.run("/lv tiktok connect streamer Pueblo");
        assertTrue(p.run("/lv tiktok status").contains("[chat Dev] [LiveVillage] Conectado a @streamer -> pueblo 'Pueblo'."));
        assertTrue(p.run("/lv tiktok disconnect").contains("[chat Dev] [LiveVillage] Desconectado de TikTok."));
        assertTrue(p.run("/lv tiktok status").contains("[chat Dev] [LiveVillage] Sin conectar."));
    }

    @Test
    void libreriaSeBuscaEnLosJarDeLaCarpeta(@TempDir Path dir) throws Exception {
        System.setProperty("livevillage.tiktok.dir", dir.resolve("tt").toString());
        Files.createDirectories(dir.resolve("tt"));
        Files.writeString(dir.resolve("tt/streamer.txt"), "5655,Rose,1,3,ana\n");
        // Ni en el classpath ni .jar: diag dice que hacer.
        String sin = aislado(dir.resolve("a"), "/lv tiktok diag", "/lv tiktok status", "/lv tiktok connect streamer P");
        assertTrue(sin.contains("Resultado: no encontrada: ni en el classpath ni .jar en "
                + dir.resolve("a/config/livevillage/tiktok")), sin);
        assertTrue(sin.contains("Como arreglarlo:") && sin.contains("Libreria de TikTok NO disponible"), sin);
        assertFalse(sin.contains("Conectado a @streamer"), sin);
        // Un .jar sin la clase de entrada no vale.
        jar(dir.resolve("b/config/livevillage/tiktok/x.jar"), "io/github/jwdeveloper/tiktok/data");
        String mal = aislado(dir.resolve("b"), "/lv tiktok diag");
        assertTrue(mal.contains("1 jar(s) en " + dir.resolve("b/config/livevillage/tiktok")
                + " pero sin io.github.jwdeveloper.tiktok.TikTokLive") && mal.contains("Como arreglarlo:"), mal);
        // Con la libreria en la carpeta: se carga del .jar y el directo funciona.
        jar(dir.resolve("c/config/livevillage/tiktok/tiktok.jar"), "io/github/jwdeveloper");
        String con = aislado(dir.resolve("c"), "/lv village create P", "/lv tiktok diag", "/lv tiktok connect streamer P");
        assertTrue(con.contains("Resultado: 1 jar(s) en ") && con.contains("ana: Rose x3 (1 monedas)"), con);
    }

    /** Un .jar con las clases del sustituto de TikTok que cuelgan de prefijo. */
    static void jar(Path file, String prefijo) throws Exception {
        // The compiled test classes are taken as a directory here, because Files.walk below walks
        // folders inside it.
        Path clases = Path.of(TikTokLibrary.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file));
             Stream<Path> s = Files.walk(clases.resolve(prefijo))) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                // Entry names are paths relative to the classes root. Backslashes from Windows
                // paths become '/', the separator used in jar entry names.
                out.putNextEntry(new JarEntry(clases.relativize(f).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(f));
            }
        }
    }

    /** Una partida en un cargador de clases propio que no ve io.github.jwdeveloper; devuelve lo impreso. */
    static String aislado(Path carpeta, String... lineas) throws Exception {
        URL clases = TikTokLibrary.class.getProtectionDomain().getCodeSource().getLocation();
        // The loader looks in its own folder first and falls back to the test's loader. Classes
        // from that folder, including net.minecraft.server.Main and the mod, are defined again
        // here, so their static state is not shared with other sessions in this JVM.
        ClassLoader sin = new URLClassLoader(new URL[] {clases}, TikTokTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                // The library's package is refused outright, so it can only come from a jar in the
                // game's config folder.
                if (n.startsWith("io.github.jwdeveloper")) throw new ClassNotFoundException(n);
                // The per-name lock and the findLoadedClass check keep a class from being defined
                // twice in this loader.
                synchronized (getClassLoadingLock(n)) {
                    Class<?> c = findLoadedClass(n);
                    try {
                        return c != null ? c : findClass(n);
                    } catch (ClassNotFoundException e) {
                        // JDK, JUnit and anything else not found in the folder come from the
                        // parent loader.
                        return super.loadClass(n, r);
                    }
                }
            }
        };
        PrintStream antes = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The print stream flushes automatically and uses UTF-8, matching the decoding of the
        // buffer below.
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try {
            // Main is used through reflection because the Class object this loader defines differs
            // from the one the test code sees.
            Class<?> main = sin.loadClass("net.minecraft.server.Main");
            Object partida = main.getConstructor(String.class, Path.class).newInstance("fabric", carpeta);
            for (String l : lineas) main.getMethod("line", String.class).invoke(partida, l);
        } finally {
            // System.out is restored even when a line throws, so later tests print normally.
            System.setOut(antes);
        }
        return buffer.toString(UTF_8);
    }
}
