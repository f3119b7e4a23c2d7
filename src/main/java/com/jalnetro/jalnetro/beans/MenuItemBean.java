package com.jalnetro.jalnetro.beans;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dish of the menu. One dish can be ordered several times with different addons: each addon
 * set ordered has its own quantity.
 */
public class MenuItemBean {
    private long restaurantMenuItemId;
    private int priceCents;
    private Map<List<MenuAddonBean.MenuAddonItem>, Integer> orderedAddons = new LinkedHashMap<>();

    public MenuItemBean(long restaurantMenuItemId, int priceCents) {
        this.restaurantMenuItemId = restaurantMenuItemId;
        this.priceCents = priceCents;
    }

    public long getRestaurantMenuItemId() {
        return restaurantMenuItemId;
    }

    public Set<List<MenuAddonBean.MenuAddonItem>> getOrderedAddonsSet() {
        return orderedAddons.keySet();
    }

    public int getQuantityForOrderedAddons(List<MenuAddonBean.MenuAddonItem> addons) {
        Integer quantity = orderedAddons.get(addons);
        return quantity == null ? 0 : quantity;
    }

    /** A quantity of 0 takes the addon set out of the order. */
    public void setQuantityForOrderedAddons(List<MenuAddonBean.MenuAddonItem> addons, int quantity) {
        if (quantity > 0) {
            orderedAddons.put(addons, quantity);
        } else {
            orderedAddons.remove(addons);
        }
    }

    /** The price of one dish with these addons, before the category discount. */
    public int getPriceWithAddonWithoutDiscountCents(List<MenuAddonBean.MenuAddonItem> addons) {
        int price = priceCents;
        for (MenuAddonBean.MenuAddonItem addon : addons) {
            price += addon.getPriceCents();
        }
        return price;
    }
}
