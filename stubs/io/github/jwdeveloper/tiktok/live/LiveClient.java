// Stand-in for TikTokLiveJava's LiveClient: a connection that disconnect() ends.
package io.github.jwdeveloper.tiktok.live;

public class LiveClient {
    private boolean connected = true;

    public void disconnect() {
        connected = false;
    }

    /** Stand-in only: the builder stops reading gifts once disconnected. */
    public boolean isConnected() {
        return connected;
    }
}
