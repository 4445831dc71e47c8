// Stand-in for Mojang Brigadier's CommandContext: the source, parsed arguments and command of a command line.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    // The last node read.
    private CommandNode<S> node;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() { return source; }
    public Command<S> getCommand() { return node == null ? null : node.getCommand(); }
    public CommandNode<S> getNode() { return node; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        // A primitive class such as int.class always fails here, unlike Brigadier, which maps
        // primitives to their wrapper types first.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No argument '" + name + "' of type " + type.getSimpleName());
        }
        return type.cast(value);
    }

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public void withNode(CommandNode<S> node) {
        this.node = node;
    }

    public CommandContext<S> copy() {
        CommandContext<S> copy = new CommandContext<>(source);
        copy.arguments.putAll(arguments);
        copy.withNode(node);
        return copy;
    }
}
