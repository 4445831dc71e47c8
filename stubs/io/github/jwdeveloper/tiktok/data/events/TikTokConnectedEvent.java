// Stand-in for TikTokLiveJava's TikTokConnectedEvent: sent once the live is joined.
package io.github.jwdeveloper.tiktok.data.events;

public class TikTokConnectedEvent {
}
