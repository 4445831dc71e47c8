// Stand-in for TikTokLiveJava's Gift: id, name and price in coins (diamonds).
package io.github.jwdeveloper.tiktok.data.models.gifts;

public class Gift {
    private final int id;
    private final String name;
    private final int diamondCost;

    public Gift(int id, String name, int diamondCost) {
        this.id = id;
        this.name = name;
        this.diamondCost = diamondCost;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDiamondCost() {
        return diamondCost;
    }
}
