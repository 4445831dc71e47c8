// Stand-in for Mojang Brigadier's Command: what a node runs once its command line is parsed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * No SINGLE_SUCCESS constant here, unlike Brigadier's Command.
 */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
