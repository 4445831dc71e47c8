// Stand-in for Minecraft's SignText: the four lines of one side of a sign; immutable.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[]{Component.empty(), Component.empty(), Component.empty(), Component.empty()});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    public SignText setMessage(int line, Component message) {
        Component[] changed = messages.clone();
        changed[line] = message;
        return new SignText(changed);
    }

    // No chat filter here: filtered and unfiltered lines are the same.
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }
}
