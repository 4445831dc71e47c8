// Stand-in for Minecraft's RandomSource: a level's random numbers (java.util.Random does the work).
package net.minecraft.util;

import java.util.Random;

public class RandomSource extends Random {
    public static RandomSource create() {
        return new RandomSource();
    }
}
