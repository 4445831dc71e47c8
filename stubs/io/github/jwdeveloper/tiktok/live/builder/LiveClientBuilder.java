// Stand-in for TikTokLiveJava's LiveClientBuilder: onConnected, onGift and buildAndConnectAsync over the live's gifts file.
package io.github.jwdeveloper.tiktok.live.builder;

import io.github.jwdeveloper.tiktok.data.events.TikTokConnectedEvent;
import io.github.jwdeveloper.tiktok.data.events.gift.TikTokGiftEvent;
import io.github.jwdeveloper.tiktok.data.models.gifts.Gift;
import io.github.jwdeveloper.tiktok.data.models.users.User;
import io.github.jwdeveloper.tiktok.live.LiveClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class LiveClientBuilder {
    private final String hostName;
    private EventConsumer<TikTokConnectedEvent> onConnected = (client, event) -> { };
    private EventConsumer<TikTokGiftEvent> onGift = (client, event) -> { };

    public LiveClientBuilder(String hostName) {
        this.hostName = hostName.startsWith("@") ? hostName.substring(1) : hostName;
    }

    public LiveClientBuilder onConnected(EventConsumer<TikTokConnectedEvent> handler) {
        onConnected = handler;
        return this;
    }

    public LiveClientBuilder onGift(EventConsumer<TikTokGiftEvent> handler) {
        onGift = handler;
        return this;
    }

    /** Connects in the caller's thread: the connected event, then one gift event a line until disconnected. */
    public CompletableFuture<LiveClient> buildAndConnectAsync() {
        // Instead of reaching TikTok, reads <dir>/<host>.txt (dir from livevillage.tiktok.dir,
        // default "tiktok"); each line is id, name, diamond cost, combo, user, and a bad line
        // fails the future after earlier gifts were already sent.
        Path file = Path.of(System.getProperty("livevillage.tiktok.dir", "tiktok"), hostName + ".txt");
        if (!Files.isRegularFile(file)) {
            return CompletableFuture.failedFuture(new IllegalStateException("@" + hostName + " is not live"));
        }
        LiveClient client = new LiveClient();
        try {
            List<String> lines = Files.readAllLines(file);
            onConnected.onEvent(client, new TikTokConnectedEvent());
            for (String line : lines) {
                if (!client.isConnected()) break;
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split(",", 5);
                if (f.length < 5) throw new IllegalArgumentException("bad gift line: " + line);
                onGift.onEvent(client, new TikTokGiftEvent(
                        new Gift(Integer.parseInt(f[0].trim()), f[1].trim(), Integer.parseInt(f[2].trim())),
                        new User(f[4].trim()), Integer.parseInt(f[3].trim())));
            }
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        return CompletableFuture.completedFuture(client);
    }
}
