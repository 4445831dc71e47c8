// Stand-in for Minecraft's ChatFormatting: the colours and styles the mod asks for (text is printed without them).
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN, DARK_RED, GOLD, GRAY, DARK_GRAY, GREEN, AQUA, RED, YELLOW, WHITE, BOLD
}
