package com.evtavel.family.shopping;

/**
 * One row of a shopping list as the server sends it. The quantity and the units are null when the
 * server gives none, so a missing quantity is not shown as 0.
 */
public class ShoppingItem {

    private final int id;
    private final String name;
    private final Double quantity;
    private final String units;

    public ShoppingItem(int id, String name, Double quantity, String units) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.units = units;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getQuantity() {
        return quantity;
    }

    public String getUnits() {
        return units;
    }
}
