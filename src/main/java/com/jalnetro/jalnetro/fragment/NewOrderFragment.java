package com.jalnetro.jalnetro.fragment;

import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of FragmentOptions whose content is not part of this project, but for the order total.
 */
public class NewOrderFragment extends BaseFragment {

    public static NewOrderFragment newInstance() {
        return new NewOrderFragment();
    }

    /**
     * The ordered menu's total in cents: every addon set's price times its quantity, less the
     * category discount, as SelectPaymentMethodFragment.getOrderAsJson prices them.
     */
    public static float calculateTotalSumCents(ArrayList<MenuCategoryBean> orderedMenu) {
        float total = 0;
        for (MenuCategoryBean category : orderedMenu) {
            for (MenuItemBean menuItem : category.getMenuItems()) {
                for (List<MenuAddonBean.MenuAddonItem> addons : menuItem.getOrderedAddonsSet()) {
                    double price = menuItem.getPriceWithAddonWithoutDiscountCents(addons);
                    total += menuItem.getQuantityForOrderedAddons(addons) * (price - category.getDiscount() * price / 100);
                }
            }
        }
        return total;
    }
}
