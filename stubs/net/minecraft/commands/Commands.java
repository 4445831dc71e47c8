// Stand-in for Minecraft's Commands: the server's dispatcher with the vanilla /tp, /time and /kill in plain form.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        ArgumentType<Double> coordinate = StringReader::readDouble;
        // /tp takes only three plain absolute numbers and moves the running player; vanilla also
        // takes targets and relative ~ or ^ coordinates.
        dispatcher.register(literal("tp").requires(s -> s.hasPermission(2))
                .then(argument("x", coordinate).then(argument("y", coordinate).then(argument("z", coordinate)
                        .executes(c -> teleport(c.getSource(), c.getArgument("x", Double.class),
                                c.getArgument("y", Double.class), c.getArgument("z", Double.class)))))));
        dispatcher.register(literal("time").requires(s -> s.hasPermission(2))
                .then(literal("set")
                        .then(literal("day").executes(c -> setTime(c.getSource(), 1000)))
                        .then(literal("night").executes(c -> setTime(c.getSource(), 13000)))));
        // /kill here takes an entity type id and discards every entity of that type in the
        // source's level; vanilla takes an entity selector and kills its targets.
        dispatcher.register(literal("kill").requires(s -> s.hasPermission(2))
                .then(argument("type", IdentifierArgument.id())
                        .executes(c -> kill(c.getSource(), IdentifierArgument.getId(c, "type")))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    private static int teleport(CommandSourceStack source, double x, double y, double z) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        player.teleportTo(x, y, z);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                player.getScoreboardName(), x, y, z)), true);
        return 1;
    }

    private static int setTime(CommandSourceStack source, int time) {
        source.getLevel().setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }

    private static int kill(CommandSourceStack source, Identifier id) throws CommandSyntaxException {
        EntityType<?> type = EntityType.byString(id.toString())
                .orElseThrow(() -> new CommandSyntaxException("Invalid or unknown entity type '" + id + "'"));
        List<Entity> victims = new ArrayList<>();
        for (Entity entity : source.getLevel().getAllEntities()) {
            if (entity.getType() == type) victims.add(entity);
        }
        if (victims.isEmpty()) throw new CommandSyntaxException("No entity was found");
        victims.forEach(Entity::discard);
        source.sendSuccess(() -> Component.literal("Killed " + victims.size() + " entities"), true);
        return victims.size();
    }
}
