/*
 * Stand-in for the MobilePay SDK, which no registry serves. MobilePay is a payment app: this
 * stand-in takes no payment of its own. It finds the app through the package manager, builds the
 * intents that open it, and reads a result only from what the returned intent says.
 */
package dk.danskebank.mobilepay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

import java.math.BigDecimal;

public class MobilePay {
    public static final String MOBILE_PAY_PACKAGE = "dk.danskebank.mobilepay";
    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String EXTRA_PRICE = "price";
    public static final String EXTRA_SIGNATURE = "signature";
    public static final String EXTRA_TRANSACTION_ID = "transactionId";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    private static MobilePay instance;

    private int returnSeconds;

    public static synchronized MobilePay getInstance() {
        if (instance == null) {
            instance = new MobilePay();
        }
        return instance;
    }

    public boolean isMobilePayInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MOBILE_PAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setReturnSeconds(int returnSeconds) {
        this.returnSeconds = returnSeconds;
    }

    public Intent createPaymentIntent(Payment payment) {
        return new Intent(MOBILE_PAY_PACKAGE + ".action.PAYMENT")
                .setPackage(MOBILE_PAY_PACKAGE)
                .putExtra(EXTRA_ORDER_ID, payment.getOrderId())
                .putExtra(EXTRA_PRICE, payment.getProductPrice().toPlainString())
                .putExtra("productName", payment.getProductName())
                .putExtra("receiptMessage", payment.getReceiptMessage())
                .putExtra("returnSeconds", returnSeconds);
    }

    public Intent createDownloadMobilePayIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MOBILE_PAY_PACKAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Success only when the app returned OK with a transaction; an error message is a failure. */
    public void handleResult(int resultCode, Intent data, ResultCallback callback) {
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TRANSACTION_ID)) {
            callback.onSuccess(new SuccessResult(data.getStringExtra(EXTRA_SIGNATURE),
                    data.getStringExtra(EXTRA_ORDER_ID), data.getStringExtra(EXTRA_TRANSACTION_ID),
                    new BigDecimal(data.getStringExtra(EXTRA_PRICE))));
        } else if (data != null && data.hasExtra(EXTRA_ERROR_MESSAGE)) {
            callback.onFailure(new FailureResult(data.getStringExtra(EXTRA_ERROR_MESSAGE)));
        } else {
            callback.onCancel();
        }
    }
}
