// Stand-in for TikTokLiveJava's TikTokGiftEvent: the gift, who sent it and how many times.
package io.github.jwdeveloper.tiktok.data.events.gift;

import io.github.jwdeveloper.tiktok.data.models.gifts.Gift;
import io.github.jwdeveloper.tiktok.data.models.users.User;

public class TikTokGiftEvent {
    private final Gift gift;
    private final User user;
    private final int combo;

    public TikTokGiftEvent(Gift gift, User user, int combo) {
        this.gift = gift;
        this.user = user;
        this.combo = combo;
    }

    public Gift getGift() {
        return gift;
    }

    public User getUser() {
        return user;
    }

    public int getCombo() {
        return combo;
    }
}
