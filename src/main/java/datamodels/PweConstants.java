/*
 * Shared strings: the production base URL and the user-facing error texts that the tests expect
 * inside the checkout's result JSON.
 */
package datamodels;

public final class PweConstants {
    // The production checkout; PweHelper.resolveBaseUrl gives the base for each pay_mode.
    public static final String DEFAULT_BASE_URL = "https://pay.paygateway.example";

    public static final String GENERIC_ERROR_TITLE = "Something went wrong";
    public static final String GENERIC_ERROR_MESSAGE = "We could not complete your payment. Please try again.";
    public static final String NO_NETWORK_MESSAGE = "No internet connection. Please check your network and try again.";
    public static final String DEFAULT_CANCEL_ERROR = "Transaction cancelled by user";

    /**
     * Private, so the holder is never instantiated.
     */
    private PweConstants() {
    }
}
