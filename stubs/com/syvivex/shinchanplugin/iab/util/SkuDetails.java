// Stand-in for the in-app billing helper and store: one product of the store's catalog.
package com.syvivex.shinchanplugin.iab.util;

public class SkuDetails {
    private final String title;
    private final String price;

    SkuDetails(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
