package com.jalnetro.jalnetro.beans;

import java.util.ArrayList;

public class MenuCategoryBean {
    /** A percentage taken off the price of every item of the category. */
    private int discount;
    private ArrayList<MenuItemBean> menuItems;

    public MenuCategoryBean(int discount, ArrayList<MenuItemBean> menuItems) {
        this.discount = discount;
        this.menuItems = menuItems;
    }

    public int getDiscount() {
        return discount;
    }

    public ArrayList<MenuItemBean> getMenuItems() {
        return menuItems;
    }
}
