// Stand-in for Mojang Brigadier's CommandContext: the source, parsed arguments and command of a command line.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    // Parse state: the last node read, the node it hangs from, and where it stands in the input.
    private CommandNode<S> parent;
    private CommandNode<S> node;
    private int start;
    private int end;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() { return source; }
    public Command<S> getCommand() { return node == null ? null : node.getCommand(); }
    public CommandNode<S> getNode() { return node; }
    public CommandNode<S> getParent() { return parent; }
    public int getStart() { return start; }
    public int getEnd() { return end; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No argument '" + name + "' of type " + type.getSimpleName());
        }
        return type.cast(value);
    }

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public void withNode(CommandNode<S> parent, CommandNode<S> node, int start, int end) {
        this.parent = parent;
        this.node = node;
        this.start = start;
        this.end = end;
    }

    public CommandContext<S> copy() {
        CommandContext<S> copy = new CommandContext<>(source);
        copy.arguments.putAll(arguments);
        copy.withNode(parent, node, start, end);
        return copy;
    }
}
