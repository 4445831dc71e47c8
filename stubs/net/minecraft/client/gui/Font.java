// Stand-in for Minecraft's Font: a fixed 6-pixel advance and 9-pixel lines, for word-wrap heights.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Each character is 6 pixels here, not its glyph's own width as in Minecraft.
        return text.length() * 6;
    }

    public int wordWrapHeight(Component text, int maxWidth) {
        int lines = 0;
        for (String paragraph : text.getString().split("\n", -1)) {
            lines++;
            int x = 0;
            for (String word : paragraph.split(" ")) {
                int w = width(word);
                if (x > 0 && x + width(" ") + w > maxWidth) {
                    lines++;
                    x = w;
                } else {
                    x += (x > 0 ? width(" ") : 0) + w;
                }
            }
        }
        return lines * lineHeight;
    }
}
