/*
 * Holds one restaurant's id, country, currency, delivery fee and the zip codes it delivers to. All
 * are set once in the constructor and only read afterwards.
 */
package com.jalnetro.jalnetro.beans;

import java.util.List;

public class RestaurantBean {
    private long id;
    private String countryId;
    private String currency;
    private double deliveryFee;
    /** The zip codes the restaurant delivers to. */
    private List<String> deliveryZipCodes;

    /**
     * The zip code list is stored as given, so later changes to the caller's list show here.
     */
    public RestaurantBean(long id, String countryId, String currency, double deliveryFee,
                          List<String> deliveryZipCodes) {
        this.id = id;
        this.countryId = countryId;
        this.currency = currency;
        this.deliveryFee = deliveryFee;
        this.deliveryZipCodes = deliveryZipCodes;
    }

    public long getId() {
        return id;
    }

    public String getCountryId() {
        return countryId;
    }

    public String getCurrency() {
        return currency;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public List<String> getDeliveryZipCodes() {
        return deliveryZipCodes;
    }
}
