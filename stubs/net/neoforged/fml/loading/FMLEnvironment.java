// Stand-in for NeoForge's FMLEnvironment: the start always runs a client with its integrated server.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist getDist() {
        // Always CLIENT here; NeoForge reports DEDICATED_SERVER on dedicated servers.
        return Dist.CLIENT;
    }
}
