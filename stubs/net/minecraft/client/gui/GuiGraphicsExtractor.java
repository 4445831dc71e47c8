// Stand-in for Minecraft's GuiGraphicsExtractor: nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public void text(Font font, Component text, int x, int y, int color) { }

    public void centeredText(Font font, Component text, int x, int y, int color) { }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) { }
}
