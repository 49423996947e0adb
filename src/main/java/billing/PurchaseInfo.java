/*
 * Adds nothing to PurchaseRecord. It passes the JSON object to the parent and lets JSONException
 * propagate.
 */
package billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as BillingHelper.purchaseToJson converts it.
 */
public class PurchaseInfo extends PurchaseRecord {
    public PurchaseInfo(JSONObject object) throws JSONException {
        super(object);
    }
}
