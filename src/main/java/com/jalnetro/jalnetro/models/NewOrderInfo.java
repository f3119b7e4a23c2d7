package com.jalnetro.jalnetro.models;

/**
 * The body of Order/CalculatePaymentFees: what the backend prices the payment methods on.
 */
public class NewOrderInfo {
    private long restaurantId;
    private double amount;

    public NewOrderInfo(long restaurantId, double amount) {
        this.restaurantId = restaurantId;
        this.amount = amount;
    }
}
