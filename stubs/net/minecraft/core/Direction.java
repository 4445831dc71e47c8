// Stand-in for Minecraft's Direction: the six faces, with steps, turns and 2D index (south 0, west 1, north 2, east 3).
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, 0, -1), UP(0, 0, -1), NORTH(0, -1, 2), SOUTH(0, 1, 0), WEST(-1, 0, 1), EAST(1, 0, 3);

    private final int stepX;
    private final int stepZ;
    private final int data2d;

    Direction(int stepX, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepZ() {
        return stepZ;
    }

    public int get2DDataValue() {
        return data2d;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Axis getAxis() {
        return stepX != 0 ? Axis.X : stepZ != 0 ? Axis.Z : Axis.Y;
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    public Direction getClockWise() {
        return turn(1);
    }

    public Direction getCounterClockWise() {
        return turn(3);
    }

    private Direction turn(int quarters) {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        for (Direction d : values()) {
            if (d.data2d == (data2d + quarters) % 4) return d;
        }
        throw new AssertionError();
    }

    public enum Axis { X, Y, Z }
}
