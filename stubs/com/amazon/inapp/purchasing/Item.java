// Stand-in for the Amazon In-App Purchasing v1 SDK's Item (the SDK is not on Maven), written from
// this app's calls: the catalogue data of one SKU.
package com.amazon.inapp.purchasing;

public class Item {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final String smallIconUrl;

    public Item(String sku, String title, String description, String price, String smallIconUrl) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.smallIconUrl = smallIconUrl;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }

    @Override
    public String toString() {
        return "Item{sku=" + sku + ", title=" + title + ", price=" + price + "}";
    }
}
