// Stand-in for Google Play Billing's ProductDetailsResponseListener under its shortened name.
package q2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

public interface i_2 extends ProductDetailsResponseListener {
    void a(BillingResult billingResult, List<ProductDetails> productDetailsList);

    @Override
    default void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        a(billingResult, productDetailsList);
    }
}
