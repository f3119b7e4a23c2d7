package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

public class CheckZipCodeResponse extends ServerResponse {
    /** A zip code of the restaurant's country. */
    private boolean valid;
    /** One the restaurant delivers to; price is its delivery fee. */
    private boolean existingInDB;
    private double price;

    public boolean isValid() {
        return valid;
    }

    public boolean isExistingInDB() {
        return existingInDB;
    }

    public double getPrice() {
        return price;
    }
}
