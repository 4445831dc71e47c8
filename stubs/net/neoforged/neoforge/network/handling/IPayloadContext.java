// Stand-in for NeoForge's IPayloadContext: the receiving side's player and its main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.Executor;

import net.minecraft.world.entity.player.Player;

public final class IPayloadContext {
    private final Player player;
    private final Executor mainThread;

    public IPayloadContext(Player player, Executor mainThread) {
        this.player = player;
        this.mainThread = mainThread;
    }

    /** The server-side sender; null on the client, whose LocalPlayer is not stood in for as a Player. */
    public Player player() {
        return player;
    }

    /**
     * Returns nothing here; NeoForge returns a CompletableFuture.
     */
    public void enqueueWork(Runnable work) {
        mainThread.execute(work);
    }
}
