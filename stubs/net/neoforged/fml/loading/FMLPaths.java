// Stand-in for NeoForge's FMLPaths: the config folder under the game folder the start names.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only CONFIGDIR; NeoForge also defines GAMEDIR, MODSDIR and others.
     */
    CONFIGDIR;

    private Path path;

    public static void loadAbsolutePaths(Path gameDir) {
        CONFIGDIR.path = gameDir.resolve("config");
    }

    public Path get() {
        return path;
    }
}
