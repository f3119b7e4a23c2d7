/* Stand-in for the MobilePay SDK, which no registry serves: a payment the app took. */
package dk.danskebank.mobilepay.sdk.model;

import java.math.BigDecimal;

public class SuccessResult {
    private final String signature;
    private final String orderId;
    private final String transactionId;
    private final BigDecimal amountWithdrawnFromCard;

    public SuccessResult(String signature, String orderId, String transactionId, BigDecimal amountWithdrawnFromCard) {
        this.signature = signature;
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.amountWithdrawnFromCard = amountWithdrawnFromCard;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
