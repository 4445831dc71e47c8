/*
 * Tests the pet rules of /lv mob: they are saved to and loaded from the config file, and the most
 * specific rule chooses the mob. It also tests that a pet goes to the donor's house, that the
 * leash pulls back pets that stray too far, and that recall, clear, regenerate and delete act on
 * them. Pets are found by scanning overworld entities of the integrated server for
 * MobRules.PET_TAG, so only entities in loaded chunks are counted. Most tests start with village
 * Sol and Ana's house #1, built by puebloConCasa.
 */
package com.dornevik.livevillage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.dornevik.livevillage.gui.ClientHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MascotasTest {

    /** El servidor integrado de la partida que arranco la ultima. */
    private static MinecraftServer servidor() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    /** Las mascotas del mod que hay en el mundo (en chunks cargados). */
    private static List<Entity> mascotas() {
        List<Entity> lista = new ArrayList<>();
        // getAllEntities only covers loaded chunks, so pets further away are not counted.
        for (Entity e : servidor().overworld().getAllEntities()) {
            if (e.getTags().contains(MobRules.PET_TAG)) lista.add(e);
        }
        return lista;
    }

    /** Un pueblo Sol con la casa #1 de Ana. */
    private static Partida puebloConCasa(Path dir) {
        Partida p = new Partida(dir);
        // The house model is chosen with "auto", and Ana's house becomes #1.
        p.run("/lv village create Sol", "/lv house add auto Ana");
        return p;
    }

    @Test
    void reglasDeMascotaSeGuardanYSeLeenAlArrancar(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        // Four rule kinds are added: by gift id, by quoted multi-word gift name (bare "wolf" is
        // stored as minecraft:wolf), by exact coins, and by coin range. The dragon rule is
        // rejected, so only 4 rules exist; remove 5 then fails and remove 2 drops the name rule.
        String out = p.run("/lv mob list", "/lv mob set id 5655 minecraft:cat", "/lv mob set nombre \"Rosa Roja\" wolf",
                "/lv mob set monedas 10 minecraft:parrot", "/lv mob set tramo 5 20 minecraft:fox",
                "/lv mob set id 7 minecraft:dragon", "/lv mob remove 5", "/lv mob remove 2");
        assertTrue(out.contains("No hay reglas de mascota."), out);
        assertTrue(out.contains("Regla de mascota: regalo 'Rosa Roja' -> minecraft:wolf"), out);
        assertTrue(out.contains("No existe la entidad 'minecraft:dragon'"), out);
        assertTrue(out.contains("No hay regla numero 5. Mira /lv mob list"), out);
        assertTrue(out.contains("Regla de mascota 2 quitada."), out);
        // Una entidad que el registro no conoce, escrita a mano en el fichero, tampoco entra al arrancar.
        Path fichero = dir.resolve("config/" + MobRules.FILE_NAME);
        // Once the parrot rule names an unknown entity, it is dropped on restart. That leaves 2
        // rules, renumbered 1 (id -> cat) and 2 (range -> fox).
        Files.writeString(fichero, Files.readString(fichero).replace("minecraft:parrot", "minecraft:dragon"));

        assertTrue(p.reiniciar().contains("1 regla(s) sin mob valido en livevillage-mascotas.json, ignoradas."), p.arranque);
        assertTrue(p.arranque.contains("2 de mascota"), p.arranque);
        out = p.run("/lv mob list");
        assertTrue(out.contains("1. regalo id 5655  ->  minecraft:cat\n"), out);
        assertTrue(out.contains("2. de 5 a 20 monedas  ->  minecraft:fox\n"), out);
        assertFalse(out.contains("wolf"), out);
    }

    @Test
    void unaDonacionConReglaDeMascotaDaLaMascotaALaCasaDelDonador(@TempDir Path dir) throws Exception {
        Partida p = puebloConCasa(dir);
        p.run("/lv mob set id 5655 minecraft:cat");
        // Bob has no house in Sol, so only Ana's donation spawns a pet.
        String out = p.run("/lv house donate Sol 5655 1 Ana", "/lv house donate Sol 5655 1 Bob");
        assertTrue(out.contains("Mascota minecraft:cat para 'Ana' en la casa #1 (Ana)."), out);
        assertTrue(out.contains("'Bob' no tiene casa en 'Sol'"), out);
        assertEquals(1, mascotas().size());

        // El paquete del cliente (lo que manda cada regalo del directo) hace lo mismo.
        ClientHandler.sendDonation("Sol", 5655, "Rosa", 1, "Ana");
        p.tick(1);
        assertEquals(2, mascotas().size());
        assertEquals(List.of("minecraft:cat", "minecraft:cat"),
                VillageSavedData.getOrLoad(servidor().overworld()).getVillage("Sol").houses.get(0).petMobs);
    }

    @Test
    void laReglaMasConcretaEligeLaMascota(@TempDir Path dir) throws Exception {
        Partida p = puebloConCasa(dir);
        // The range is written with 0 as its upper value, and a 999-coin donation still matches it
        // below.
        p.run("/lv mob set tramo 5 0 minecraft:fox", "/lv mob set monedas 10 minecraft:parrot",
                "/lv mob set nombre \"Rosa Roja\" minecraft:wolf", "/lv mob set id 5655 minecraft:cat");
        // The precedence is traced case by case. Id 5655 wins over the name "Rosa Roja" and over
        // 10 coins, giving cat. A lowercase name still matches, giving wolf. Exact 10 coins beats
        // the range, giving parrot. 999 coins only fits the range, giving fox.
        String out = p.run("/lv house donate Sol 5655 10 Rosa Roja|Ana", "/lv house donate Sol 1 10 rosa roja|Ana",
                "/lv house donate Sol 1 10 Otro|Ana", "/lv house donate Sol 1 999 Otro|Ana");
        // Takes the first word after "Mascota " on each pet line, in output order.
        String[] mobs = out.lines().filter(l -> l.contains("Mascota ")).map(l -> l.split("Mascota ")[1].split(" ")[0]).toArray(String[]::new);
        assertEquals(List.of("minecraft:cat", "minecraft:wolf", "minecraft:parrot", "minecraft:fox"), List.of(mobs), out);
        // Por debajo del tramo no hay mascota: la donacion sigue a las reglas de casa.
        assertTrue(p.run("/lv house donate Sol 1 4 Otro|Ana").contains("ninguna regla de regalo encaja"));
    }

    @Test
    void mobGiveDaLaMascotaYSeGuardaConLaCasa(@TempDir Path dir) throws Exception {
        Partida p = new Partida(dir);
        // With no village yet, give fails before any house lookup.
        assertTrue(p.run("/lv mob give Ana minecraft:cat").contains("No hay pueblo activo."));
        // Giving before Ana has a house fails, and an unknown id fails; "cat" without a namespace
        // is accepted.
        String out = p.run("/lv village create Sol", "/lv mob give Ana minecraft:cat", "/lv house add auto Ana",
                "/lv mob give Ana minecraft:nada", "/lv mob give Ana cat");
        assertTrue(out.contains("No pude: 'Ana' no tiene casa en 'Sol'. Primero necesita una casa (/lv house add)."), out);
        assertTrue(out.contains("No pude: No existe la entidad 'minecraft:nada'."), out);
        assertTrue(out.contains("Mascota minecraft:cat para 'Ana' en la casa #1 (Ana)."), out);
        assertEquals("Mascota de Ana", mascotas().get(0).getCustomName().getString());

        p.reiniciar();
        // The pet entity survives the restart with the world, so there is still exactly one.
        assertEquals(1, mascotas().size());
        // Tras reiniciar la casa aun sabe cual es su mascota: regenerarla no la duplica.
        p.run("/lv house regenerate 1");
        // Regenerating the house must not spawn a second copy of the pet.
        assertEquals(1, mascotas().size());
    }

    @Test
    void laCorreaTraeCada40TicksLaMascotaQueSeAleja(@TempDir Path dir) throws Exception {
        Partida p = puebloConCasa(dir);
        p.run("/lv mob give Ana minecraft:cat");
        Entity gato = mascotas().get(0);
        double x = gato.getX(), y = gato.getY(), z = gato.getZ();
        // 10 blocks away is within the leash range, so 40 ticks pass without a pull.
        gato.teleportTo(x + 10, y, z);
        p.tick(40);
        assertEquals(x + 10, gato.getX(), "a 10 bloques sigue suelta");

        gato.teleportTo(x + 30, y, z);
        // Ticks one at a time until the pull happens. It returns the cat to its original x and
        // leaves the tick count right at a check.
        for (int n = 0; n < 40 && gato.getX() != x; n++) p.tick(1);
        assertEquals(x, gato.getX());
        gato.teleportTo(x, y, z + 30);
        // Right after a pull, the next check is 40 ticks away: after 39 ticks the cat is still 30
        // blocks off, and the 40th tick brings it back.
        p.tick(39);
        assertEquals(z + 30, gato.getZ());
        p.tick(1);
        assertEquals(z, gato.getZ());
    }

    @Test
    void recogerLlevaACasaLasMascotasDelDonador(@TempDir Path dir) throws Exception {
        Partida p = puebloConCasa(dir);
        p.run("/lv house add auto Bob", "/lv mob give Ana minecraft:cat", "/lv mob give Ana minecraft:fox",
                "/lv mob give Bob minecraft:pig");
        // Every pet is moved 8 blocks east, so all count as outside their houses.
        for (Entity e : mascotas()) e.teleportTo(e.getX() + 8, e.getY(), e.getZ());
        Entity cerdo = mascotas().stream().filter(e -> e.getCustomName().getString().endsWith("Bob")).findFirst().get();
        double xCerdo = cerdo.getX();
        // The cases are: house #9 does not exist; house #2 is Bob's; no number means Ana's own
        // house; a repeat finds nothing to move; and house #1 explicitly finds nothing either.
        String out = p.run("/lv mob recoger Ana 9", "/lv mob recoger Ana 2", "/lv mob recoger Ana",
                "/lv mob recoger Ana", "/lv mob recoger Ana 1");
        assertTrue(out.contains("No hay casa #9. Mira /lv house list"), out);
        assertTrue(out.contains("No movi ninguna: 'Ana' no tiene mascotas fuera de la casa #2."), out);
        assertTrue(out.contains("2 mascota(s) llevadas a la casa de 'Ana'."), out);
        assertTrue(out.contains("No movi ninguna: o no tiene casa todavia, o sus mascotas ya estan en ella."), out);
        assertTrue(out.contains("No movi ninguna: 'Ana' no tiene mascotas fuera de la casa #1."), out);
        assertEquals(xCerdo, cerdo.getX(), "las de Bob no se mueven");
        assertTrue(p.run("/lv mob recoger Bob 2").contains("1 mascota(s) llevadas a la casa #2."));
    }

    @Test
    void clearQuitaLasMascotasYRegenerarLasDevuelve(@TempDir Path dir) throws Exception {
        Partida p = puebloConCasa(dir);
        p.run("/lv house add auto Bob", "/lv mob give Ana minecraft:cat", "/lv mob give Ana minecraft:fox",
                "/lv mob give Bob minecraft:pig");
        // An unknown house fails. Clearing house #1 removes both of Ana's pets and leaves Bob's
        // pig.
        String out = p.run("/lv mob clear 9", "/lv mob clear 1");
        assertTrue(out.contains("No hay ninguna casa #9 en 'Sol'. Mira /lv house list."), out);
        assertTrue(out.contains("2 mascota(s) borradas de la casa #1."), out);
        assertEquals(1, mascotas().size());

        // The new cat is killed, yet regenerating house #1 spawns it again, giving cat plus pig.
        p.run("/lv mob give Ana minecraft:cat", "/kill minecraft:cat", "/lv house regenerate 1");
        assertEquals(2, mascotas().size());
        // Regenerating the whole village brings back the pets of every house.
        p.run("/kill minecraft:cat", "/kill minecraft:pig", "/lv village regenerate Sol");
        assertEquals(2, mascotas().size());

        // Removing Bob's house #2 removes his pig as well.
        p.run("/lv house remove 2");
        assertEquals(List.of("Mascota de Ana"), mascotas().stream().map(e -> e.getCustomName().getString()).toList());
        p.run("/lv village delete Sol");
        assertEquals(0, mascotas().size());
    }
}
