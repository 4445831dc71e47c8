// Stand-in for TikTokLiveJava's EventConsumer: the handler type of the builder's on... methods.
package io.github.jwdeveloper.tiktok.live.builder;

import io.github.jwdeveloper.tiktok.live.LiveClient;

public interface EventConsumer<T> {
    void onEvent(LiveClient liveClient, T event);
}
