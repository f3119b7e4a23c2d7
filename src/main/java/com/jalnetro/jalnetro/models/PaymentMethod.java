package com.jalnetro.jalnetro.models;

/**
 * A payment method of the restaurant with its fee for one order. paidBy: 0 card, 1 cash,
 * 2 MobilePay; subtype: "cash", "visa", "master-card" or "mobile-pay".
 */
public class PaymentMethod {
    private int paidBy;
    private String subtype;
    private double fee;
    private long paymentTypeId;

    public int getPaidBy() {
        return paidBy;
    }

    public String getSubtype() {
        return subtype;
    }

    public double getFee() {
        return fee;
    }

    public long getPaymentTypeId() {
        return paymentTypeId;
    }
}
