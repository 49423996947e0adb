// Stand-in for Google Play Billing's PurchasesResponseListener under its shortened name.
package q2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface k_2 {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
