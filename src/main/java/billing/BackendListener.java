package billing;

/**
 * Receives the result of ShopBackend.initialize.
 */
public interface BackendListener extends BillingHelper.ResultListener {
}
