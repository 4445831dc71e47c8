// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text, saved as plain lines.
package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignText getFrontText() {
        return frontText;
    }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        setChanged();
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        tag.put("front_text", write(frontText));
        tag.put("back_text", write(backText));
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        frontText = read(tag.getCompoundOrEmpty("front_text"));
        backText = read(tag.getCompoundOrEmpty("back_text"));
    }

    /**
     * Saves only the four lines as plain strings, while Minecraft also writes color, glowing text
     * and filtered lines and keeps text styles.
     */
    private static CompoundTag write(SignText text) {
        ListTag lines = new ListTag();
        for (int i = 0; i < 4; i++) lines.add(StringTag.valueOf(text.getMessage(i, false).getString()));
        CompoundTag tag = new CompoundTag();
        tag.put("messages", lines);
        return tag;
    }

    // A line is a string, or a text component compound with its "text".
    private static SignText read(CompoundTag tag) {
        ListTag lines = tag.getListOrEmpty("messages");
        SignText text = new SignText();
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            String line = lines.get(i) instanceof CompoundTag c ? c.getStringOr("text", "") : lines.getStringOr(i, "");
            text = text.setMessage(i, Component.literal(line));
        }
        return text;
    }
}
