/* Stand-in for the MobilePay SDK, which no registry serves: a payment the app refused. */
package dk.danskebank.mobilepay.sdk.model;

public class FailureResult {
    private final String errorMessage;

    public FailureResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
