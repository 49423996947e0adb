/*
 * Passes a response code and message to OperationResult unchanged, as a separate type for purchase
 * results.
 */
package billing;

/**
 * The OperationResult of a purchase flow or purchase query.
 */
public class BillingError extends OperationResult {
    public BillingError(int responseCode, String message) {
        super(responseCode, message);
    }
}
