/*
 * Reply to a card lookup. cardFound says whether a card is stored, and creditCard carries that
 * card's type and masked number.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

public class GetCreditCardResponse extends ServerResponse {
    private boolean cardFound;
    private CreditCard creditCard;

    public boolean isCardFound() {
        return cardFound;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public static class CreditCard {
        /** A payment method subtype: "visa" or "master-card". */
        private String cardType;
        private String maskedCard;

        public String getCardType() {
            return cardType;
        }

        public String getMaskedCard() {
            return maskedCard;
        }
    }
}
