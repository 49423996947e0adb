// Stand-in for Google Play Billing's SkuDetailsResponseListener under its shortened name.
package q2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public interface n_2 extends SkuDetailsResponseListener {
    void a(BillingResult billingResult, List<SkuDetails> skuDetailsList);

    @Override
    default void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        a(billingResult, skuDetailsList);
    }
}
