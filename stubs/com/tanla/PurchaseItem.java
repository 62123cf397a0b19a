package com.tanla;

/**
 * Stand-in for the licence manager SDK's purchase option: a name and a price to show.
 */
public class PurchaseItem {
    private final String name;
    private final String price;

    public PurchaseItem(String name, String price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
