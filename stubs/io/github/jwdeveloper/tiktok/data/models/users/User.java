// Stand-in for TikTokLiveJava's User: the viewer's name.
package io.github.jwdeveloper.tiktok.data.models.users;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
