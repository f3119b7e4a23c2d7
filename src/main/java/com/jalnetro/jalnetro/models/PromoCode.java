/*
 * Holds a promo code's id and its discount as a whole-number percentage.
 */
package com.jalnetro.jalnetro.models;

public class PromoCode {
    private long id;
    private int discountPercent;

    public long getId() {
        return id;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }
}
