// Stand-in for Minecraft's EntityType: the registered entity types; villagers are Villagers, the pets plain Mobs.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new);
    public static final EntityType<Player> PLAYER = register("player", null);
    public static final EntityType<Mob> CAT = mob("cat"), WOLF = mob("wolf"), PARROT = mob("parrot"), FOX = mob("fox"),
            CHICKEN = mob("chicken"), PIG = mob("pig"), SHEEP = mob("sheep"), COW = mob("cow"), RABBIT = mob("rabbit"),
            AXOLOTL = mob("axolotl"), FROG = mob("frog"), HORSE = mob("horse"), LLAMA = mob("llama"),
            PANDA = mob("panda"), BEE = mob("bee"), ALLAY = mob("allay"), GOAT = mob("goat"), TURTLE = mob("turtle");

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new EntityType<>(factory));
    }

    private static EntityType<Mob> mob(String id) {
        return register(id, Mob::new);
    }

    public static Optional<EntityType<?>> byString(String id) {
        Identifier parsed = Identifier.tryParse(id);
        return parsed == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(parsed);
    }

    // A new entity, not yet in the level; null for a type that can't be made (players).
    public T create(Level level, EntitySpawnReason reason) {
        // Feature flags are not checked here, but Minecraft's create gives null for a type that is
        // not enabled in the level.
        return factory == null ? null : factory.apply(this, level);
    }

    @Override
    public String toString() {
        // This gives the registry key, while Minecraft's EntityType gives its description id.
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
