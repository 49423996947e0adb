/*
 * Immutable pair of a code and a message that GooglePlayBackend.report compares with OK to pick
 * success or error.
 */
package billing;

/**
 * Result of a billing operation. responseCode is a Play BillingResponseCode (0 OK, 6 ERROR).
 */
public class OperationResult {
    public final int responseCode;
    public final String message;

    public OperationResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }
}
