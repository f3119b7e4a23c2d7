package com.jalnetro.jalnetro.models;

/**
 * The reply of PromoCode/Check: the promo code, or null when the code is unknown.
 */
public class PromoCodeResponse {
    private PromoCode promoCode;

    public PromoCode getPromoCode() {
        return promoCode;
    }
}
