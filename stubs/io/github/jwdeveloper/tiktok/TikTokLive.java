// Stand-in for TikTokLiveJava's TikTokLive: the entry point that LiveVillage finds by name and calls by reflection.
package io.github.jwdeveloper.tiktok;

import io.github.jwdeveloper.tiktok.live.builder.LiveClientBuilder;

/**
 * Connecting to @user reads that live's gifts from {@code <user>.txt} in the folder named by the system
 * property {@code livevillage.tiktok.dir} (default {@code tiktok}): one gift a line, comma-separated
 * {@code giftId,giftName,coins,repeatCount,donor} (e.g. {@code 5655,Rose,1,3,ana}); blank lines and lines
 * starting with {@code #} are skipped. No file: the user is not live.
 */
public final class TikTokLive {
    private TikTokLive() {}

    public static LiveClientBuilder newClient(String hostName) {
        return new LiveClientBuilder(hostName);
    }
}
